/*
 * Exposes the model part's private cuboid-rendering method so other code can call it with a matrix
 * entry, vertex consumer, light, overlay and packed color.
 */
package com.daldelin.weather.client.mixin;

import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_630;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Exposes the private {@code renderCuboids} method of the model part.
 */
@Mixin(class_630.class)
public interface ModelPartAccessor {
    /**
     * Mixin generates this body; callers cast a model part to this interface to invoke it.
     */
    @Invoker("renderCuboids")
    void votiveweather$invokeRenderCuboids(class_4587.class_4665 matrices, class_4588 vertexConsumer,
                                           int light, int overlay, int color);
}
