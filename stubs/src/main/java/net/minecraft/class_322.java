// Stand-in for Minecraft 1.21.1 BlockColorProvider (intermediary class_322): only what the mod uses.
package net.minecraft;

@FunctionalInterface
public interface class_322 {
    int method_1693(class_2680 state, class_1920 world, class_2338 pos, int tintIndex);
}
