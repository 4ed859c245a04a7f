// Stand-in for Fabric API's WorldRenderContext implementation: a plain holder the host fills.
package net.fabricmc.fabric.impl.client.rendering;

import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_9779;

public record WorldRenderContextImpl(class_4184 camera, class_9779 tickCounter, class_4587 matrixStack,
                                     class_4597 consumers, boolean blockOutlines) implements WorldRenderContext {
}
