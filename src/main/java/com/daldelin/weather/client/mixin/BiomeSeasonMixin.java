/*
 * Gives every biome an int season slot through the SeasonBiomeSlot interface and post-processes
 * the biome's getters with it. Each color getter passes the slot and the vanilla result to the
 * matching SeasonColors transform, and grass also passes x and z. The climate getters ask
 * SeasonColors.climateBits for the slot's code and override vanilla only when that code is
 * non-negative. The slot is 0 until votiveweather$setSeasonSlot is called, so slot 0 is what an
 * untouched biome is transformed with.
 */
package com.daldelin.weather.client.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.llamalad7.mixinextras.sugar.Local;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Routes the biome's color and climate getters through per-season transforms,
 * keyed by the season slot stored on each biome.
 */
@Mixin(net.minecraft.class_1959.class)
public abstract class BiomeSeasonMixin implements com.daldelin.weather.client.season.SeasonBiomeSlot {
	@Unique private int votiveweather$seasonSlot;

	@Override
	public int votiveweather$seasonSlot() {
		return votiveweather$seasonSlot;
	}

	@Override
	public void votiveweather$setSeasonSlot(int value) {
		votiveweather$seasonSlot = value;
	}

	@ModifyReturnValue(method = "getSkyColor", at = @At("RETURN"))
	private int votiveweather$seasonSky(int original) {
		return com.daldelin.weather.client.season.SeasonColors.sky(votiveweather$seasonSlot, original);
	}

	@ModifyReturnValue(method = "getFogColor", at = @At("RETURN"))
	private int votiveweather$seasonFog(int original) {
		return com.daldelin.weather.client.season.SeasonColors.fog(votiveweather$seasonSlot, original);
	}

	@ModifyReturnValue(method = "getWaterColor", at = @At("RETURN"))
	private int votiveweather$seasonWater(int original) {
		return com.daldelin.weather.client.season.SeasonColors.water(votiveweather$seasonSlot, original);
	}

	@ModifyReturnValue(method = "getWaterFogColor", at = @At("RETURN"))
	private int votiveweather$seasonWaterFog(int original) {
		return com.daldelin.weather.client.season.SeasonColors.waterFog(votiveweather$seasonSlot, original);
	}

	/**
	 * Ordinals 0 and 1 are the first and second double arguments, forwarded as x and z, so grass
	 * can vary by position while the other colors depend only on the slot.
	 */
	@ModifyReturnValue(method = "getGrassColorAt", at = @At("RETURN"))
	private int votiveweather$seasonGrass(int original,
			@Local(argsOnly = true, ordinal = 0) double x, @Local(argsOnly = true, ordinal = 1) double z) {
		return com.daldelin.weather.client.season.SeasonColors.grass(votiveweather$seasonSlot, x, z, original);
	}

	@ModifyReturnValue(method = "getFoliageColor", at = @At("RETURN"))
	private int votiveweather$seasonFoliage(int original) {
		return com.daldelin.weather.client.season.SeasonColors.foliage(votiveweather$seasonSlot, original);
	}

	// climateBits: negative keeps vanilla, 1 is snowy, anything else is rainy.
	@ModifyReturnValue(method = "getPrecipitation", at = @At("RETURN"))
	private net.minecraft.class_1959.class_1963 votiveweather$seasonPrecipitation(net.minecraft.class_1959.class_1963 original) {
		int c = com.daldelin.weather.client.season.SeasonColors.climateBits(votiveweather$seasonSlot);
		if (c < 0) return original;
		return c == 1 ? net.minecraft.class_1959.class_1963.field_9383 : net.minecraft.class_1959.class_1963.field_9382;
	}

	@ModifyReturnValue(method = "doesNotSnow", at = @At("RETURN"))
	private boolean votiveweather$seasonDoesNotSnow(boolean original) {
		int c = com.daldelin.weather.client.season.SeasonColors.climateBits(votiveweather$seasonSlot);
		if (c < 0) return original;
		// Only c == 0 reports that it does not snow; 1 and every other non-negative code return
		// false.
		return c == 0;
	}

	@ModifyReturnValue(method = "hasPrecipitation", at = @At("RETURN"))
	private boolean votiveweather$seasonHasPrecipitation(boolean original) {
		// A non-negative code forces true even when vanilla said the biome has no precipitation; a
		// vanilla true is never turned off.
		return original || com.daldelin.weather.client.season.SeasonColors.climateBits(votiveweather$seasonSlot) >= 0;
	}

	@ModifyReturnValue(method = "getTemperature()F", at = @At("RETURN"))
	private float votiveweather$seasonTemperature(float original) {
		int c = com.daldelin.weather.client.season.SeasonColors.climateBits(votiveweather$seasonSlot);
		if (c < 0) return original;
		// Code 1 reports 0.0 and every other non-negative code 0.7, replacing the biome's own
		// temperature.
		return c == 1 ? 0.0F : 0.7F;
	}
}
