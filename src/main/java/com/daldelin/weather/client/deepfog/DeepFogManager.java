/*
 * Keeps the deep fog state: eased intensity and color values that tick() moves toward targets set
 * through setTarget, setHeightFalloff and setDensityMultiplier. It also keeps a per-tick zone list
 * built from MarkerManager's deep fog markers plus, while enabled, one global zone centered on
 * mc.field_1724. tick() must run every client tick, and its order matters: values are eased first,
 * then rebuildZones fills zoneBuf and the outside lists, updateInsideState reads zoneBuf, and
 * updateAdaptiveColor mixes the eased color. Renderers and fog hooks then read the getters, such
 * as getOutsideZones for the screen pass and getFogStart/getFogEnd for distance fog. All state is
 * static and shared.
 */
package com.daldelin.weather.client.deepfog;

import com.daldelin.weather.client.scene.SceneControl;
import com.mojang.blaze3d.systems.RenderSystem;
import com.daldelin.weather.client.compat.IrisCompat;
import com.daldelin.weather.client.marker.MarkerManager;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_310;

public final class DeepFogManager {

    /**
     * Immutable snapshot of one fog zone: x/z is the center and radius is in world blocks, and y
     * is always globalBaseY when built by rebuildZones.
     */
    public static final class DeepFogZone {
        public final float x, y, z, radius, intensity, heightFalloff, densityMul;

        public DeepFogZone(float x, float y, float z, float radius,
                           float intensity, float heightFalloff, float densityMul) {
            this.x = x; this.y = y; this.z = z; this.radius = radius;
            this.intensity = intensity;
            this.heightFalloff = heightFalloff;
            this.densityMul = densityMul;
        }
    }

    /**
     * These hold the current eased values; the target fields below are what tick() moves them
     * toward.
     */
    private static boolean enabled = false;
    private static float intensity = 0f;
    private static float red = 0.82f, green = 0.84f, blue = 0.87f;
    private static float heightFalloff = 0.02f;
    private static float densityMul = 1.0f;

    private static float targetIntensity = 0.7f;
    private static float targetRed = 0.82f, targetGreen = 0.84f, targetBlue = 0.87f;
    private static float targetHeightFalloff = 0.02f;
    private static float targetDensityMul = 1.0f;

    /**
     * Each tick closes 1.5% of the remaining gap, so values approach their target exponentially
     * and never quite reach it; easing intensity from 0 toward 0.7 gives 0.0105 after the first
     * tick.
     */
    private static final float LERP_SPEED = 0.015f;

    /**
     * globalRadius and globalBaseY take effect as soon as setTarget is called, with no easing.
     */
    private static float globalRadius = 80f;
    private static float globalBaseY = 64f;

    /**
     * When disabled, only intensity fades to zero; color, falloff and density keep their last
     * values, so a later re-enable starts from them.
     */
    public static void tick() {
        if (enabled) {
            intensity        = lerp(intensity,        targetIntensity,    LERP_SPEED);
            red              = lerp(red,              targetRed,          LERP_SPEED);
            green            = lerp(green,            targetGreen,        LERP_SPEED);
            blue             = lerp(blue,             targetBlue,         LERP_SPEED);
            heightFalloff    = lerp(heightFalloff,    targetHeightFalloff, LERP_SPEED);
            densityMul       = lerp(densityMul,       targetDensityMul,   LERP_SPEED);
        } else {
            intensity = lerp(intensity, 0f, LERP_SPEED);
        }
        // Order matters: rebuildZones uses this tick's eased values, and updateInsideState needs
        // the freshly rebuilt zoneBuf.
        rebuildZones();
        updateInsideState();
        updateHeldLight();
        updateAdaptiveColor();
    }

    /**
     * Reused every tick and handed out directly by the getters, so callers see them change after
     * each tick() and must not hold them across ticks. outsideBuf and outsideFadeBuf are parallel:
     * index i of one matches index i of the other.
     */
    private static final List<DeepFogZone> zoneBuf    = new ArrayList<>(8);
    private static final List<DeepFogZone> outsideBuf  = new ArrayList<>(8);
    private static final List<Float>       outsideFadeBuf = new ArrayList<>(8);

    /**
     * Fraction of the radius where the boundary band begins; inside 75% of the radius the fade is
     * 0.
     */
    private static final float ENTRY_BAND_INNER = 0.75f;

    /**
     * Returns 0 inside the inner band and 1 at or beyond the radius, with a smooth curve in
     * between. With radius 80 the band runs from 60 to 80, and distXZ 70 gives t 0.5 and a fade of
     * 0.5.
     */
    private static float boundaryFade(float distXZ, float radius) {
        float inner = radius * ENTRY_BAND_INNER;
        return smoothstep(inner, radius, distXZ);
    }

    private static void rebuildZones() {
        zoneBuf.clear();

        for (MarkerManager.MarkerInfo m : MarkerManager.getDeepFogMarkers()) {
            // Marker zones take y from globalBaseY and use the current shared heightFalloff and
            // densityMul, not per-marker values.
            zoneBuf.add(new DeepFogZone(m.x, globalBaseY, m.z, m.radius, m.intensity, heightFalloff, densityMul));
        }

        // The global zone follows mc.field_1724 and uses the shown intensity from getIntensity, so
        // it is not added once that drops to 0.005 or below.
        if (enabled && getIntensity() > 0.005f) {
            class_310 mc = class_310.method_1551();
            if (mc.field_1724 != null) {
                zoneBuf.add(new DeepFogZone(
                        (float) mc.field_1724.method_23317(), globalBaseY, (float) mc.field_1724.method_23321(),
                        globalRadius, getIntensity(), heightFalloff, densityMul));
            }
        }

        outsideBuf.clear();
        outsideFadeBuf.clear();
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 != null) {
            float px = (float) mc.field_1724.method_23317();
            float pz = (float) mc.field_1724.method_23321();
            // A zone enters the outside list whenever mc.field_1724 is past its inner band,
            // including far-away zones with fade 1. The global zone is centered on mc.field_1724,
            // so its distance is 0 and it never enters.
            for (DeepFogZone z : zoneBuf) {
                float dx = px - z.x, dz = pz - z.z;
                float distXZ = (float) Math.sqrt(dx * dx + dz * dz);
                float fade   = boundaryFade(distXZ, z.radius);
                if (fade > 0.001f) {
                    outsideBuf.add(z);
                    outsideFadeBuf.add(fade);
                }
            }
        }
    }

    public static void setEnabled(boolean value) {
        enabled = value;
    }

    /**
     * Only intensity is clamped to 0..1; color components are stored unclamped, and height and
     * radius skip easing.
     */
    public static void setTarget(float intensity, float r, float g, float b,
                                 float height, float radius) {
        targetIntensity = Math.max(0f, Math.min(1f, intensity));
        targetRed       = r;
        targetGreen     = g;
        targetBlue      = b;
        globalBaseY     = height;
        globalRadius    = radius;
    }

    public static void setHeightFalloff(float falloff) {
        targetHeightFalloff = Math.max(0f, Math.min(0.5f, falloff));
    }

    public static void setDensityMultiplier(float mul) {
        targetDensityMul = Math.max(0.1f, Math.min(5f, mul));
    }

    /**
     * Unlike isActivelyEnabled, this stays true while intensity is still fading out after
     * setEnabled(false), and while any deep fog marker exists.
     */
    public static boolean isEnabled() {
        return enabled || intensity > 0.005f || hasMarkerZones();
    }

    public static boolean isActivelyEnabled() {
        return enabled;
    }

    private static boolean hasMarkerZones() {
        return MarkerManager.hasDeepFogMarkers();
    }

    /**
     * Clears runtime state but leaves the targets, eased color, falloff and density untouched, so
     * the next enable eases from the old color.
     */
    public static void reset() {
        enabled           = false;
        intensity         = 0f;
        insideIntensity   = 0f;
        cameraInsideZone  = false;
        holdingLight      = false;
        zoneBuf.clear();
        outsideBuf.clear();
        outsideFadeBuf.clear();
        adaptR = 0.82f; adaptG = 0.84f; adaptB = 0.87f;
    }


    private static float   insideIntensity    = 0f;
    private static float   insideFogR         = 0.82f;
    private static float   insideFogG         = 0.84f;
    private static float   insideFogB         = 0.87f;

    private static boolean cameraInsideZone   = false;

    /**
     * Finds the strongest zone weight at mc.field_1724's horizontal position, ignoring height, and
     * eases insideIntensity toward it at 10% per tick. With no mc.field_1724 it decays at 3% per
     * tick instead.
     */
    private static void updateInsideState() {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) {
            cameraInsideZone = false;
            insideIntensity  = lerp(insideIntensity, 0f, 0.03f);
            return;
        }

        float px = (float) mc.field_1724.method_23317();
        float py = (float) mc.field_1724.method_23318();
        float pz = (float) mc.field_1724.method_23321();

        float bestInside = 0f;

        for (DeepFogZone z : zoneBuf) {
            float dx = px - z.x, dz = pz - z.z;
            float distXZ = (float) Math.sqrt(dx * dx + dz * dz);
            if (distXZ >= z.radius) continue;

            // The weight is the inverse of the boundary fade: 1 deep inside, falling to 0 at the
            // edge. A zone with intensity 0.7 at distance 70 of radius 80 contributes 0.7 × 0.5 =
            // 0.35.
            float insideWeight = 1f - boundaryFade(distXZ, z.radius);

            bestInside = Math.max(bestInside, z.intensity * insideWeight);
        }
        cameraInsideZone = bestInside > 0.01f;

        insideIntensity = lerp(insideIntensity, bestInside, 0.1f);

        insideFogR = red;
        insideFogG = green;
        insideFogB = blue;
    }

    /**
     * Based on the eased insideIntensity, so it stays true for a short time after leaving a zone.
     */
    public static boolean isCameraInsideZone() { return insideIntensity > 0.005f; }
    public static float   getInsideFogIntensity() { return insideIntensity; }

    public static float getInsideFogR() { return insideFogR; }
    public static float getInsideFogG() { return insideFogG; }
    public static float getInsideFogB() { return insideFogB; }

    /**
     * Shrinks the fog end by the square root of insideIntensity, down to 35% of viewDistance at
     * full strength. For viewDistance 256 and insideIntensity 0.25, curve is 0.5 and fogEnd is 256
     * × (1 − 0.5 × 0.65) = 172.8; holding a light item pushes it out 10 more blocks.
     */
    public static float getFogEnd(float viewDistance) {
        float minRatio = 0.35f;
        float curve    = (float) Math.pow(insideIntensity, 0.5);
        float fogEnd   = viewDistance * (1f - curve * (1f - minRatio));

        if (isHoldingLight()) {
            fogEnd += 10f;
        }
        return fogEnd;
    }

    /**
     * The start is a fraction of getFogEnd, so it already includes the +10 from a held light
     * before the extra +5. With fogEnd 172.8 and no shaders, the start is about 20.7; the result
     * never drops below 2.
     */
    public static float getFogStart(float viewDistance) {
        boolean shaders;
        // Any Throwable from the Iris check, such as a missing class, counts as shaders off.
        try {
            shaders = IrisCompat.areShadersActive();
        } catch (Throwable t) {
            shaders = false;
        }
        float ratio = shaders ? 0.25f : 0.12f;
        float start = getFogEnd(viewDistance) * ratio;

        if (isHoldingLight()) {
            start += 5f;
        }
        return Math.max(start, 2f);
    }

    private static boolean holdingLight = false;

    private static final float NIGHT_R = 0.12f;
    private static final float NIGHT_G = 0.13f;
    private static final float NIGHT_B = 0.18f;

    /**
     * Checks the stacks in both hands each tick; either one matching is enough.
     */
    private static void updateHeldLight() {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) { holdingLight = false; return; }

        holdingLight = isLightItem(mc.field_1724.method_6047())
                    || isLightItem(mc.field_1724.method_6079());
    }

    /**
     * Matches by identity against ten listed item constants; a null or empty stack never counts.
     */
    private static boolean isLightItem(class_1799 stack) {
        if (stack == null || stack.method_7960()) return false;
        class_1792 item = stack.method_7909();
        return item == class_1802.field_8810
            || item == class_1802.field_22001
            || item == class_1802.field_16539
            || item == class_1802.field_22016
            || item == class_1802.field_8801
            || item == class_1802.field_22017
            || item == class_1802.field_8305
            || item == class_1802.field_8693
            || item == class_1802.field_17346
            || item == class_1802.field_23842;
    }

    public static boolean isHoldingLight() { return holdingLight; }


    /**
     * These return the live reused buffers, not copies.
     */
    public static List<DeepFogZone> getZones()       { return zoneBuf; }
    public static List<DeepFogZone> getOutsideZones()  { return outsideBuf; }
    public static List<Float>       getOutsideFades()  { return outsideFadeBuf; }

    public static float getRed()       { return red; }
    public static float getGreen()     { return green; }
    public static float getBlue()      { return blue; }
    /**
     * Unlike getRed and the other raw getters, this passes intensity through
     * SceneControl.shownOther, so the result may differ from the stored value.
     */
    public static float getIntensity() { return SceneControl.shownOther(intensity); }


    private static float adaptR = 0.82f, adaptG = 0.84f, adaptB = 0.87f;

    /**
     * Darkens the eased fog color toward the night color by sky angle, mixes in 20% of
     * RenderSystem's current shader fog color, and eases adaptR/G/B toward that at 3% per tick.
     * When mc.field_1687 is null it skips the update and keeps the last color.
     */
    private static void updateAdaptiveColor() {
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null) return;

        float skyAngle  = mc.field_1687.method_30274(0f);
        // Angle 0 gives cos 1 and full brightness; angle 0.5 gives cos −1, which the clamp below
        // raises to 0.05, leaving the color 95% night.
        float skyBright = 0.5f + 0.5f * (float) Math.cos(skyAngle * Math.PI * 2.0);

        skyBright = Math.max(0.05f, Math.min(1.0f, skyBright));

        float baseR = NIGHT_R + (red   - NIGHT_R) * skyBright;
        float baseG = NIGHT_G + (green - NIGHT_G) * skyBright;
        float baseB = NIGHT_B + (blue  - NIGHT_B) * skyBright;

        float[] vanillaFog = RenderSystem.getShaderFogColor();
        float vanillaBlend = 0.20f;
        float targetR = baseR * (1f - vanillaBlend) + vanillaFog[0] * vanillaBlend;
        float targetG = baseG * (1f - vanillaBlend) + vanillaFog[1] * vanillaBlend;
        float targetB = baseB * (1f - vanillaBlend) + vanillaFog[2] * vanillaBlend;

        float adaptSpeed = 0.03f;
        adaptR = lerp(adaptR, targetR, adaptSpeed);
        adaptG = lerp(adaptG, targetG, adaptSpeed);
        adaptB = lerp(adaptB, targetB, adaptSpeed);
    }

    public static float getAdaptiveR() { return adaptR; }
    public static float getAdaptiveG() { return adaptG; }
    public static float getAdaptiveB() { return adaptB; }

    private static float lerp(float current, float target, float speed) {
        return current + (target - current) * speed;
    }

    /**
     * Hermite smoothstep clamped to 0..1; equal edges become a hard step so there is no division
     * by zero.
     */
    private static float smoothstep(float edge0, float edge1, float x) {
        if (edge0 == edge1) return x < edge0 ? 0f : 1f;
        float t = (x - edge0) / (edge1 - edge0);
        t = Math.max(0f, Math.min(1f, t));
        return t * t * (3f - 2f * t);
    }
}
