package com.daldelin.weather.client.wind;

import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_3414;
import net.minecraft.class_7923;

/**
 * Sound events для двигателя ветра.
 */
public final class WindSounds {

	private WindSounds() {}

	private static class_3414 register(String path) {
		class_2960 id = class_2960.method_60655("votiveweather", path);
		// Fields register when the class first loads, so touching any field or init() registers
		// all three events.
		return class_2378.method_10230(class_7923.field_41172, id,
				class_3414.method_47908(id));
	}

	// Looping layers, volume driven by wind intensity.
	public static final class_3414 BASE   = register("wind.base");   // medium wind whistle
	/**
	 * These ids live in the votiveweather namespace, e.g. votiveweather:wind.strong.
	 */
	public static final class_3414 STRONG = register("wind.strong"); // high-wind howl

	// One-shot wind gust swell (played when the gust strength jumps).
	public static final class_3414 GUST   = register("wind.gust");

	/** Вызов загружает класс и тем самым регистрирует звуки. */
	public static void init() {}
}
