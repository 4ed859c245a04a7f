// Stand-in for Minecraft 1.21.1 FeatureRendererContext (intermediary class_3883): only what the mod uses.
package net.minecraft;

public interface class_3883<T, M> {
    M method_4038();
}
