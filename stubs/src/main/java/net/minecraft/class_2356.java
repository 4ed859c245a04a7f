// Stand-in for Minecraft 1.21.1 FlowerBlock (intermediary class_2356): only what the mod uses.
package net.minecraft;

public class class_2356 extends class_2248 {
    public class_2356(String id) { super(id, 0, class_265.EMPTY, OFFSET); }
}
