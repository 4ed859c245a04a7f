// Stand-in for Minecraft 1.21.1 LanternBlock (intermediary class_3749): only what the mod uses.
package net.minecraft;

public class class_3749 extends class_2248 {
    public class_3749(String id, int luminance) { super(id, luminance, class_265.box(5, 0, 5, 11, 7, 11), 0); }
}
