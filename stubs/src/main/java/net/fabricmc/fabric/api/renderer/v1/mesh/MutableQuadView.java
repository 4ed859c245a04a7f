// Stand-in for Fabric Renderer API MutableQuadView: only what the mod uses.
package net.fabricmc.fabric.api.renderer.v1.mesh;

public interface MutableQuadView {
    /** Tint index, -1 for none. */
    int colorIndex();

    MutableQuadView colorIndex(int colorIndex);
}
