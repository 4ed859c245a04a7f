// Stand-in for Minecraft 1.21.1 FenceBlock (intermediary class_2354): only what the mod uses.
package net.minecraft;

public class class_2354 extends class_2248 {
    public class_2354(String id) { super(id, 0, class_265.box(6, 0, 6, 10, 24, 10), 0); }
}
