package com.daldelin.weather.client.rain;

import com.daldelin.weather.client.scene.SceneControl;

/**
 * Central state manager for rain weather. Consumes external weather state (pushed via
 * {@link #setEnabled(boolean)}, {@link #setStormRain(boolean)}, and {@link #setIntensity(float)})
 * and smoothly lerps between current and target intensity on each tick.
 * All visual parameters for the rain system scale from this single computed value.
 */
public class RainManager {

    // ============================================================
    //  Current State
    // ============================================================

    private static boolean enabled = false;
    /**
     * Either flag alone keeps intensity moving toward the target.
     */
    private static boolean stormEnabled = false;

    /** Current lerped intensity, 0.0 (no rain) to 1.0 (full storm). */
    private static float intensity = 0.0f;

    /** Target intensity set by external callers. */
    private static float targetIntensity = 0.5f;

    // ============================================================
    //  Configuration Constants
    // ============================================================

    /** Intensity lerp factor per tick. */
    private static final float LERP_SPEED = 0.02f;

    // ============================================================
    //  Tick
    // ============================================================

    /**
     * Updates the lerped intensity.
     * Smoothly transitions {@link #intensity} toward {@link #targetIntensity} if rain is active,
     * or toward 0 if rain is disabled.
     */
    public static void tick() {
        // Each tick closes 2% of the remaining gap, so the target is approached but never exactly
        // reached. About 35 ticks halve the gap.
        if (enabled || stormEnabled) {
            intensity = lerp(intensity, targetIntensity, LERP_SPEED);
        } else {
            // From 1.0, about 342 ticks pass before intensity drops below the 0.001 that isEnabled
            // still counts as rain.
            intensity = lerp(intensity, 0.0f, LERP_SPEED);
        }
    }

    // ============================================================
    //  Getters (all scaled by intensity)
    // ============================================================

    /** Fall speed in blocks/second. 12.5 (light) to 27.5 (intense). */
    public static float getFallSpeed() {
        // At intensity 0.5: (10 + 6) * 1.25 = 20.
        return (10.0f + getIntensity() * 12.0f) * 1.25f;
    }

    /** Streak length in blocks. 0.6 (light) to 2.0 (intense). */
    public static float getStreakLength() {
        return 0.6f + getIntensity() * 1.4f;
    }

    /** Particle density. 0.15 (sparse) to 0.70 (torrential). */
    public static float getDensity() {
        return 0.15f + getIntensity() * 0.55f;
    }

    /** Rain color red channel — cold silvery blue. */
    public static float getRed() {
        return 0.72f;
    }

    /** Rain color green channel. */
    public static float getGreen() {
        return 0.78f;
    }

    /** Rain color blue channel. */
    public static float getBlue() {
        return 0.88f;
    }

    // ============================================================
    //  Controls
    // ============================================================

    /** Sets whether normal rain is enabled. Invalidates the spawn grid on activation to force a rebuild. */
    public static void setEnabled(boolean value) {
        // Checked before assigning, so the grid is invalidated only on a change from neither mode
        // to some mode, even while a fade-out is still running.
        if (value && !isActivelyEnabled()) {
            RainRenderer.invalidateGrid();
        }
        enabled = value;
    }

    /** Sets whether storm rain is enabled. Invalidates the spawn grid on activation. */
    public static void setStormRain(boolean value) {
        if (value && !isActivelyEnabled()) {
            RainRenderer.invalidateGrid();
        }
        stormEnabled = value;
    }

    /** Sets the target rain intensity (0.0-1.0). The actual intensity lerps toward this over time. */
    public static void setIntensity(float value) {
        // Out-of-range values are clamped: 1.5 becomes 1.0 and -0.2 becomes 0.0.
        targetIntensity = Math.max(0.0f, Math.min(1.0f, value));
    }

    /** Returns whether rain is enabled in any mode (normal, storm, or fading out). */
    public static boolean isEnabled() {
        // Stays true during the fade-out tail after both flags are cleared.
        return enabled || stormEnabled || getIntensity() > 0.001f;
    }

    /** Returns whether rain is actively enabled in normal or storm mode (ignores fade-out). */
    public static boolean isActivelyEnabled() {
        return enabled || stormEnabled;
    }

    /** Returns the current smoothed intensity value (0.0-1.0), as the scene layer shows it. */
    public static float getIntensity() {
        return SceneControl.shown(SceneControl.Layer.RAIN, intensity);
    }

    // ============================================================
    //  Helpers
    // ============================================================

    /** Linear interpolation between {@code a} and {@code b} by factor {@code t}. */
    private static float lerp(float a, float b, float t) {
        return a + (b - a) * t;
    }
}
