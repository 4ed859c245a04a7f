/*
 * Spawns and draws a few long-lived vertical light shafts near the player, spawning only while the
 * sun is low and no rain, storm, blizzard, fog or hail is active. tick() ages, culls and now and
 * then spawns shafts stored as fixed-size records in one flat float array, using
 * isVisibleFromCamera() raycasts to reject or fade shafts the camera cannot see. render()
 * interpolates each record into a packed per-instance buffer and draws all of them in one
 * instanced additive call with a lazily loaded shader. Both share static state, and destroy()
 * releases the GL objects and resets that state.
 */
package com.daldelin.weather.client.sky;

import com.mojang.blaze3d.systems.RenderSystem;
import com.daldelin.weather.client.WeatherManager;
import com.daldelin.weather.client.blizzard.BlizzardManager;
import com.daldelin.weather.client.fog.FogManager;
import com.daldelin.weather.client.hail.HailManager;
import com.daldelin.weather.client.rain.RainManager;
import com.daldelin.weather.client.render.InstancedParticleRenderer;
import com.daldelin.weather.client.render.ShaderProgram;
import com.daldelin.weather.client.render.WeatherRenderPipeline;
import com.daldelin.weather.client.storm.StormManager;
import com.daldelin.weather.client.util.HeightmapCache;

import java.util.SplittableRandom;

import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.minecraft.class_1937;
import net.minecraft.class_1944;
import net.minecraft.class_2338;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3959;

public final class LightShaftRenderer {
    private LightShaftRenderer() {}

    /**
     * At most 6 shafts exist; each takes PF floats in shafts and IF floats in gpuBuf, so both
     * arrays are sized for the full cap and never grow.
     */
    private static final int MAX = 6;
    private static final int PF = 10;
    /**
     * Per-instance GPU layout: position xyz, normalised age, height and width, matching initGL(3,
     * 1, 1, 1) and the in_pos, in_ageNorm, in_height and in_width attributes.
     */
    private static final int IF = 6;
    private static final float[] shafts = new float[MAX * PF];
    private static final float[] gpuBuf = new float[MAX * IF];
    /**
     * Live records fill slots 0..count-1 with no gaps, kept that way by compact().
     */
    private static int count = 0;
    /**
     * Offsets inside one record; record i starts at i * PF, so the Y position of shaft 2 is
     * shafts[2 * 10 + 1] = shafts[21].
     */
    private static final int PX = 0, PY = 1, PZ = 2, AGE = 3, MAX_AGE = 4;
    private static final int HEIGHT = 5, WIDTH = 6, PREV_X = 7, PREV_Y = 8, PREV_Z = 9;

    private static InstancedParticleRenderer renderer;
    private static ShaderProgram shader;

    /**
     * Ticks before the next spawn pass; it counts down only on ticks that get past the sun and
     * weather checks.
     */
    private static int spawnCooldown = 20;
    private static final SplittableRandom RAND =
        new SplittableRandom();
    /**
     * Reused block position for the light lookup, so spawn attempts allocate no position objects.
     */
    private static final class_2338.class_2339 MUTABLE_POS =
        new class_2338.class_2339();

    public static void tick() {
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null || mc.field_1724 == null) return;

        double camX = mc.field_1724.method_23317();
        double camY = mc.field_1724.method_23320();
        double camZ = mc.field_1724.method_23321();

        // Age existing shafts, despawn expired or too far from camera
        for (int i = count - 1; i >= 0; i--) {
            int b = i * PF;
            shafts[b + AGE] += 1.0f;
            if (shafts[b + AGE] >= shafts[b + MAX_AGE]) {
                compact(i);
                continue;
            }

            // Despawn if too far horizontally from camera
            double dx = shafts[b + PX] - camX;
            double dz = shafts[b + PZ] - camZ;
            // Squared horizontal distance is compared to 40², so a shaft 30 blocks east and 30
            // north (1800 > 1600) is removed.
            if (dx * dx + dz * dz > 40.0 * 40.0) {
                compact(i);
                continue;
            }

            // Fade out if shaft is no longer visible (e.g. blocks became opaque)
            if (shafts[b + AGE] % 10.0f == 0.0f && shafts[b + AGE] > 0.0f) {
                boolean visible = isVisibleFromCamera(
                    mc.field_1687, camX, camY, camZ,
                    (int) Math.floor(shafts[b + PX]), (int) shafts[b + PY], (int) Math.floor(shafts[b + PZ]));
                if (!visible) {
                    float remaining = shafts[b + MAX_AGE] - shafts[b + AGE];
                    if (remaining > 20.0f) {
                        shafts[b + MAX_AGE] = shafts[b + AGE] + 20.0f;
                    }
                }
            }
        }

        // Only spawn during specific sun angles and good weather
        float sunAngle = mc.field_1687.method_30274(1.0f);
        // Spawning needs this cosine between 0.1 and 0.6, a sun low over the horizon.
        float sunHeight = (float) Math.cos(sunAngle * Math.PI * 2.0);
        if (sunHeight < 0.1f) return; // too dark
        if (sunHeight > 0.6f) return; // sun too high

        // Only spawn when clear weather — no rain, storm, blizzard, fog or hail
        boolean badWeather = RainManager.isActivelyEnabled()
            || StormManager.isActivelyEnabled()
            || BlizzardManager.isEnabled()
            || FogManager.isEnabled()
            || HailManager.isActivelyEnabled();
        if (badWeather) return;

        // Respect spawn cooldown and cap total shafts
        if (--spawnCooldown > 0 || count >= MAX) return;
        spawnCooldown = 40 + RAND.nextInt(60);

        // Try a few random sky-lit columns near the camera
        for (int attempt = 0; attempt < 3; attempt++) {
            float angle = RAND.nextFloat() * 6.283f;
            float dist = 8.0f + RAND.nextFloat() * 25.0f;
            int sx = (int) (camX + Math.cos(angle) * dist);
            int sz = (int) (camZ + Math.sin(angle) * dist);
            int topY = HeightmapCache.getTopY(sx, sz);
            int skyLight = mc.field_1687.method_8314(class_1944.field_9284,
                MUTABLE_POS.method_10103(sx, topY, sz));
            // The light value from method_8314 with field_9284 at the column top must be at least
            // 12, and the top must lie between 10 below and 15 above the camera height.
            if (skyLight >= 12) {
                float dy = topY - (float) camY;
                if (dy > 15.0f || dy < -10.0f) continue;

                // Visibility check: only spawn shafts that are actually visible
                if (!isVisibleFromCamera(mc.field_1687, camX, camY, camZ, sx, topY, sz)) continue;

                int b = count * PF;
                shafts[b + PX] = sx + 0.5f;
                shafts[b + PY] = topY;
                shafts[b + PZ] = sz + 0.5f;
                shafts[b + PREV_X] = shafts[b + PX];
                shafts[b + PREV_Y] = shafts[b + PY];
                shafts[b + PREV_Z] = shafts[b + PZ];
                shafts[b + AGE] = 0;
                // Lifetime is 400..799 ticks, height 60..100 and width 5..11, upper bounds
                // exclusive; PREV equals the current position, so render() interpolates to the
                // spawn point.
                shafts[b + MAX_AGE] = 400 + RAND.nextInt(400);
                shafts[b + HEIGHT] = 60.0f + RAND.nextFloat() * 40.0f;
                shafts[b + WIDTH] = 5.0f + RAND.nextFloat() * 6.0f;
                count++;
                return;
            }
        }
    }

    // Cache the RaycastContext — only rebuild when camera or block position changes
    private static double rcStartX, rcStartY, rcStartZ, rcEndX, rcEndY, rcEndZ;
    private static class_243 RC_START = new class_243(0, 0, 0);
    private static class_243 RC_END = new class_243(0, 0, 0);
    private static class_3959 RC_CTX = null;

    /**
     * Casts from the camera, snapped down to a half-block grid, to a point 5 above the column's
     * centre, and returns true only when the hit type is class_239.class_240.field_1333. The
     * context is rebuilt whenever the snapped start or the end differs from the last call, so
     * checks against different shafts in one tick each rebuild it.
     */
    private static boolean isVisibleFromCamera(class_1937 world,
        double camX, double camY, double camZ, int sx, int sy, int sz) {
        // Target a point above the block's center (y + 5)
        double endX = sx + 0.5, endY = sy + 5.0, endZ = sz + 0.5;
        // Snap the camera to a half-block grid so the cached context can be reused
        double snapCamX = Math.floor(camX * 2) * 0.5;
        // Example: camX 10.7 gives floor(21.4) = 21, then 10.5; any camX from 10.5 up to but not
        // including 11.0 maps to the same start.
        double snapCamY = Math.floor(camY * 2) * 0.5;
        double snapCamZ = Math.floor(camZ * 2) * 0.5;

        if (RC_CTX == null || snapCamX != rcStartX || snapCamY != rcStartY || snapCamZ != rcStartZ
            || endX != rcEndX || endY != rcEndY || endZ != rcEndZ) {
            rcStartX = snapCamX; rcStartY = snapCamY; rcStartZ = snapCamZ;
            rcEndX = endX; rcEndY = endY; rcEndZ = endZ;
            RC_START = new class_243(snapCamX, snapCamY, snapCamZ);
            RC_END = new class_243(endX, endY, endZ);
            RC_CTX = new class_3959(RC_START, RC_END,
                class_3959.class_3960.field_17559,
                class_3959.class_242.field_1348,
                class_310.method_1551().field_1724);
        }

        class_239 hit = world.method_17742(RC_CTX);
        return hit.method_17783() == class_239.class_240.field_1333;
    }

    /**
     * Swap-remove: the last record is copied over slot i and count drops, so order is not kept;
     * removing the last slot only shrinks count.
     */
    private static void compact(int i) {
        if (i < count - 1) {
            System.arraycopy(shafts, (count - 1) * PF, shafts, i * PF, PF);
        }
        count--;
    }

    /**
     * Draws every live shaft in one instanced call; shader and instance renderer are created on
     * first use, and a failed shader load skips the frame and retries on the next.
     */
    public static void render(WorldRenderContext context) {
        if (count == 0) return;
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null) return;

        if (shader == null) {
            shader = ShaderProgram.load(
                "assets/votiveweather/shaders/light_shaft.vsh",
                "assets/votiveweather/shaders/light_shaft.fsh",
                "in_vertex", "in_pos", "in_ageNorm", "in_height", "in_width");
            if (shader == null) return;
        }

        if (renderer == null) {
            renderer = new InstancedParticleRenderer(MAX);
            renderer.initGL(3, 1, 1, 1);
        }

        // Build GPU instance data with interpolation
        int gpuCount = 0;
        // Fraction of the current tick, used to blend from the PREV position toward the current
        // one.
        float t = context.tickCounter().method_60637(true);
        for (int i = 0; i < count; i++) {
            int b = i * PF;
            int o = gpuCount * IF;
            gpuBuf[o]     = shafts[b + PREV_X] + (shafts[b + PX] - shafts[b + PREV_X]) * t;
            gpuBuf[o + 1] = shafts[b + PREV_Y] + (shafts[b + PY] - shafts[b + PREV_Y]) * t;
            gpuBuf[o + 2] = shafts[b + PREV_Z] + (shafts[b + PZ] - shafts[b + PREV_Z]) * t;
            // Normalised age runs from 0 to just under 1, since tick() removes a shaft once AGE
            // reaches MAX_AGE.
            gpuBuf[o + 3] = shafts[b + AGE] / shafts[b + MAX_AGE];
            gpuBuf[o + 4] = shafts[b + HEIGHT];
            gpuBuf[o + 5] = shafts[b + WIDTH];
            gpuCount++;
        }

        // Sun direction and brightness
        float sunDirX = WeatherRenderPipeline.sunDirX;
        float sunDirY = WeatherRenderPipeline.sunDirXZ;
        float sunDirZ = 0.0f;
        // Sky brightness factor — fades light shafts outside the low-sun window
        float sunElev = Math.max(0.0f, sunDirY);
        // Brightness is a rise from 0.05 to 0.2 times a fall from 0.45 to 0.65: 0.3 gives 1, 0.125
        // gives 0.5, 0.55 gives 0.5, and 0.7 gives 0.
        float fadeIn = smoothstep(0.05f, 0.2f, sunElev);
        float fadeOut = 1.0f - smoothstep(0.45f, 0.65f, sunElev);
        float skyBrightness = fadeIn * fadeOut;

        class_243 cam = context.camera().method_19326();

        shader.use();
        shader.setMatrix4("u_mvp", WeatherRenderPipeline.sharedMVP);
        shader.setVec3("u_camera_pos", (float) cam.field_1352, (float) cam.field_1351, (float) cam.field_1350);
        shader.setVec3("u_camera_right", WeatherRenderPipeline.camRightX, WeatherRenderPipeline.camRightY, WeatherRenderPipeline.camRightZ);
        shader.setVec3("u_sun_dir", sunDirX, sunDirY, sunDirZ);
        shader.setFloat("u_time", WeatherManager.getTime());
        shader.setFloat("u_sun_brightness", skyBrightness);

        // Additive blending, depth-tested without depth writes
        RenderSystem.enableDepthTest();
        // Depth testing hides shafts behind terrain, while depth writes stay off so overlapping
        // shafts all add light; culling is off so the quads show from either side.
        RenderSystem.depthMask(false);
        RenderSystem.enableBlend();
        RenderSystem.disableCull();
        RenderSystem.blendFunc(770, 1); // SRC_ALPHA, ONE

        renderer.upload(gpuBuf, gpuCount);
        renderer.draw();

        // Blend function, depth writes and culling are restored for the passes that follow.
        RenderSystem.defaultBlendFunc();
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
    }

    /**
     * Clamps x to 0..1 across the edges, then shapes it by t²(3 − 2t), so the midpoint gives 0.5
     * and the curve is flat at both ends.
     */
    private static float smoothstep(float edge0, float edge1, float x) {
        float t = Math.max(0.0f, Math.min(1.0f, (x - edge0) / (edge1 - edge0)));
        return t * t * (3.0f - 2.0f * t);
    }

    /**
     * Drops GL resources, all shafts and the raycast cache and restores the 20-tick starting
     * cooldown; the next render() recreates the shader and instance buffers.
     */
    public static void destroy() {
        if (renderer != null) { renderer.destroy(); renderer = null; }
        if (shader != null) { shader.destroy(); shader = null; }
        count = 0;
        RC_CTX = null;
        RC_START = new class_243(0, 0, 0);
        RC_END = new class_243(0, 0, 0);
        rcStartX = rcStartY = rcStartZ = rcEndX = rcEndY = rcEndZ = 0;
        spawnCooldown = 20;
    }

}
