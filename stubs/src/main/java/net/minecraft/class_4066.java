// Stand-in for Minecraft 1.21.1 ParticlesMode (intermediary class_4066): only what the mod uses.
package net.minecraft;

public enum class_4066 {
    field_18197, field_18198, field_18199;

    public int method_7362() { return ordinal(); }
}
