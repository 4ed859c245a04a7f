// Stand-in for Minecraft 1.21.1 ParticleTextureSheet (intermediary class_3999): only what the mod uses.
package net.minecraft;

public interface class_3999 {
    /** TERRAIN_SHEET: particles drawn from the block atlas */
    class_3999 field_17827 = new class_3999() {
        @Override public String toString() { return "TERRAIN_SHEET"; }
    };
}
