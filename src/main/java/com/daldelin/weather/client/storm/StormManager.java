/*
 * Holds a storm on/off flag and an intensity that eases toward 1 while enabled and toward 0
 * otherwise, one step per tick call. Callers read the eased value through SceneControl.shownOther,
 * along with a fixed tint whose alpha scales with it.
 */
package com.daldelin.weather.client.storm;

import com.daldelin.weather.client.scene.SceneControl;

public class StormManager {

    private static boolean enabled = false;
    private static float   intensity = 0f;

    /**
     * Each tick closes 1.5% of the remaining gap. From 0, intensity reaches about 0.14 after 10
     * ticks; from 1, it takes about 457 ticks to fall below the 0.001 fade-out threshold.
     */
    private static final float LERP_SPEED = 0.015f;

    public static void tick() {
        if (enabled) {
            intensity = lerp(intensity, 1.0f, LERP_SPEED);
        } else {
            intensity = lerp(intensity, 0.0f, LERP_SPEED);
        }
    }

    public static void setEnabled(boolean v) { enabled = v; }

    /** True if enabled OR still fading out. */
    public static boolean isEnabled() { return enabled || intensity > 0.001f; }

    /** True only if storm is actively being triggered (not in fade-out). */
    public static boolean isActivelyEnabled() { return enabled; }

    public static float getIntensity() { return SceneControl.shownOther(intensity); }
    // Storm tint: dark blue-grey
    public static float getTintR()     { return 0.03f; }
    public static float getTintG()     { return 0.03f; }
    public static float getTintB()     { return 0.08f; }
    /**
     * Alpha peaks at 0.30 at full intensity.
     */
    public static float getTintAlpha() { return getIntensity() * 0.30f; }

    private static float lerp(float a, float b, float t) { return a + (b - a) * t; }
}
