package com.daldelin.weather.client.mixin;

import com.daldelin.weather.client.rain.WetOverlayState;

import java.util.List;

import net.minecraft.class_630;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArgs;
import org.spongepowered.asm.mixin.injection.invoke.arg.Args;

/**
 * Apply wetness tinting to model parts while they are rendered.
 *
 * <p>Targets the {@code renderCuboids} call inside the model part's {@code render}
 * method, which actually writes the vertices.
 *
 * <p>The packed ARGB color parameter is modified in-place via {@link Args}.
 */
@Mixin(class_630.class)
public class ModelPartWetMixin {

    // Use ModifyArgs to replace the ARGB color parameter (index 4: after MatrixStack.Entry, VertexConsumer, light, overlay)
    @ModifyArgs(
        method = "render(Lnet/minecraft/client/util/math/MatrixStack;Lnet/minecraft/client/render/VertexConsumer;III)V",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/client/model/ModelPart;renderCuboids(Lnet/minecraft/client/util/math/MatrixStack$Entry;Lnet/minecraft/client/render/VertexConsumer;III)V"
        )
    )
    private void votiveweather$tintCuboids(Args args) {
        // Fast path: no wet overlay active
        if (!WetOverlayState.isActive()) return;

        // The cast goes through Object because this mixin class is not statically a class_630.
        class_630 self = (class_630) (Object) this;
        List<float[]> layers = WetOverlayState.get(self);
        if (layers == null || layers.isEmpty()) return;

        // Index 4 is the fifth parameter of the target descriptor, the packed ARGB int.
        int original = (Integer) args.get(4);
        float a = ((original >> 24) & 0xFF) / 255.0f;
        float r = ((original >> 16) & 0xFF) / 255.0f;
        float g = ((original >>  8) & 0xFF) / 255.0f;
        float b = ( original        & 0xFF) / 255.0f;

        // Layers apply in list order, each blending the previous result. Two layers at 0.5 leave
        // 25% of the original colour.
        for (float[] wet : layers) {
            // Blend toward the wet color, weighted by wet[3]
            float wa = wet[3];
            r = r * (1f - wa) + wet[0] * wa;
            g = g * (1f - wa) + wet[1] * wa;
            b = b * (1f - wa) + wet[2] * wa;
        }

        // Alpha only passes through float and back, so it keeps its original value.
        int ai = Math.round(a * 255) & 0xFF;
        int ri = Math.round(r * 255) & 0xFF;
        int gi = Math.round(g * 255) & 0xFF;
        int bi = Math.round(b * 255) & 0xFF;
        args.set(4, (ai << 24) | (ri << 16) | (gi << 8) | bi);
    }
}
