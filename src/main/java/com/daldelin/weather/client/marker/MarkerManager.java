package com.daldelin.weather.client.marker;

import com.daldelin.weather.client.rain.RainRenderer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Client-side cache of weather markers.
 */
public final class MarkerManager {

    /** Immutable marker data for rendering. */
    public static class MarkerInfo {
        public final float x, z;
        public final float radius;
        public final byte effectType;
        public final float intensity;

        public MarkerInfo(float x, float z, float radius, byte effectType, float intensity) {
            this.x = x;
            this.z = z;
            this.radius = radius;
            this.effectType = effectType;
            this.intensity = intensity;
        }
    }

    private static final List<MarkerInfo> markers = new ArrayList<>();

    // Pre-filtered caches — rebuilt after every setMarkers() call.
    private static List<MarkerInfo> rainMarkers = Collections.emptyList();
    private static List<MarkerInfo> thunderMarkers = Collections.emptyList();
    private static List<MarkerInfo> deepFogMarkers = Collections.emptyList();
    // Precomputed max intensity of active rain markers.
    private static float cachedMaxRainIntensity = 0.0F;

    /**
     * Replace the client marker list.
     * Rebuilds pre-filtered caches in one pass so accessors need no per-call filtering.
     */
    public static void setMarkers(List<MarkerInfo> newMarkers) {
        // Copies into the internal list, so later changes to the caller's list have no effect. A
        // null argument throws from addAll.
        markers.clear();
        markers.addAll(newMarkers);
        rebuildCaches();
        // Runs after rebuildCaches, so the filtered lists are already current when the rain grid
        // is invalidated.
        RainRenderer.invalidateGrid();
    }

    /** Rebuild filtered caches in a single pass (called from setMarkers). */
    private static void rebuildCaches() {
        // Fresh lists on each rebuild mean previously returned lists keep their old contents
        // instead of changing underneath callers.
        List<MarkerInfo> rain = new ArrayList<>(4);
        List<MarkerInfo> thunder = new ArrayList<>(4);
        List<MarkerInfo> deepFog = new ArrayList<>(4);
        // Starting at 0 makes the maximum 0 when there are no rain markers.
        float maxRainInt = 0.0F;
        for (MarkerInfo m : markers) {
            if (isRainEffect(m.effectType)) {
                rain.add(m);
                maxRainInt = Math.max(maxRainInt, m.intensity);
            }
            // Types 5 and 12 land in both the rain and the thunder lists.
            if (m.effectType == 5 || m.effectType == 12) thunder.add(m);
            if (m.effectType == 16) deepFog.add(m);
        }
        rainMarkers = Collections.unmodifiableList(rain);
        thunderMarkers = Collections.unmodifiableList(thunder);
        deepFogMarkers = Collections.unmodifiableList(deepFog);
        cachedMaxRainIntensity = maxRainInt;
    }

    /** Effect types that produce rain. */
    private static boolean isRainEffect(byte effectType) {
        return effectType == 1 || effectType == 3 || effectType == 4 || effectType == 5 || effectType == 12;
    }

    /** Live unmodifiable view of all markers. */
    public static List<MarkerInfo> getMarkers() {
        // Live view: it reflects later setMarkers and clear calls, unlike the pre-filtered lists,
        // which are snapshots.
        return Collections.unmodifiableList(markers);
    }

    /** Pre-filtered rain markers. */
    public static List<MarkerInfo> getRainMarkers() {
        return rainMarkers;
    }

    /** Pre-filtered thunder markers. */
    public static List<MarkerInfo> getThunderMarkers() {
        return thunderMarkers;
    }

    /**
     * Pre-computed max intensity across all active rain markers.
     * Updated in rebuildCaches() on every setMarkers() call.
     */
    public static float getMaxRainIntensity() {
        return cachedMaxRainIntensity;
    }

    public static boolean hasMarkers() {
        return !markers.isEmpty();
    }

    public static boolean hasRainMarkers() {
        return !rainMarkers.isEmpty();
    }

    public static boolean hasThunderMarkers() {
        return !thunderMarkers.isEmpty();
    }

    /** Pre-filtered deep fog markers. */
    public static List<MarkerInfo> getDeepFogMarkers() {
        return deepFogMarkers;
    }

    public static boolean hasDeepFogMarkers() {
        return !deepFogMarkers.isEmpty();
    }

    /** Clear all markers and caches. */
    public static void clear() {
        markers.clear();
        rainMarkers = Collections.emptyList();
        thunderMarkers = Collections.emptyList();
        deepFogMarkers = Collections.emptyList();
        cachedMaxRainIntensity = 0.0F;
    }
}
