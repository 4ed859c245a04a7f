/*
 * Keeps up to MAX snow streaks in a flat float array, which tick advances and render draws. tick
 * ages each particle, moves it with the wind scaled by the blizzard speed and passes it through
 * the tornado vortex. It removes expired or distant particles by moving the last one into their
 * slot, then spawns new ones around the player on a cooldown. render blends positions with the
 * partial tick and packs IF floats per particle into gpuBuf for one instanced draw. destroy frees
 * the shader and renderer, and the next render recreates them.
 */
package com.daldelin.weather.client.blizzard;

import com.mojang.blaze3d.systems.RenderSystem;
import com.daldelin.weather.client.WeatherManager;
import com.daldelin.weather.client.render.InstancedParticleRenderer;
import com.daldelin.weather.client.render.ShaderProgram;
import com.daldelin.weather.client.render.WeatherRenderPipeline;
import com.daldelin.weather.client.tornado.TornadoManager;
import com.daldelin.weather.client.util.FastMath;
import com.daldelin.weather.client.util.HeightmapCache;

import java.util.SplittableRandom;

import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.minecraft.class_243;
import net.minecraft.class_310;

/**
 * Tiny streaky snow fragments in blizzard vortex motion.
 * Cheap white particles that swirl horizontally with the blizzard wind.
 */
public final class SnowVortexRenderer {

    private SnowVortexRenderer() {}

    /**
     * Both arrays are sized from MAX, so the spawn loop must keep checking count < MAX before
     * writing a slot.
     */
    private static final int MAX = 60;
    // Float-packed particle array: [px, py, pz, age, maxAge, len, alpha, prevX, prevZ]
    private static final int PF = 9;
    /**
     * Only slots [0, count) are live, and removal does not preserve their order.
     */
    private static final float[] particles = new float[MAX * PF];
    // GPU float packing [px,py,pz,ageNorm,len,alpha] per particle
    private static final int IF = 6;
    private static final float[] gpuBuf = new float[MAX * IF];
    private static int count = 0;
    private static final int PX=0, PY=1, PZ=2, AGE=3, MAX_AGE=4, LEN=5, ALPHA=6, PREV_X=7, PREV_Z=8;

    private static InstancedParticleRenderer renderer;
    private static ShaderProgram shader;

    // PERF: counter-based spawning
    private static int spawnCooldown = 5;
    /**
     * Used only for spawn counts, positions, lifetimes, lengths and alphas.
     */
    private static final SplittableRandom RAND = new SplittableRandom();

    /**
     * Does nothing until both the world and the player exist.
     */
    public static void tick() {
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null || mc.field_1724 == null) return;

        float wx = WeatherManager.getWindDirX();
        float wz = WeatherManager.getWindDirZ();
        float ws = WeatherManager.getWindSpeed();
        float speed = BlizzardManager.getEffectiveSpeed() * ws;
        double cpx = mc.field_1724.method_23317();
        mc.field_1724.method_23320();
        double cpz = mc.field_1724.method_23321();

        // Move particles
        for (int i = count - 1; i >= 0; i--) {
            int b = i * PF;
            particles[b+AGE]++;
            // Age is counted in ticks, so with MAX_AGE between 10 and 34 a streak lives at most 34
            // calls.
            if (particles[b+AGE] >= particles[b+MAX_AGE]) { compact(i); continue; }

            // Save previous position for interpolation
            particles[b+PREV_X] = particles[b+PX];
            particles[b+PREV_Z] = particles[b+PZ];
            // Each tick the step is wind direction × speed × 0.4; with a unit wind on X and speed
            // 1 that is 0.4 blocks.
            float dt = 0.05f;
            particles[b+PX] += wx * speed * 8f * dt;
            particles[b+PZ] += wz * speed * 8f * dt;
            // Vertical motion is only a slight bob of at most 0.01 blocks per tick.
            particles[b+PY] += FastMath.sin(particles[b+AGE] * 0.15f) * 0.01f;

            // Apply tornado vortex displacement
            TornadoManager.applyVortexDirect(particles, b+PX, b+PY, b+PZ);

            // Despawn far particles
            double ddx = particles[b+PX] - cpx, ddz = particles[b+PZ] - cpz;
            // 1600 is 40 squared, so particles more than 40 blocks from the player horizontally
            // are dropped.
            if (ddx * ddx + ddz * ddz > 1600) { compact(i); continue; }
        }

        // Existing streaks keep moving and expiring at zero intensity; only spawning stops.
        if (BlizzardManager.getParticleIntensity() <= 0) return;

        // PERF: counter-based spawning
        spawnCooldown--;
        if (spawnCooldown <= 0 && count < MAX) {
            float cint = BlizzardManager.getIntensity();
            // 2-4 spawns per cycle
            int spawns = 2 + RAND.nextInt(3);
            if (BlizzardManager.getGustIntensity() > 0.3f) spawns += 3;

            for (int s = 0; s < spawns && count < MAX; s++) {
                // Spawns on a ring between 3 and 23 blocks from the player.
                float angle = RAND.nextFloat() * 6.283f;
                float dist = 3f + RAND.nextFloat() * 20f;
                float sx = (float) cpx + FastMath.cos(angle) * dist;
                float sz = (float) cpz + FastMath.sin(angle) * dist;
                // PERF: use HeightmapCache for the ground height
                float sy;
                { int hy = HeightmapCache.getTopY((int) Math.floor(sx), (int) Math.floor(sz));
                  // 60% spawn 0.3–2.3 blocks above the cached top Y, the rest 2–7 blocks above it.
                  sy = (RAND.nextFloat() < 0.6f) ? hy + 0.3f + RAND.nextFloat() * 2 : hy + 2 + RAND.nextFloat() * 5; }

                int b = count * PF;
                particles[b+PX] = sx; particles[b+PY] = sy; particles[b+PZ] = sz;
                // Previous equals current, so the first interpolated frame does not start from
                // stale slot data.
                particles[b+PREV_X] = sx; particles[b+PREV_Z] = sz;
                particles[b+AGE] = 0;
                // nextInt(25) gives 0–24, so lifetimes run 10–34 ticks.
                particles[b+MAX_AGE] = 10 + RAND.nextInt(25);
                particles[b+LEN] = 3 + RAND.nextFloat() * 8f;
                particles[b+ALPHA] = 0.25f + RAND.nextFloat() * 0.35f;
                count++;
            }
            // Higher intensity spawns more often: intensity 1 gives 3 ticks, 0.5 gives 6, and
            // anything at or below 0.2 gives 15.
            spawnCooldown = Math.max(1, (int)(3 / Math.max(cint, 0.2f)));
        }
    }

    public static void destroy() {
        if (shader != null) { shader.destroy(); shader = null; }
        if (renderer != null) { renderer.destroy(); renderer = null; }
    }

    /**
     * Overwrites slot i with the last particle; when i is already last, decrementing count is
     * enough.
     */
    private static void compact(int i) {
        if (i < count - 1) System.arraycopy(particles, (count - 1) * PF, particles, i * PF, PF);
        count--;
    }

    public static void render(WorldRenderContext context) {
        if (count == 0) return;
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null) return;

        if (shader == null) {
            // If loading fails, the frame is skipped and loading is retried on the next call.
            shader = ShaderProgram.load("assets/votiveweather/shaders/wind_distortion.vsh", "assets/votiveweather/shaders/wind_distortion.fsh", "in_vertex", "in_pos", "in_ageNorm", "in_length", "in_alpha");
            if (shader == null) return;
        }
        // The component counts 3+1+1+1 add up to IF and follow the order of a gpuBuf entry:
        // position, ageNorm, length, alpha.
        if (renderer == null) { renderer = new InstancedParticleRenderer(IF); renderer.initGL(3, 1, 1, 1); }

        float partialTick = context.tickCounter().method_60637(true);

        // Pack data for GPU with interpolated positions
        int gpuN = 0;
        for (int i = 0; i < count; i++) {
            int b = i * PF;
            // Only X and Z are interpolated, because no previous Y is stored.
            float ix = particles[b+PREV_X] + (particles[b+PX] - particles[b+PREV_X]) * partialTick;
            float iz = particles[b+PREV_Z] + (particles[b+PZ] - particles[b+PREV_Z]) * partialTick;
            int o = gpuN * IF;
            gpuBuf[o] = ix; gpuBuf[o+1] = particles[b+PY]; gpuBuf[o+2] = iz;
            // Stays in [0, 1), because tick removes particles whose age reaches MAX_AGE.
            gpuBuf[o+3] = particles[b+AGE] / particles[b+MAX_AGE];
            gpuBuf[o+4] = particles[b+LEN];
            gpuBuf[o+5] = particles[b+ALPHA];
            gpuN++;
        }

        class_243 cam = context.camera().method_19326();
        // Floored at 0.15 so streaks stay visible in a dark sky.
        float skyBright = Math.max(0.15f, WeatherRenderPipeline.skyBrightness);

        RenderSystem.enableDepthTest();
        // Depth is tested but not written, so the translucent streaks do not hide each other or
        // anything drawn after them.
        RenderSystem.depthMask(false);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableCull();

        // Get wind direction for right vector
        float wx = WeatherManager.getWindDirX();
        float wz = WeatherManager.getWindDirZ();

        shader.use();
        shader.setMatrix4("u_mvp", WeatherRenderPipeline.sharedMVP);
        shader.setVec3("u_camera_pos", (float) cam.field_1352, (float) cam.field_1351, (float) cam.field_1350);
        // The horizontal wind direction is sent as the streak's side axis.
        shader.setVec3("u_wind_right", wx, 0.0f, wz);
        shader.setVec3("u_camera_up", WeatherRenderPipeline.camUpX, WeatherRenderPipeline.camUpY, WeatherRenderPipeline.camUpZ);
        shader.setFloat("u_sky_brightness", skyBright);

        renderer.upload(gpuBuf, gpuN);
        renderer.draw();

        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
    }
}
