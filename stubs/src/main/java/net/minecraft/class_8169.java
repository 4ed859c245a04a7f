// Stand-in for Minecraft 1.21.1 a plant block class (intermediary class_8169): only what the mod uses.
package net.minecraft;

public class class_8169 extends class_2248 {
    public class_8169(String id) { super(id, 0, class_265.EMPTY, 0); }
}
