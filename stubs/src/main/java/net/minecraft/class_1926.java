// Stand-in for Minecraft 1.21.1 FoliageColors (intermediary class_1926): colormap without the texture.
package net.minecraft;

public final class class_1926 {
    public static int method_8344(double temperature, double downfall) { return class_1933.colormap(temperature, downfall, 0x1ABF00, 0xAEA42A, 0x60A17B); }
    public static int method_8341() { return 0xFF48B518; }
    public static int method_8342() { return 0xFF619961; }
    public static int method_8343() { return 0xFF80A755; }
}
