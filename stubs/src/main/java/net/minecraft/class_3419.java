// Stand-in for Minecraft 1.21.1 SoundCategory (intermediary class_3419): the categories the mod names.
package net.minecraft;

public enum class_3419 {
    /** WEATHER */
    field_15252,
    /** BLOCKS */
    field_15245,
    /** AMBIENT */
    field_15256
}
