// Stand-in for Minecraft 1.21.1 ParticleEffect (intermediary class_2394): only what the mod uses.
package net.minecraft;

public interface class_2394 {
    /** getType */
    class_2396<?> method_10295();
}
