// Stand-in for Minecraft 1.21.1 a plant block class (intermediary class_2311): only what the mod uses.
package net.minecraft;

public class class_2311 extends class_2248 {
    public class_2311(String id) { super(id, 0, class_265.EMPTY, 0); }
}
