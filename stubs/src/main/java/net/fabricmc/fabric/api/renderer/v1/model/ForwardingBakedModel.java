// Stand-in for Fabric Renderer API ForwardingBakedModel: only what the mod uses.
package net.fabricmc.fabric.api.renderer.v1.model;

import java.util.List;
import java.util.function.Supplier;

import net.fabricmc.fabric.api.renderer.v1.render.RenderContext;
import net.minecraft.class_1058;
import net.minecraft.class_1087;
import net.minecraft.class_1920;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2680;
import net.minecraft.class_5819;
import net.minecraft.class_777;

/** Passes everything to the wrapped model; subclasses override what they change. */
public abstract class ForwardingBakedModel implements class_1087 {
    protected class_1087 wrapped;

    @Override
    public List<class_777> method_4707(class_2680 state, class_2350 face, class_5819 random) {
        return wrapped.method_4707(state, face, random);
    }

    @Override
    public class_1058 method_4711() { return wrapped.method_4711(); }

    /** Plain vanilla models are adapters; a wrapper answers for what it wraps. */
    public boolean isVanillaAdapter() {
        return !(wrapped instanceof ForwardingBakedModel f) || f.isVanillaAdapter();
    }

    public void emitBlockQuads(class_1920 blockView, class_2680 state, class_2338 pos, Supplier<class_5819> randomSupplier, RenderContext context) {
        if (wrapped instanceof ForwardingBakedModel f) f.emitBlockQuads(blockView, state, pos, randomSupplier, context);
        else context.bakedModelConsumer().accept(wrapped, state);
    }
}
