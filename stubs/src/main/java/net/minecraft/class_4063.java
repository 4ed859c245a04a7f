// Stand-in for Minecraft 1.21.1 CloudRenderMode (intermediary class_4063).
package net.minecraft;

public enum class_4063 { field_18162, field_18164 }
