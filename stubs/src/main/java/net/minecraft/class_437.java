// Stand-in for Minecraft 1.21.1 Screen (intermediary class_437): only what the mod uses, plus init/keys for a host.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public abstract class class_437 {
    protected class_310 field_22787;
    public int field_22789, field_22790;
    private final List<class_4185> children = new ArrayList<>();

    protected class_437(class_2561 title) {}

    /** init(client, width, height): sets the size, drops the old widgets and runs init() */
    public final void method_25423(class_310 client, int width, int height) {
        this.field_22787 = client;
        this.field_22789 = width;
        this.field_22790 = height;
        children.clear();
        method_25426();
    }

    /** init */
    protected void method_25426() {}

    /** addDrawableChild */
    protected <T extends class_4185> T method_37063(T child) {
        children.add(child);
        return child;
    }

    /** children */
    public List<class_4185> method_25396() { return children; }

    /** keyPressed: Escape (256) closes the screen */
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 256) {
            method_25419();
            return true;
        }
        return false;
    }

    /** close: back to no screen */
    public void method_25419() { field_22787.method_1507(null); }
}
