package com.daldelin.weather.client.mixin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;

/** Drop cached biome data for a chunk when fresh biome data arrives for it. */
@Mixin(net.minecraft.class_631.class)
public abstract class ClientChunkManagerBiomeMixin {
	@Inject(method = "onChunkBiomeData", at = @At("RETURN"))
	private void votiveweather$biomeData(int x, int z, net.minecraft.class_2540 buf, org.spongepowered.asm.mixin.injection.callback.CallbackInfo ci) {
		// Runs at RETURN, after vanilla has applied the new biomes, so the cache and the snow
		// renderer rebuild from the updated data.
		com.daldelin.weather.client.util.BiomeCache.invalidate(x, z);
		com.daldelin.weather.client.snow.SnowSurfaceRenderer.biomesChanged(x, z);
	}
}
