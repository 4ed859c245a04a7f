/*
 * Holds hail state in static fields. tick() eases the current intensity toward the target, or
 * toward zero when disabled, and the getters turn that intensity into fall speed, pellet size and
 * density for HailRenderer.
 */
package com.daldelin.weather.client.hail;

import com.daldelin.weather.client.scene.SceneControl;

public class HailManager {
    private static boolean enabled = false;
    private static float intensity = 0;
    private static float targetIntensity = 0.7f;
    private static final float LERP_SPEED = 0.02f;

    public static void tick() {
        if (enabled) {
            // Each call closes 2% of the gap, so easing from 0 toward 0.7 gives 0.014 after the
            // first tick.
            intensity = lerp(intensity, targetIntensity, LERP_SPEED);
        } else {
            intensity = lerp(intensity, 0, LERP_SPEED);
        }
    }

    public static float getFallSpeed() {
        return 18.0f + intensity * 6.0f; // 18-24 blocks/s
    }

    public static float getHailSize() {
        return 0.3f + intensity * 0.18f; // 0.3-0.48 blocks
    }

    public static float getDensity() {
        return 0.15f + intensity * 0.25f; // 0.15-0.40
    }

    public static float getRed() { return 0.85f; }
    public static float getGreen() { return 0.90f; }
    public static float getBlue() { return 0.98f; }

    /**
     * Switching from off to on clears HailRenderer's cached grid so it is rebuilt on the next
     * frame.
     */
    public static void setEnabled(boolean v) { if (v && !enabled) { HailRenderer.invalidateGrid(); } enabled = v; }
    public static void setIntensity(float v) { targetIntensity = Math.max(0, Math.min(1, v)); }
    /**
     * Stays true after disabling until the fade-out drops intensity to 0.001 or below.
     */
    public static boolean isEnabled() { return enabled || intensity > 0.001f; }
    public static boolean isActivelyEnabled() { return enabled; }

    public static float getIntensity() { return SceneControl.shownOther(intensity); }

    private static float lerp(float a, float b, float t) { return a + (b - a) * t; }
}
