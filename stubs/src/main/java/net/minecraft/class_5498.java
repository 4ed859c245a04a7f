// Stand-in for Minecraft 1.21.1 Perspective (intermediary class_5498): only what the mod uses.
package net.minecraft;

public enum class_5498 {
    field_26664;

    public boolean method_31034() { return this == field_26664; }
}
