/*
 * Keeps up to 16 fireflies in one flat float array, ages and drifts them once per tick, and spawns
 * at most one near the player per cooldown when the night and weather checks pass. Removing a
 * firefly moves the last one into the freed slot, so order is not kept. render interpolates each
 * firefly between its previous and current tick position and packs position, age fraction and
 * pulse phase for the instanced renderer. Only tick changes firefly state; render only reads it.
 */
package com.daldelin.weather.client.summer;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.daldelin.weather.client.WeatherManager;
import com.daldelin.weather.client.blizzard.BlizzardManager;
import com.daldelin.weather.client.rain.RainManager;
import com.daldelin.weather.client.render.InstancedParticleRenderer;
import com.daldelin.weather.client.render.ShaderProgram;
import com.daldelin.weather.client.render.WeatherRenderPipeline;
import com.daldelin.weather.client.storm.StormManager;
import com.daldelin.weather.client.thunder.ThunderManager;
import com.daldelin.weather.client.tornado.TornadoManager;
import com.daldelin.weather.client.util.FastMath;
import com.daldelin.weather.client.util.HeightmapCache;

import java.util.SplittableRandom;

import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.minecraft.class_1944;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_310;

/**
 * Firefly particle system for summer nights.
 *
 * - Only spawns at night during clear weather (no rain/storm/thunder/blizzard)
 * - Spawns in areas with sky light access (mostly outside)
 * - Glow pulsing with individual phase offset
 * - Drawn using shared instanced billboard renderer
 */
public final class FireflySystem {
    private FireflySystem() {}

    /**
     * MAX fireflies at most, PF floats per firefly in p, and IF floats per instance in gpuBuf.
     */
    private static final int MAX = 16;
    private static final int PF = 10;
    private static final int IF = 5;

    private static final float[] p = new float[MAX * PF];
    private static final float[] gpuBuf = new float[MAX * IF];
    private static int count = 0;

    /**
     * Offsets within one firefly's PF-float block of p.
     */
    private static final int PX = 0, PY = 1, PZ = 2;
    private static final int PREV_X = 3, PREV_Y = 4, PREV_Z = 5;
    private static final int AGE = 6, MAX_AGE = 7;
    private static final int PULSE_PHASE = 8;
    private static final int SCALE = 9;

    private static InstancedParticleRenderer renderer;
    private static ShaderProgram shader;

    /**
     * Ticks left before the next spawn attempt. The first attempt can come after 10 ticks; each
     * later reset waits 30 to 89 ticks.
     */
    private static int spawnCooldown = 10;
    private static final SplittableRandom RAND = new SplittableRandom();
    private static final class_2338.class_2339 SPAWN_POS = new class_2338.class_2339();

    private static boolean enabled = false;

    public static void setEnabled(boolean v) { enabled = v; }
    public static boolean isEnabled() { return enabled; }

    public static void destroy() {
        if (shader != null) { shader.destroy(); shader = null; }
        if (renderer != null) { renderer.destroy(); renderer = null; }
    }

    /**
     * Moves existing fireflies and spawns a new one near the player if conditions are right.
     * Only spawns at night, outdoors, and during clear weather.
     */
    public static void tick() {
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null || mc.field_1724 == null) return;

        // Day time wraps every 24000, and night is 13000 to 23000 inclusive.
        long worldTime = mc.field_1687.method_8532() % 24000L;
        boolean isNight = worldTime >= 13000 && worldTime <= 23000;
        boolean badWeather = RainManager.isActivelyEnabled()
                || StormManager.isActivelyEnabled()
                || ThunderManager.isActivelyEnabled()
                || BlizzardManager.isEnabled();

        // Movement and removal below run in any weather; only spawning needs shouldSpawn.
        boolean shouldSpawn = isNight && !badWeather;

        // Move existing fireflies
        double camX = mc.field_1724.method_23317(), camY = mc.field_1724.method_23320(), camZ = mc.field_1724.method_23321();
        // Iterates backwards so that compact, which moves the last firefly into slot i, only moves
        // one already processed this tick.
        for (int i = count - 1; i >= 0; i--) {
            int b = i * PF;
            p[b + AGE] += 1.0f;

            if (p[b + AGE] >= p[b + MAX_AGE]) {
                compact(i);
                continue;
            }
            p[b + PREV_X] = p[b + PX];
            p[b + PREV_Y] = p[b + PY];
            p[b + PREV_Z] = p[b + PZ];

            // Gentle sinusoidal drift
            float age = p[b + AGE];
            float phase = p[b + PULSE_PHASE];
            // Small per-axis drift of at most 0.003 per tick, with each axis at a different
            // frequency and phase so the paths do not repeat in step.
            p[b + PX] += FastMath.sin(age * 0.08f + phase) * 0.003f;
            p[b + PY] += FastMath.sin(age * 0.06f + phase * 2.3f) * 0.002f;
            p[b + PZ] += FastMath.cos(age * 0.07f + phase * 1.7f) * 0.003f;

            // Very subtle wind influence
            float windStr = WeatherManager.getWindSpeed();
            p[b + PX] += WeatherManager.getWindDirX() * windStr * 0.001f;
            p[b + PZ] += WeatherManager.getWindDirZ() * windStr * 0.001f;

            // The vortex call may move the firefly in place using the three offsets.
            TornadoManager.applyVortexDirect(p, b + PX, b + PY, b + PZ);

            double dx = p[b + PX] - camX, dy = p[b + PY] - camY, dz = p[b + PZ] - camZ;
            double distSq = dx * dx + dy * dy + dz * dz;

            // Beyond 25 blocks (625 = 25²) a firefly is removed. Within 7 blocks (49) it ages 7
            // per tick in total, and within 10 blocks (100) it ages 3 per tick. For example, a
            // 200-tick firefly that stays 5 blocks away lasts about 29 ticks.
            if (distSq > 625) {
                compact(i);
            } else if (distSq < 49) {
                p[b + AGE] += 6.0f;
            } else if (distSq < 100) {
                p[b + AGE] += 2.0f;
            }
        }

        if (!shouldSpawn) return;

        // Slow spawn rate
        spawnCooldown--;
        // The cooldown keeps counting down while the array is full, so a freed slot is filled on
        // the next eligible tick.
        if (spawnCooldown > 0 || count >= MAX) return;
        // The cooldown is reset before the position and light checks, so a rejected spot still
        // waits a full cooldown.
        spawnCooldown = 30 + RAND.nextInt(60);

        // Skip spawning while the player is well below the surface
        int playerTopY = HeightmapCache.getTopY((int) Math.floor(camX), (int) Math.floor(camZ));
        // No spawn while the player is more than 2 blocks below the cached surface top.
        if (camY < playerTopY - 2) return;

        float px = (float) camX;
        float pz = (float) camZ;

        // Spawn in random direction around player (12-22 blocks away)
        float angle = RAND.nextFloat() * 6.283f;
        float dist = 12f + RAND.nextFloat() * 10f;
        float sx = px + FastMath.cos(angle) * dist;
        float sz = pz + FastMath.sin(angle) * dist;

        // Get ground height at spawn position
        int topY = HeightmapCache.getTopY((int) Math.floor(sx), (int) Math.floor(sz));
        // Spawns 0.5 to 3.0 blocks above the cached ground height.
        float sy = topY + 0.5f + RAND.nextFloat() * 2.5f;

        // Check sky light - need some sky access (mostly outdoors)
        SPAWN_POS.method_10103((int) Math.floor(sx), (int) Math.floor(sy), (int) Math.floor(sz));
        int skyLight = mc.field_1687.method_8314(class_1944.field_9284, SPAWN_POS);
        // Requires sky light of at least 8; with block light above 4 the spawn is skipped as well.
        if (skyLight < 8) return; // too enclosed

        // Also check light level isn't too bright (avoid torch-lit interiors)
        int blockLight = mc.field_1687.method_8314(class_1944.field_9282, SPAWN_POS);
        if (blockLight > 4) return;

        int b = count * PF;
        p[b + PX] = sx; p[b + PY] = sy; p[b + PZ] = sz;
        p[b + PREV_X] = sx; p[b + PREV_Y] = sy; p[b + PREV_Z] = sz;
        p[b + AGE] = 0.0f;
        // Lifetime is 100 to 299 ticks, pulse phase is in [0, 1), and scale is 0.04 to 0.07.
        p[b + MAX_AGE] = 100 + RAND.nextInt(200);
        p[b + PULSE_PHASE] = RAND.nextFloat();
        p[b + SCALE] = 0.04f + RAND.nextFloat() * 0.03f;
        count++;
    }

    /**
     * Overwrites slot i with the last firefly and shrinks count. When i is already the last slot,
     * only count changes.
     */
    private static void compact(int i) {
        if (i < count - 1) {
            System.arraycopy(p, (count - 1) * PF, p, i * PF, PF);
        }
        count--;
    }

    public static void render(WorldRenderContext ctx) {
        if (count == 0) return;
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null) return;
        if (shader == null) {
            shader = ShaderProgram.load(
                "assets/votiveweather/shaders/firefly.vsh",
                "assets/votiveweather/shaders/firefly.fsh",
                "in_vertex", "in_pos", "in_ageNorm", "in_pulsePhase");
            if (shader == null) return;
        }
        if (renderer == null) {
            renderer = new InstancedParticleRenderer(IF);
            // Attribute sizes 3, 1 and 1 add up to IF = 5 floats per instance: position, age
            // fraction and pulse phase.
            renderer.initGL(3, 1, 1);
        }
        // Partial tick between 0 and 1, used to blend each firefly from its previous to its
        // current tick position.
        float t = ctx.tickCounter().method_60637(true);
        int gpuCount = 0;
        for (int i = 0; i < count; i++) {
            int b = i * PF, o = gpuCount * IF;
            gpuBuf[o] = p[b + PREV_X] + (p[b + PX] - p[b + PREV_X]) * t;
            gpuBuf[o+1] = p[b + PREV_Y] + (p[b + PY] - p[b + PREV_Y]) * t;
            gpuBuf[o+2] = p[b + PREV_Z] + (p[b + PZ] - p[b + PREV_Z]) * t;
            // Age fraction in [0, 1); for example, age 50 of 200 gives 0.25.
            gpuBuf[o+3] = p[b + AGE] / p[b + MAX_AGE];
            gpuBuf[o+4] = p[b + PULSE_PHASE];
            gpuCount++;
        }
        class_243 cam = ctx.camera().method_19326();
        shader.use();
        shader.setMatrix4("u_mvp", WeatherRenderPipeline.sharedMVP);
        shader.setVec3("u_camera_pos", (float) cam.field_1352, (float) cam.field_1351, (float) cam.field_1350);
        shader.setVec3("u_camera_right", WeatherRenderPipeline.camRightX, WeatherRenderPipeline.camRightY, WeatherRenderPipeline.camRightZ);
        shader.setVec3("u_camera_up", WeatherRenderPipeline.camUpX, WeatherRenderPipeline.camUpY, WeatherRenderPipeline.camUpZ);
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.enableBlend();
        RenderSystem.disableCull();
        // Additive blending, so overlapping glows brighten rather than cover each other.
        RenderSystem.blendFunc(GlStateManager.class_4535.SRC_ALPHA, GlStateManager.class_4534.ONE);
        renderer.upload(gpuBuf, gpuCount);
        renderer.draw();
        RenderSystem.defaultBlendFunc();
        RenderSystem.depthMask(false); RenderSystem.disableCull();
    }

}
