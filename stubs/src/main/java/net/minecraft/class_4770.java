// Stand-in for Minecraft 1.21.1 AbstractFireBlock (intermediary class_4770): only what the mod uses.
package net.minecraft;

public class class_4770 extends class_2248 {
    public class_4770(String id, int luminance) { super(id, luminance, class_265.EMPTY, 0); }
}
