package com.daldelin.weather.client.mixin;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Exposes the atlas source type map so additional sprite source types can be
 * registered into it.
 */
@Mixin(net.minecraft.class_7952.class)
public interface AtlasSourceManagerAccessor {
	/**
	 * Static accessor whose body never runs, because Mixin replaces it at load.
	 */
	@org.spongepowered.asm.mixin.gen.Accessor("SOURCE_TYPE_BY_ID")
	static com.google.common.collect.BiMap<net.minecraft.class_2960, net.minecraft.class_7951> votiveweather$sourceTypes() { throw new AssertionError(); }
}
