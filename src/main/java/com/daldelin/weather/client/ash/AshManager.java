/*
 * Holds the on/off flag for ash rain and an intensity that eases toward a clamped target while on
 * and toward zero while off. The getters for particle speed, size, density and tint all derive
 * from the displayed intensity, so they fade together.
 */
package com.daldelin.weather.client.ash;

import com.daldelin.weather.client.scene.SceneControl;

/**
 * Ash Rain: dark ash particles with a dark tint overlay.
 * Intensity eases toward its target while enabled and back to zero when disabled.
 */
public class AshManager {
    private static boolean enabled = false;
    private static float intensity = 0f;
    private static float targetIntensity = 0.7f;
    private static final float LERP_SPEED = 0.015f;

    /**
     * Each tick covers 1.5% of the remaining gap; from 0 toward 0.7 the first tick gives 0.0105,
     * and half the gap closes in about 46 ticks.
     */
    public static void tick() {
        if (enabled) {
            intensity = lerp(intensity, targetIntensity, LERP_SPEED);
        } else {
            intensity = lerp(intensity, 0f, LERP_SPEED);
        }
    }

    public static float getFallSpeed() { return 1.0f + getIntensity() * 2f; }
    public static float getFlakeSize() { return 0.12f + getIntensity() * 0.18f; }
    public static float getWindStrength() { return 1.0f + getIntensity() * 0.5f; }
    public static float getDensity() { return 0.15f + getIntensity() * 0.35f; }
    public static float getRed() { return 0.15f; }
    public static float getGreen() { return 0.12f; }
    public static float getBlue() { return 0.10f; }
    public static float getTintR() { return 0.05f; }
    public static float getTintG() { return 0.02f; }
    public static float getTintB() { return 0.02f; }
    public static float getTintAlpha() { return getIntensity() * 0.25f; }

    /**
     * A switch from off to on makes AshRenderer rebuild its particle grid on the next frame.
     */
    public static void setEnabled(boolean v) {
        if (v && !enabled) AshRenderer.invalidateGrid();
        enabled = v;
    }
    public static void setIntensity(float v) {
        targetIntensity = Math.max(0f, Math.min(1f, v));
    }

    /**
     * Stays true during the fade-out until the shown intensity drops to 0.001; isActivelyEnabled
     * reports only the flag.
     */
    public static boolean isEnabled() { return enabled || getIntensity() > 0.001f; }
    public static boolean isActivelyEnabled() { return enabled; }
    public static float getIntensity() { return SceneControl.shown(SceneControl.Layer.ASH, intensity); }

    private static float lerp(float a, float b, float t) { return a + (b - a) * t; }
}
