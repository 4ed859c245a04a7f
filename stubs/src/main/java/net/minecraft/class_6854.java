// Stand-in for Minecraft 1.21.1 FogShape (intermediary class_6854): only what the mod uses.
package net.minecraft;

public enum class_6854 {
    field_36350
}
