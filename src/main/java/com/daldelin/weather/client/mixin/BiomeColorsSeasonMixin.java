/*
 * Rewrites the int returned by the targeted method that takes a biome and two doubles: the biome,
 * both coordinates and the unmodified result go to SeasonColors.foliageAt, and its answer is
 * returned.
 */
package com.daldelin.weather.client.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.llamalad7.mixinextras.sugar.Local;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Foliage color resolver → per-position seasonal tint via
 * {@link com.daldelin.weather.client.season.SeasonColors#foliageAt}.
 */
@Mixin(net.minecraft.class_1163.class)
public abstract class BiomeColorsSeasonMixin {

	/**
	 * Ordinals 0 and 1 select the first and second double parameters in declaration order, so
	 * swapping them would pass z as x.
	 */
	@ModifyReturnValue(method = "method_23791(Lnet/minecraft/world/biome/Biome;DD)I", at = @At("RETURN"))
	private static int votiveweather$foliageAt(int original, @Local(argsOnly = true) net.minecraft.class_1959 biome,
			@Local(argsOnly = true, ordinal = 0) double x, @Local(argsOnly = true, ordinal = 1) double z) {
		return com.daldelin.weather.client.season.SeasonColors.foliageAt(biome, x, z, original);
	}
}
