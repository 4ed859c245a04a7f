package com.daldelin.weather.client.blizzard;

import com.daldelin.weather.client.WeatherManager;
import com.daldelin.weather.client.scene.SceneControl;
import com.daldelin.weather.client.util.FastMath;
import com.daldelin.weather.client.util.HeightmapCache;

import java.util.SplittableRandom;

import net.minecraft.class_310;

/**
 * Simulation state for the blizzard system:
 * intensity ramping, sinusoidal pulsing, gust spawning,
 * and outdoor-sky detection.
 */
public class BlizzardManager {

    private static final SplittableRandom RAND = new SplittableRandom();

    // ── Enable / target ────────────────────────────────────────────────────
    private static boolean enabled         = false;
    private static float   intensity       = 0.0f;
    private static float   targetIntensity = 0.8f;

    private static final float RAMP_UP   = 0.001f;
    private static final float RAMP_DOWN = 0.0007f;

    // ── Time / pulse ───────────────────────────────────────────────────────
    private static float time        = 0.0f;
    private static float gustIntensity = 0.0f;
    private static int   gustCooldown  = 100 + RAND.nextInt(200);

    // ── Derived live values ────────────────────────────────────────────────
    private static float pulse           = 1.0f;
    private static float effectiveIntensity = 0.0f;
    private static float gustMultiplier  = 1.0f;
    private static float fogEnd          = 80.0f;
    private static float skyBlend        = 0.0f;

    // ── Sky exposure ───────────────────────────────────────────────────────
    private static float skyExposure = 1.0f;

    // =========================================================================
    // TICK
    // =========================================================================

    public static void tick() {
        time += 0.05f;

        // Smooth ramp
        if (enabled) {
            // The ramp is 0.02 of the gap per tick. If the target is lowered while enabled, the
            // min() drops intensity to it at once instead of easing down.
            intensity += (targetIntensity - intensity) * RAMP_UP * 20;
            intensity  = Math.min(intensity, targetIntensity);
        } else {
            // The decay is 1.4% per tick. From 0.8 it takes about 474 ticks to reach the 0.001
            // snap to zero.
            intensity -= intensity * RAMP_DOWN * 20;
            if (intensity < 0.001f) intensity = 0.0f;
        }

        // Derived values return to idle so the getters report no blizzard. Time and skyExposure
        // keep their values.
        if (intensity <= 0.0f) {
            gustIntensity = 0f;
            effectiveIntensity = 0f;
            gustMultiplier = 1f;
            fogEnd = 80f;
            skyBlend = 0f;
            pulse = 1f;
            return;
        }

        // Sinusoidal pulse
        pulse = 0.7f + FastMath.sin(time * 0.3f) * 0.3f;
        effectiveIntensity = intensity * pulse;

        // Gust decay + spawn
        if (gustIntensity > 0.01f) {
            // A gust of 1.0 takes about 55 ticks to decay below 0.01.
            gustIntensity *= 0.92f;
        } else {
            gustIntensity = 0f;
        }
        // A new gust of 0.8–1.0 arrives every 100–299 ticks. The cooldown only counts while
        // intensity is above zero.
        if (--gustCooldown <= 0) {
            gustIntensity  = 0.8f + RAND.nextFloat() * 0.2f;
            gustCooldown   = 100 + RAND.nextInt(200);
        }
        // The multiplier ranges from 1.0 to 1.5.
        gustMultiplier = 1f + gustIntensity * 0.5f;

        // Fog: pulls in tighter with intensity and during gusts
        float baseFogEnd   = lerp(200f, 90f, intensity);
        float targetFogEnd = baseFogEnd * (1f - gustIntensity * 0.15f);
        targetFogEnd = Math.max(targetFogEnd, 80f);
        fogEnd += (targetFogEnd - fogEnd) * 0.03f;

        // skyBlend is 0 up to intensity 0.5 and reaches 0.4 at 1.0.
        skyBlend = Math.max(0f, (intensity - 0.5f) * 2f) * 0.4f;

        // Sky exposure: compare player height to the heightmap top to detect outdoor vs indoor
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 != null && mc.field_1687 != null) {
            int px   = (int) Math.floor(mc.field_1724.method_23317());
            int pz   = (int) Math.floor(mc.field_1724.method_23321());
            int topY = HeightmapCache.getTopY(px, pz);
            // Standing within one block below the top is still counted as outdoors.
            float target = mc.field_1724.method_23318() >= topY - 1 ? 1f : 0f;
            skyExposure += (target - skyExposure) * 0.05f;
        }

        // Drive wind speed from blizzard intensity
        float windSpeed = Math.max(0.6f, intensity * 1.2f);
        WeatherManager.setWind(WeatherManager.getWindAngle(), windSpeed);
    }

    // =========================================================================
    // ACCESSORS
    // =========================================================================

    /** Particle count multiplier, ramping in from 0.1 and scaled by gusts. */
    public static float getParticleIntensity() {
        if (getIntensity() < 0.1f) return 0f;
        // The result is 0 below 0.1 and reaches 1 at intensity 1. Gusts can push it to 1.5; for
        // example, intensity 0.55 with no gust gives 0.5.
        return Math.min(1f, (getIntensity() - 0.1f) / 0.9f) * gustMultiplier;
    }

    /** Fog blend factor (ramps in from 0.05 to 0.5). */
    public static float getFogIntensity() {
        if (getIntensity() < 0.05f) return 0f;
        // The fog is fully on from intensity 0.5. For example, 0.275 gives 0.5.
        return Math.min(1f, (getIntensity() - 0.05f) / 0.45f);
    }

    /** Veil intensity (starts at 0.5), scaled by pulse and gusts. */
    public static float getVeilIntensity() {
        if (getIntensity() < 0.5f) return 0f;
        // Pulse and gusts can push the result from 0.4 up to 1.5 of the ramp value.
        return Math.min(1f, (getIntensity() - 0.5f) / 0.5f) * pulse * gustMultiplier;
    }

    /** Lightmap factor (ramps in from 0.7 to 1.0). */
    public static float getLightmapIntensity() {
        if (intensity < 0.7f) return 0f;
        // This is 0 below 0.7. For example, 0.85 gives 0.5.
        return Math.min(1f, (intensity - 0.7f) / 0.3f);
    }

    public static float getIntensity()         { return SceneControl.shown(SceneControl.Layer.BLIZZARD, intensity); }
    public static float getEffectiveIntensity() { return effectiveIntensity; }
    public static float getGustIntensity()     { return gustIntensity; }
    public static float getGustMultiplier()    { return gustMultiplier; }
    public static float getPulse()             { return pulse; }
    public static float getFogEnd()            { return fogEnd; }
    public static float getSkyBlend()          { return skyBlend; }

    /** Pulsed intensity plus current gust strength. */
    public static float getEffectiveSpeed() {
        // The result can reach about 2.0 at peak pulse during a full gust.
        return effectiveIntensity + gustIntensity;
    }

    public static float getTime() { return time; }

    /** 1.0 when player is fully outdoors (sky above), 0.0 when fully indoors. */
    public static float getSkyExposure() { return skyExposure; }

    /** Fog color R. */
    public static float getFogR() { return lerp(0.75f, 0.85f, intensity); }
    /** Fog color G. */
    public static float getFogG() { return lerp(0.78f, 0.87f, intensity); }
    /** Fog color B — always highest (blue-white snow tint). */
    public static float getFogB() { return lerp(0.82f, 0.92f, intensity); }

    // =========================================================================
    // ENABLE / INTENSITY CONTROL
    // =========================================================================

    public static void setEnabled(boolean v)       { enabled = v; }
    public static void setIntensity(float v)       { targetIntensity = Math.max(0f, Math.min(1f, v)); }
    public static boolean isEnabled()              { return enabled || getIntensity() > 0.001f; }
    public static boolean isActivelyEnabled()      { return enabled; }

    /** Sets intensity at once, no ramp, to what the scene layer shows, with its derived values. */
    public static void snapToShown() {
        intensity = SceneControl.shown(SceneControl.Layer.BLIZZARD, intensity);
        if (intensity <= 0f) { gustIntensity = 0f; gustMultiplier = 1f; pulse = 1f; }
        effectiveIntensity = intensity * pulse;
        fogEnd = intensity <= 0f ? 80f : Math.max(lerp(200f, 90f, intensity) * (1f - gustIntensity * 0.15f), 80f);
        skyBlend = Math.max(0f, (intensity - 0.5f) * 2f) * 0.4f;
    }

    // =========================================================================
    // HELPERS
    // =========================================================================

    private static float lerp(float a, float b, float t) { return a + (b - a) * t; }
}
