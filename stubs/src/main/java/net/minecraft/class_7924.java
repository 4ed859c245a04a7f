// Stand-in for Minecraft 1.21.1 RegistryKeys (intermediary class_7924): only what the mod uses.
package net.minecraft;

public final class class_7924 {
    public static final class_5321<class_2378<class_1959>> field_41236 = new class_5321<>("minecraft:worldgen/biome");
}
