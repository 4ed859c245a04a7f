// Stand-in for Minecraft 1.21.1 WallBlock (intermediary class_2544): only what the mod uses.
package net.minecraft;

public class class_2544 extends class_2248 {
    public class_2544(String id) { super(id, 0, class_265.box(4, 0, 4, 12, 24, 12), 0); }
}
