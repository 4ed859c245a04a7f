package com.daldelin.weather.client.aurora;

import com.daldelin.weather.client.scene.SceneControl;

/**
 * Manages the aurora borealis state.
 * Intensity is an independent float (0–1) lerped toward 0 or the target.
 * Also provides fixed geometry values.
 */
public class AuroraManager {

    private static boolean enabled         = false;
    private static float   intensity       = 0.0f;
    private static float   targetIntensity = 0.8f;
    private static final float LERP_SPEED  = 0.01f;

    // -------------------------------------------------------------------------
    // Tick
    // -------------------------------------------------------------------------

    public static void tick() {
        if (enabled) {
            // Each tick closes 1% of the remaining gap, so the target is approached but never
            // reached exactly. From 0 toward 0.8, intensity is about 0.51 after 100 ticks.
            intensity = lerp(intensity, targetIntensity, LERP_SPEED);
        } else {
            // The fade-out is also geometric. From 0.8 it takes roughly 665 ticks to fall under
            // the 0.001 cutoff used by isEnabled().
            intensity = lerp(intensity, 0f, LERP_SPEED);
        }
    }

    // -------------------------------------------------------------------------
    // Geometry accessors (constants)
    // -------------------------------------------------------------------------

    public static int   getStripCount()     { return 80; }
    public static float getCurtainWidth()   { return 500f; }
    public static float getBaseY()          { return 200f; }
    public static float getStripHeight()    { return 90f; }
    public static float getStripWidth()     { return 6f; }

    // -------------------------------------------------------------------------
    // Enable / disable
    // -------------------------------------------------------------------------

    /** Set the enable state. */
    public static void setEnabled(boolean v) { enabled = v; }

    /** Set the target intensity, clamped to 0–1. */
    public static void setIntensity(float v) {
        // Only the target is clamped. The live intensity follows it gradually through tick().
        targetIntensity = Math.max(0f, Math.min(1f, v));
    }

    /** True while enabled or still fading out. */
    public static boolean isEnabled() { return enabled || intensity > 0.001f; }

    /** True only while explicitly enabled. */
    public static boolean isActivelyEnabled() { return enabled; }

    /** Current computed intensity (0–1), including lerp state. */
    public static float getIntensity() { return SceneControl.shownOther(intensity); }

    // -------------------------------------------------------------------------
    // Helpers
    // -------------------------------------------------------------------------

    private static float lerp(float a, float b, float t) { return a + (b - a) * t; }
}
