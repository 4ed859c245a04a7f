// Stand-in for Minecraft 1.21.1 BlockColors (intermediary class_324): only what the mod uses.
package net.minecraft;

import net.fabricmc.fabric.api.client.rendering.v1.ColorProviderRegistry;

public class class_324 {
    public class_324() {} // host side

    /** Fabric's ColorProviderRegistry registers into BlockColors, so its providers answer here. */
    public int method_1697(class_2680 state, class_1920 world, class_2338 pos, int tintIndex) {
        class_322 p = ColorProviderRegistry.BLOCK.get(state.method_26204());
        return p == null ? -1 : p.method_1693(state, world, pos, tintIndex);
    }
}
