// Stand-in for Minecraft 1.21.1 LeavesBlock (intermediary class_2397): only what the mod uses.
package net.minecraft;

public class class_2397 extends class_2248 {
    public class_2397(String id) { super(id, 0, class_265.FULL, 0); }
}
