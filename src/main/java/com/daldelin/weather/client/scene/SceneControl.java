package com.daldelin.weather.client.scene;

import com.daldelin.weather.client.ash.AshRenderer;
import com.daldelin.weather.client.blizzard.BlizzardManager;
import com.daldelin.weather.client.blizzard.BlizzardParticleSystem;
import com.daldelin.weather.client.fog.FogRenderer;
import com.daldelin.weather.client.rain.RainRenderer;
import com.daldelin.weather.client.rain.RainSplashParticleSystem;
import com.daldelin.weather.client.rain.WetManager;
import com.daldelin.weather.client.util.HeightmapCache;
import com.daldelin.weather.client.wind.WindSoundManager;

import java.util.Locale;

import net.minecraft.class_310;

/**
 * Presentation control surface: an optional external clock, a pinned
 * partial tick, the teleport guard, wind sound suppression and a single
 * presentation layer that gates which weather systems are shown.
 */
public final class SceneControl {
	public static final float MIST_R = 0.92F;
	public static final float MIST_G = 0.93F;
	public static final float MIST_B = 0.95F;
	public static final float MIST_ABOVE_EYE = 20.0F;

	private SceneControl() {}

	private static boolean teleportGuard = true;
	private static float partial = Float.NaN;
	private static boolean externalClock;
	private static boolean windSoundsSuppressed;

	// Visual steps counted through countVisualStep().
	private static long visualSteps;

	/** Whether an external caller drives the weather clocks. */
	public static boolean externalClock() {
		return externalClock;
	}

	/** Switching to an external clock expires the heightmap cache. */
	public static void setExternalClock(boolean enabled) {
		externalClock = enabled;
		if (enabled) HeightmapCache.expireAll();
	}

	public static void countVisualStep() {
		visualSteps++;
	}

	public static long visualSteps() {
		return visualSteps;
	}

	// ── Time scrub ────────────────────────────────────────────────────

	/** The pinned partial tick, or {@code vanillaPartial} when none is pinned. */
	public static float partial(float vanillaPartial) {
		// NaN is the "not pinned" marker, so no valid pinned value can be mistaken for a release.
		return Float.isNaN(partial) ? vanillaPartial : partial;
	}

	/** Pin the partial tick, clamped to 0..1; NaN releases it to vanilla. */
	public static void setPartialTick(float p) {
		// For example 1.4 pins 1 and -0.2 pins 0.
		partial = Float.isNaN(p) ? Float.NaN : Math.max(0f, Math.min(1f, p));
	}

	/** The raw pinned partial tick (NaN = released). */
	public static float partialRaw() {
		return partial;
	}

	/** Whether the teleport guard is enabled. */
	public static boolean teleportGuard() {
		return teleportGuard;
	}

	public static void setTeleportGuard(boolean on) {
		teleportGuard = on;
	}

	public static boolean windSoundsSuppressed() {
		return windSoundsSuppressed;
	}

	/** Suppressing wind sounds also stops all playing wind loops. */
	public static void setWindSoundsSuppressed(boolean suppressed) {
		windSoundsSuppressed = suppressed;
		if (suppressed) WindSoundManager.stopAll();
	}

	// ── Layered frames ------------------------------------------------

	/** The presentation layer; systems of other layers are hidden through {@link #shown}. */
	public enum Layer { NONE, RAIN, BLIZZARD, ASH, MIST }

	private static Layer layer = Layer.NONE;
	private static float layerK;
	/** Identity of the world the last selection was made in; a change
	 *  expires the heightmap cache. */
	private static int layerWorld;
	/** Blizzard particle ticks run when the blizzard layer is selected. */
	private static final int BLIZZARD_FILL_TICKS = 40;
	/** Rain splash ticks run when the rain layer is selected. */
	private static final int RAIN_FILL_TICKS = 16;

	public static Layer layer() {
		return layer;
	}

	/** The selected layer's intensity, 0..1. */
	public static float layerIntensity() {
		return layerK;
	}

	/** Whether a layer other than NONE is selected. */
	public static boolean layerActive() {
		return layer != Layer.NONE;
	}

	/**
	 * With no layer selected, returns {@code value}; otherwise the layer
	 * intensity for the selected layer and 0 for every other one.
	 */
	public static float shown(Layer which, float value) {
		// For example, with RAIN selected at 0.6, shown(RAIN, x) is 0.6 and shown(ASH, x) is 0
		// whatever x is.
		if (layer == Layer.NONE) return value;
		return layer == which ? layerK : 0f;
	}

	/** {@code value} when no layer is selected, otherwise 0. */
	public static float shownOther(float value) {
		// Systems tied to no layer are hidden whenever any layer is selected.
		if (layer == Layer.NONE) return value;
		return 0f;
	}

	/** Accept a layer selection: invalidate cached grids, snap the blizzard
	 *  state and pre-tick the entering precipitation layer. */
	public static void setLayer(Layer which, float k) {
		Layer next = which == null ? Layer.NONE : which;
		// NONE always carries weight 0 and a NaN weight becomes 0, so equal selections compare
		// equal in the early return below.
		float weight = next == Layer.NONE ? 0f
				: Math.max(0f, Math.min(1f, Float.isNaN(k) ? 0f : k));
		class_310 client = class_310.method_1551();
		// 0 stands for no client or no world; world != 0 later also guarantees client was non-null
		// before it is dereferenced.
		int world = client != null && client.field_1687 != null
				? System.identityHashCode(client.field_1687) : 0;
		// Repeating the current selection returns early, skipping the grid invalidation and
		// pre-ticking.
		if (next == layer && weight == layerK && world == layerWorld) return;
		// A different world invalidates the cached heightmaps.
		if (world != layerWorld) HeightmapCache.expireAll();
		layer = next;
		layerK = weight;
		layerWorld = world;
		// Cached grids depend on the layer weights.
		RainRenderer.invalidateGrid();
		AshRenderer.invalidateGrid();
		FogRenderer.invalidateGrid();
		BlizzardManager.snapToShown();
		// Pre-ticking fills the entering layer with particles immediately instead of building them
		// up over the following ticks.
		if (next == Layer.BLIZZARD && world != 0 && client.field_1724 != null) {
			for (int i = 0; i < BLIZZARD_FILL_TICKS; i++) BlizzardParticleSystem.tick();
		}
		if (next == Layer.RAIN && world != 0 && client.field_1724 != null) {
			for (int i = 0; i < RAIN_FILL_TICKS; i++) RainSplashParticleSystem.tick();
		}
	}

	/** 1 while the rain layer is selected, otherwise 0. */
	public static float sceneRain() {
		return layer == Layer.RAIN ? 1f : 0f;
	}

	/** Sheet evidence from the last {@link #noteSheets} call. */
	private static long sheetCalls;
	private static int sheetColumns;
	private static int sheetDry;

	/** Records the sampled column count and how many of them were dry. */
	public static void noteSheets(int sampled, int dry) {
		sheetCalls++;
		sheetColumns = sampled;
		sheetDry = dry;
	}

	/** One-line status summary. */
	public static String describe() {
		// Locale.ROOT keeps a dot as the decimal separator whatever the system locale.
		return (externalClock ? "clock=external" : "clock=own")
				+ " steps=" + visualSteps
				+ (" partial=" + (Float.isNaN(partial) ? "vanilla" : String.format(Locale.ROOT, "%.3f", partial)))
				+ " layer=" + layer + (layer == Layer.NONE ? "" : (String.format(Locale.ROOT, " %.2f", layerK)))
				+ " guard=" + (teleportGuard ? "on" : "off")
				+ (" windSounds=" + (windSoundsSuppressed ? "suppressed" : "config"))
				+ (String.format(Locale.ROOT, " wet=%.2f", WetManager.getWetness()))
				+ " splashRings=" + RainSplashParticleSystem.rings()
				+ " rainStreaks=" + RainRenderer.instances()
				+ " sheets=" + sheetCalls + "/" + sheetColumns
				+ (sheetDry > 0 ? " dry " + sheetDry : "")
				+ " fogPuffs=" + FogRenderer.instances();
	}
}
