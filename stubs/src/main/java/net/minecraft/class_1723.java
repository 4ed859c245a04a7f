// Stand-in for Minecraft 1.21.1 PlayerScreenHandler (intermediary class_1723): only what the mod uses.
package net.minecraft;

public class class_1723 {
    public static final class_2960 field_21668 = class_2960.method_60656("textures/atlas/blocks.png");
}
