// Stand-in for Minecraft 1.21.1 DoubleBlockHalf (intermediary class_2756): only what the mod uses.
package net.minecraft;

public enum class_2756 { field_12609, field_12607 }
