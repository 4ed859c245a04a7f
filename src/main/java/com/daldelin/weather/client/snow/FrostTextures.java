package com.daldelin.weather.client.snow;

import net.fabricmc.fabric.api.renderer.v1.mesh.MutableQuadView;

/** Frosted sprite variants for winter foliage. No frost sprites exist, so no quad is remapped. */
public final class FrostTextures {
    private FrostTextures() {}

    /** Remaps the quad's UVs to its sprite's frost variant; false when there is none. */
    public static boolean remap(MutableQuadView q) {
        return false;
    }
}
