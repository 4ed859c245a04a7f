// Stand-in for Minecraft 1.21.1 FenceGateBlock (intermediary class_2349): only what the mod uses.
package net.minecraft;

public class class_2349 extends class_2248 {
    public class_2349(String id) { super(id, 0, class_265.box(0, 0, 6, 16, 24, 10), 0); }
}
