// Stand-in for Minecraft 1.21.1 BiomeColors (intermediary class_1163): only what the mod uses.
package net.minecraft;

public final class class_1163 {
    public static final class_6539 field_5666 = (biome, x, z) -> biome.method_8711(x, z);
    public static final class_6539 field_5664 = (biome, x, z) -> biome.method_8698();

    public static int method_4962(class_1920 world, class_2338 pos) { return world.method_23752(pos, field_5666); }
    public static int method_4966(class_1920 world, class_2338 pos) { return world.method_23752(pos, field_5664); }
}
