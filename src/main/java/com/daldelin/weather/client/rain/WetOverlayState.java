package com.daldelin.weather.client.rain;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_630;

import org.jetbrains.annotations.Nullable;

/**
 * ThreadLocal store that maps model parts to their overlay (wet/snow) vertex colors,
 * along with per-player wetness data.
 * Supports multiple color layers per part (snow over wet).
 */
public final class WetOverlayState {

    /** Per-player wet/snow data for the current render. */
    public static final class PlayerWetData {
        public UUID uuid;
        /** Overall wetness for this player (0 = dry, 1 = soaked). */
        public float maxWet;
        /** Overall snowiness for this player (0 = clean, 1 = fully snowed). */
        public float maxSnow;
        /** Current weather wet rate. 1.0 = normal. */
        public float wetRate;
    }

    /**
     * Identity keys compare model parts by instance. Each part holds its color layers in insertion
     * order, up to two: wet, then snow.
     */
    private static final ThreadLocal<IdentityHashMap<class_630, List<float[]>>> parts =
            new ThreadLocal<>();
    private static final ThreadLocal<PlayerWetData> playerData = new ThreadLocal<>();

    /** Clear state for a new rendering context. */
    public static void begin() {
        // Replaces any earlier map, so layers from a previous render on this thread are dropped.
        parts.set(new IdentityHashMap<>());
    }

    /** Store per-player wet/snow data. */
    public static void setPlayerData(PlayerWetData data) {
        playerData.set(data);
    }

    /** Retrieve per-player wet/snow data (may be null). */
    @Nullable
    public static PlayerWetData getPlayerData() {
        return playerData.get();
    }

    /** Store the overlay color for a model part. */
    public static void put(class_630 part, float r, float g, float b, float a) {
        // Outside begin/end there is no map and the color is discarded.
        var map = parts.get();
        if (map != null) {
            map.computeIfAbsent(part, k -> new ArrayList<>(2)).add(new float[]{r, g, b, a});
        }
    }

    /** Alias for put(). */
    public static void putAdditional(class_630 part, float r, float g, float b, float a) {
        put(part, r, g, b, a);
    }

    /** Get all stored color layers for a model part, or null if none. */
    @Nullable
    public static List<float[]> get(class_630 part) {
        var map = parts.get();
        return map != null ? map.get(part) : null;
    }

    /** Whether state is currently active (between begin/end). */
    public static boolean isActive() {
        return parts.get() != null;
    }

    /** Clear state after rendering. */
    public static void end() {
        // remove() frees this thread's entries. isActive and getPlayerData then report nothing
        // until the next begin.
        parts.remove();
        playerData.remove();
    }
}
