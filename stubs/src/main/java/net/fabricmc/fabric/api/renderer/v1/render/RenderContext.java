// Stand-in for Fabric Renderer API RenderContext: only what the mod uses.
package net.fabricmc.fabric.api.renderer.v1.render;

import net.fabricmc.fabric.api.renderer.v1.mesh.MutableQuadView;
import net.minecraft.class_1087;
import net.minecraft.class_2680;

public interface RenderContext {
    /** Quads emitted after this pass through the transform until the matching pop. */
    void pushTransform(QuadTransform transform);

    void popTransform();

    /** Takes the quads of a vanilla model, through the active transforms. */
    BakedModelConsumer bakedModelConsumer();

    @FunctionalInterface
    interface QuadTransform {
        /** False drops the quad. */
        boolean transform(MutableQuadView quad);
    }

    @FunctionalInterface
    interface BakedModelConsumer {
        void accept(class_1087 model, class_2680 state);
    }
}
