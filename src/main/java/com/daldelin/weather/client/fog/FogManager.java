package com.daldelin.weather.client.fog;

import com.daldelin.weather.client.WeatherManager;
import com.daldelin.weather.client.scene.SceneControl;

/**
 * Manages fog state: intensity, color, wind, and per-frame updates.
 * Instance generation and GPU rendering are handled by FogRenderer.
 */
public class FogManager {
    private static boolean enabled = false;
    private static float intensity = 0.0f;

    // Current interpolated state
    private static float red = 0.75f, green = 0.78f, blue = 0.82f;
    private static float height = 90.0f;

    // Target state (lerped toward)
    private static float targetIntensity = 0.5f;
    private static float targetRed = 0.75f, targetGreen = 0.78f, targetBlue = 0.82f;
    private static float targetHeight = 90.0f;

    private static float fogBaseY = 64.0f;
    private static boolean fogBaseYInitialized = false;

    private static final float HEIGHT_LERP_SPEED = 0.02f;

    // Slower lerp = more gradual transitions
    private static final float LERP_SPEED = 0.02f;

    // Spawn boundary radius, grows while fog is enabled and shrinks when disabled
    private static float spawnRadius = 0.0f;
    private static final float MAX_SPAWN_RADIUS = 80.0f;

    /**
     * Called once per tick. Each lerp closes 2% of the remaining gap: intensity 0 with target 0.5
     * becomes 0.01 after one call, and about half the gap remains after 35 calls.
     */
    public static void tick() {
        // While disabled, color and height keep their last values; only intensity and spawn radius
        // move.
        if (enabled) {
            // Always lerp toward target values for smooth transitions
            intensity = lerp(intensity, targetIntensity, LERP_SPEED);
            red = lerp(red, targetRed, LERP_SPEED);
            green = lerp(green, targetGreen, LERP_SPEED);
            blue = lerp(blue, targetBlue, LERP_SPEED);
            height = lerp(height, targetHeight, LERP_SPEED);

            // Grow spawn radius when fog starts
            spawnRadius = lerp(spawnRadius, MAX_SPAWN_RADIUS, 0.025f);
        } else {
            // Smoothly shrink intensity to zero when disabled
            intensity = lerp(intensity, 0.0f, LERP_SPEED);

            // Slightly faster spawn radius shrink
            spawnRadius = lerp(spawnRadius, 0.0f, 0.035f);
        }
    }

    public static void updateCameraY(double camY) {
        // The first call snaps to the camera height so the base does not ease in from the initial
        // 64.
        if (!fogBaseYInitialized) {
            fogBaseY = (float) camY;
            fogBaseYInitialized = true;
        } else {
            fogBaseY = lerp(fogBaseY, (float) camY, LERP_SPEED);
        }
    }

    public static void toggle() {
        if (!enabled) FogRenderer.invalidateGrid();
        enabled = !enabled;
    }

    public static void setEnabled(boolean value) {
        // Only an off-to-on change resets the radius to zero so the spawn boundary grows again;
        // toggle() leaves the radius as it was.
        if (value && !enabled) { spawnRadius = 0.0f; FogRenderer.invalidateGrid(); }
        enabled = value;
    }

    /** Whether fog should be rendered (either enabled or still fading out). */
    public static boolean isEnabled() {
        // A lerp toward zero only approaches it, so the 0.001 threshold is what ends the fade-out.
        return enabled || getIntensity() > 0.001f;
    }

    /** Whether the user has actively enabled fog (not just a fading-out visual). */
    public static boolean isActivelyEnabled() {
        return enabled;
    }

    public static void setTarget(float intensity, float r, float g, float b, float fogHeight) {
        // Only intensity is clamped to [0, 1]; color and height are stored as given, and height is
        // an absolute Y.
        targetIntensity = Math.max(0, Math.min(1.0f, intensity));
        targetRed = r;
        targetGreen = g;
        targetBlue = b;
        targetHeight = fogHeight;
    }

    public static void setWind(float angle, float speed) {
        WeatherManager.setWind(angle, speed);
    }

    public static float getIntensity() { return SceneControl.shown(SceneControl.Layer.MIST, intensity); }
    public static float getRed() { return red; }
    public static float getGreen() { return green; }
    public static float getBlue() { return blue; }
    public static float getHeight() { return height; }
    public static float getFogBaseY() { return fogBaseY; }
    public static float getSpawnRadius() { return spawnRadius; }
    public static float getFogCeiling() { return height; } // height is an absolute Y
    public static float getWindOffsetX() { return WeatherManager.getWindOffsetX(); }
    public static float getWindOffsetZ() { return WeatherManager.getWindOffsetZ(); }
    public static float getTime() { return WeatherManager.getTime(); }

    private static float lerp(float current, float target, float speed) {
        return current + (target - current) * speed;
    }
}
