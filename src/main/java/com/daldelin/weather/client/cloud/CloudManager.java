/*
 * Eases procedural cloud settings toward targets chosen from the active weather each tick.
 * deriveFromWeather fills the targets in priority order: server override, then marker zone, then
 * blizzard, thunder with storm, storm, thunder, rain, fog, ash, and finally a clear default. Six
 * noise parameters come from one of three type presets. tick then either copies targets into the
 * current values on a snap or moves each value a fixed fraction of the way toward its target. The
 * renderer reads only the current values through the getters.
 */
package com.daldelin.weather.client.cloud;

import com.daldelin.weather.client.ash.AshManager;
import com.daldelin.weather.client.blizzard.BlizzardManager;
import com.daldelin.weather.client.fog.FogManager;
import com.daldelin.weather.client.marker.MarkerManager;
import com.daldelin.weather.client.rain.RainManager;
import com.daldelin.weather.client.storm.StormManager;
import com.daldelin.weather.client.thunder.ThunderManager;

import net.minecraft.class_310;

/**
 * Manages procedural cloud layer settings driven by weather state.
 */
public final class CloudManager {

    private CloudManager() {}

    // --- Current (interpolated) values ---
    private static float coverage = 0.3f;
    private static float height = 220f;
    private static float thickness = 60f;
    private static float darkness = 0f;

    // Volumetric noise params
    private static float noiseScale = 0.0018f;
    private static float detailScale = 5.0f;
    private static float erosionLo = 0.15f;
    private static float erosionHi = 0.35f;
    private static float powExp = 0.65f;
    private static float extinctionMul = 2.5f;

    // --- Target values ---
    private static float targetCoverage = 0.3f;
    private static float targetHeight = 200f;
    private static float targetThickness = 60f;
    private static float targetDarkness = 0f;
    private static float targetNoiseScale = 0.0018f;
    private static float targetDetailScale = 5.0f;
    private static float targetErosionLo = 0.15f;
    private static float targetErosionHi = 0.35f;
    private static float targetPowExp = 0.65f;
    private static float targetExtinctionMul = 2.5f;

    /**
     * Each tick closes 2% of the remaining gap. A coverage move from 0.3 to 0.75 first grows by
     * 0.009.
     */
    private static final float LERP_SPEED = 0.02f;
    /**
     * Starts true, so the first tick copies the targets directly. That is why the initial height
     * of 220 is never shown.
     */
    private static boolean needsSnap = true;
    /**
     * While set, server values replace every local weather rule, including the marker zone.
     */
    private static boolean serverOverride = false;
    private static float serverCoverage, serverHeight, serverThickness, serverDarkness;
    private static int serverType;

    public static void tick() {
        deriveFromWeather();
        if (needsSnap) {
            coverage = targetCoverage; height = targetHeight; thickness = targetThickness;
            darkness = targetDarkness; noiseScale = targetNoiseScale; detailScale = targetDetailScale;
            erosionLo = targetErosionLo; erosionHi = targetErosionHi;
            powExp = targetPowExp; extinctionMul = targetExtinctionMul;
            needsSnap = false;
            return;
        }
        coverage = snapLerp(coverage, targetCoverage, LERP_SPEED, 0.005f);
        // Height and thickness ease at half the rate, 1% per tick, and settle within 0.5 blocks.
        height = snapLerp(height, targetHeight, LERP_SPEED * 0.5f, 0.5f);
        thickness = snapLerp(thickness, targetThickness, LERP_SPEED * 0.5f, 0.5f);
        darkness = snapLerp(darkness, targetDarkness, LERP_SPEED, 0.005f);
        noiseScale = snapLerp(noiseScale, targetNoiseScale, LERP_SPEED, 0.00001f);
        detailScale = snapLerp(detailScale, targetDetailScale, LERP_SPEED, 0.01f);
        erosionLo = snapLerp(erosionLo, targetErosionLo, LERP_SPEED, 0.001f);
        erosionHi = snapLerp(erosionHi, targetErosionHi, LERP_SPEED, 0.001f);
        powExp = snapLerp(powExp, targetPowExp, LERP_SPEED, 0.001f);
        extinctionMul = snapLerp(extinctionMul, targetExtinctionMul, LERP_SPEED, 0.01f);
    }

    /**
     * Takes effect on the next tick.
     */
    public static void requestSnap() { needsSnap = true; }

    // Cloud type presets: scale, detail, erosionLo, erosionHi, powExp, extinction
    private static final float[] TYPE_CUMULUS = {0.0018f, 5.0f, 0.15f, 0.35f, 0.65f, 2.5f};
    private static final float[] TYPE_STRATUS = {0.0012f, 3.0f, 0.05f, 0.15f, 0.85f, 3.5f};
    private static final float[] TYPE_CUMULONIMBUS = {0.0015f, 4.0f, 0.08f, 0.20f, 0.55f, 4.0f};

    /**
     * Reads indices 0–5 in the order listed in the preset comment; shorter arrays would throw.
     */
    private static void setTargetType(float[] type) {
        targetNoiseScale = type[0]; targetDetailScale = type[1];
        targetErosionLo = type[2]; targetErosionHi = type[3];
        targetPowExp = type[4]; targetExtinctionMul = type[5];
    }

    private static void deriveFromWeather() {
        if (serverOverride) {
            targetCoverage = serverCoverage; targetHeight = serverHeight;
            targetThickness = serverThickness; targetDarkness = serverDarkness;
            // Type 2 selects cumulonimbus, 1 selects stratus, and any other value selects cumulus.
            setTargetType(serverType == 2 ? TYPE_CUMULONIMBUS : serverType == 1 ? TYPE_STRATUS : TYPE_CUMULUS);
            return;
        }

        // Inside a marker zone the clear defaults apply, whatever the local weather.
        if (isInsideMarkerZone()) {
            targetCoverage = 0.3f; targetHeight = 200f; targetThickness = 60f;
            targetDarkness = 0f;
            setTargetType(TYPE_CUMULUS);
            return;
        }

        if (BlizzardManager.isEnabled()) {
            float inten = BlizzardManager.getIntensity();
            // t reaches 1 at intensity 0.8 and is capped there. At intensity 0.4, t is 0.5, giving
            // coverage 0.525, height 190, thickness 70, darkness 0.35 and stratus, since t > 0.3.
            float t = Math.min(inten / 0.8f, 1f);
            targetCoverage = lerp(0.3f, 0.75f, t);
            targetHeight = lerp(200f, 180f, t);
            targetThickness = lerp(60f, 80f, t);
            targetDarkness = lerp(0f, 0.7f, t);
            setTargetType(t > 0.3f ? TYPE_STRATUS : TYPE_CUMULUS);
        } else if (ThunderManager.isEnabled() && StormManager.isEnabled()) {
            targetCoverage = 0.7f; targetHeight = 180f; targetThickness = 70f;
            targetDarkness = 0.8f;
            setTargetType(TYPE_CUMULONIMBUS);
        } else if (StormManager.isEnabled()) {
            targetCoverage = 0.65f; targetHeight = 185f; targetThickness = 65f;
            targetDarkness = 0.7f;
            setTargetType(TYPE_CUMULONIMBUS);
        } else if (ThunderManager.isEnabled()) {
            targetCoverage = 0.6f; targetHeight = 188f; targetThickness = 65f;
            targetDarkness = 0.6f;
            setTargetType(TYPE_CUMULONIMBUS);
        } else if (RainManager.isEnabled()) {
            float inten = RainManager.getIntensity();
            // Heavier rain, above 0.5, gives lower, darker, fuller cover.
            if (inten > 0.5f) {
                targetCoverage = 0.55f; targetHeight = 188f; targetThickness = 60f;
                targetDarkness = 0.5f;
                setTargetType(TYPE_STRATUS);
            } else {
                targetCoverage = 0.4f; targetHeight = 195f; targetThickness = 50f;
                targetDarkness = 0.2f;
                setTargetType(TYPE_STRATUS);
            }
        } else if (FogManager.isEnabled()) {
            targetCoverage = 0.5f; targetHeight = 180f; targetThickness = 40f;
            targetDarkness = 0.3f;
            setTargetType(TYPE_STRATUS);
        } else if (AshManager.isEnabled()) {
            targetCoverage = 0.45f; targetHeight = 190f; targetThickness = 50f;
            targetDarkness = 0.4f;
            setTargetType(TYPE_STRATUS);
        } else {
            targetCoverage = 0.3f; targetHeight = 200f; targetThickness = 60f;
            targetDarkness = 0f;
            setTargetType(TYPE_CUMULUS);
        }
    }

    /**
     * Holds until clearServerOverride; values are applied on the next tick and then eased, not
     * snapped.
     */
    public static void setServerOverride(float cov, float h, float th, float dk, int type) {
        serverOverride = true; serverCoverage = cov; serverHeight = h;
        serverThickness = th; serverDarkness = dk; serverType = type;
    }

    /**
     * The next tick falls back to local weather and eases toward it.
     */
    public static void clearServerOverride() {
        serverOverride = false;
    }

    // Mode blend is fixed at full
    public static float getModeBlend() { return 1.0f; }
    public static float getCoverage() { return coverage; }
    public static float getHeight() { return height; }
    public static float getThickness() { return thickness; }
    public static float getDarkness() { return darkness; }
    public static float getNoiseScale() { return noiseScale; }
    public static float getDetailScale() { return detailScale; }
    public static float getErosionLo() { return erosionLo; }
    public static float getErosionHi() { return erosionHi; }
    public static float getPowExp() { return powExp; }
    public static float getExtinctionMul() { return extinctionMul; }

    private static boolean cachedInsideMarker = false;
    private static int markerCheckTick = 0;
    /**
     * Recomputes only on every 10th call and otherwise returns the cached answer; the first nine
     * calls return false.
     */
    private static boolean isInsideMarkerZone() {
        if (++markerCheckTick < 10) return cachedInsideMarker;
        markerCheckTick = 0;
        if (!MarkerManager.hasMarkers()) {
            cachedInsideMarker = false;
            return false;
        }
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) { cachedInsideMarker = false; return false; }
        double px = mc.field_1724.method_23317(), pz = mc.field_1724.method_23321();
        for (MarkerManager.MarkerInfo m : MarkerManager.getMarkers()) {
            double dx = px - m.x, dz = pz - m.z;
            // Tests XZ distance only, with a strict less-than, so a point exactly on the radius
            // counts as outside.
            if (dx * dx + dz * dz < (double) m.radius * m.radius) {
                cachedInsideMarker = true;
                return true;
            }
        }
        cachedInsideMarker = false;
        return false;
    }

    private static float lerp(float a, float b, float t) { return a + (b - a) * t; }
    /**
     * Approaches the target exponentially and returns it exactly once within epsilon, so values
     * settle instead of creeping forever.
     */
    private static float snapLerp(float current, float target, float speed, float epsilon) {
        if (Math.abs(current - target) < epsilon) return target;
        return current + (target - current) * speed;
    }
}
