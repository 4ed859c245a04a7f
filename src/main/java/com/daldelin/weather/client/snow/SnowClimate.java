package com.daldelin.weather.client.snow;

import net.minecraft.class_1920;
import net.minecraft.class_1959;
import net.minecraft.class_2338;
import net.minecraft.class_6880;

/**
 * Decides where snow must not render: inside no-snow zones and in hot biomes.
 */
public final class SnowClimate
{
	/** Temperature at or above which snow does not render. */
	static final float HOT_TEMPERATURE = 1.0f;

	/** A fog colour that marks a biome as hot regardless of temperature. */
	static final int WARM_FOG_MARKER = 0xC0D8FE;

	/** A second fog colour that also marks a biome as hot. */
	static final int GLOOM_FOG = 0x4A4647;

	private SnowClimate() {}

	/**
	 * Whether snow must not render in the biome: it has no precipitation, its
	 * temperature is at least {@link #HOT_TEMPERATURE}, or its fog colour is
	 * one of the markers.
	 */
	public static boolean hot(class_6880<class_1959> biome)
	{
		// A missing biome counts as not hot.
		if (biome == null) return false;
		class_1959 b = biome.comp_349();
		int fog = b.method_24377().method_24387();
		return !b.method_48163() || b.method_8712() >= HOT_TEMPERATURE
			|| fog == WARM_FOG_MARKER || fog == GLOOM_FOG;
	}

	public static boolean hot(class_6880<class_1959> biome, class_2338 column)
	{
		// && binds before ||, so the zone test needs a column and the biome test always runs
		// otherwise.
		return column != null && NoSnowZones.contains(column) || hot(biome);
	}

	/**
	 * The renderer's view gate. A failed biome lookup counts as not hot.
	 */
	static boolean hot(class_1920 view, class_2338 column)
	{
		// Zones win even when the view has no biome data.
		if (column != null && NoSnowZones.contains(column)) return true;
		if (view == null || column == null || !view.hasBiomes()) return false;
		try
		{
			return hot(view.getBiomeFabric(column));
		}
		catch (RuntimeException ex)
		{
			return false;
		}
	}
}
