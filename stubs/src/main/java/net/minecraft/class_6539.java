// Stand-in for Minecraft 1.21.1 ColorResolver (intermediary class_6539).
package net.minecraft;

public interface class_6539 {
    int getColor(class_1959 biome, double x, double z);
}
