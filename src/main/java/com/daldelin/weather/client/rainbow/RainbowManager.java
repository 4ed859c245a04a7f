/*
 * Keeps one global rainbow intensity that tick() eases toward the clamped target while enabled and
 * toward zero otherwise. Renderers read it through getIntensity(), and isEnabled() stays true
 * during the fade-out.
 */
package com.daldelin.weather.client.rainbow;

import com.daldelin.weather.client.scene.SceneControl;

/**
 * Lerps rainbow intensity smoothly.
 * Day visibility is controlled by sunDirXZ in RainbowRenderer.
 */
public class RainbowManager {

    private static boolean enabled         = false;
    private static float   intensity       = 0.0f;
    private static float   targetIntensity = 0.7f;

    private static final float LERP_SPEED = 0.03f;

    public static void tick() {
        if (enabled) {
            // Each tick covers 3% of the remaining gap, so starting from 0 toward 0.7 the first
            // tick gives 0.021; the approach slows as it nears the target.
            intensity = lerp(intensity, targetIntensity, LERP_SPEED);
        } else {
            intensity = lerp(intensity, 0.0f, LERP_SPEED);
        }
    }

    public static void setEnabled(boolean v)      { enabled = v; }
    public static void setIntensity(float v)      { targetIntensity = Math.max(0f, Math.min(1f, v)); }

    /**
     * Stays true until a fade-out drops below 0.001, so callers keep drawing the tail.
     */
    public static boolean isEnabled()       { return enabled || intensity > 0.001f; }
    public static boolean isActivelyEnabled(){ return enabled; }
    public static float getIntensity()      { return SceneControl.shownOther(intensity); }

    private static float lerp(float a, float b, float t) { return a + (b - a) * t; }
}
