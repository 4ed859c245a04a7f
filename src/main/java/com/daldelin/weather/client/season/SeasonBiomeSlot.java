package com.daldelin.weather.client.season;

/** Per-instance season slot {@code (bindGeneration << 16) | (rawId + 1)}, bound once per client registry. */
public interface SeasonBiomeSlot {
	/**
	 * Packed value; a generation that differs from the live frame's makes every lookup fall back
	 * to vanilla colours.
	 */
	int votiveweather$seasonSlot();

	void votiveweather$setSeasonSlot(int slot);
}
