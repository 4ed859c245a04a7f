// Stand-in for Minecraft 1.21.1 FluidState (intermediary class_3610): empty or a still source, only what the mod uses.
package net.minecraft;

public class class_3610 {
    public static final class_3610 EMPTY = new class_3610(0f), STILL = new class_3610(8f / 9f);
    private final float height;

    private class_3610(float height) { this.height = height; }

    public boolean method_15769() { return this == EMPTY; }
    public float method_15763(class_1922 world, class_2338 pos) { return height; }
}
