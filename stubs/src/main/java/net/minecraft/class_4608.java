// Stand-in for Minecraft 1.21.1 OverlayTexture (intermediary class_4608): only what the mod uses.
package net.minecraft;

public class class_4608 {
    public static final int field_21444 = 10 << 16;
}
