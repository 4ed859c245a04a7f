// Stand-in for Minecraft 1.21.1 ActionResult (intermediary class_1269): only what the mod uses.
package net.minecraft;

public enum class_1269 { field_5812, field_5811 }
