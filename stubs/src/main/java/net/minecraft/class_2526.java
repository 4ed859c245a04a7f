// Stand-in for Minecraft 1.21.1 ShortPlantBlock (grass, fern) (intermediary class_2526): only what the mod uses.
package net.minecraft;

public class class_2526 extends class_2248 {
    public class_2526(String id) { super(id, 0, class_265.EMPTY, OFFSET); }
}
