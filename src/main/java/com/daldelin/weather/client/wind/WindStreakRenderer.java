package com.daldelin.weather.client.wind;

import com.mojang.blaze3d.systems.RenderSystem;
import com.daldelin.weather.client.WeatherManager;
import com.daldelin.weather.client.render.InstancedParticleRenderer;
import com.daldelin.weather.client.render.ShaderProgram;
import com.daldelin.weather.client.render.WeatherRenderPipeline;
import com.daldelin.weather.client.util.FastMath;
import com.daldelin.weather.client.util.HeightmapCache;

import java.util.SplittableRandom;

import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.minecraft.class_243;
import net.minecraft.class_310;

/**
 * World-space wind streaks: thin lines around the player that fly along the wind.
 * They appear from moderate wind up, grow longer and denser with gusts, and never
 * spawn under a roof. Drawn with the wind_distortion program of SnowVortexRenderer.
 */
public final class WindStreakRenderer {

    private WindStreakRenderer() {}

    /** Below this effective speed no streak spawns. */
    private static final float MIN_SPEED = 0.7f;

    private static final int MAX = 80;
    // Float-packed particle array: [px, py, pz, age, maxAge, len, alpha, prevX, prevZ]
    private static final int PF = 9;
    private static final float[] particles = new float[MAX * PF];
    // GPU float packing [px,py,pz,ageNorm,len,alpha] per streak
    private static final int IF = 6;
    private static final float[] gpuBuf = new float[MAX * IF];
    private static int count = 0;
    private static final int PX=0, PY=1, PZ=2, AGE=3, MAX_AGE=4, LEN=5, ALPHA=6, PREV_X=7, PREV_Z=8;

    private static InstancedParticleRenderer renderer;
    private static ShaderProgram shader;

    private static int spawnCooldown = 0;
    private static final SplittableRandom RAND = new SplittableRandom();

    public static void tick() {
        float speed = WeatherManager.getEffectiveSpeed();
        // Calm air with no streak left: nothing to do.
        if (count == 0 && speed < MIN_SPEED) return;
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null || mc.field_1724 == null) return;

        float wx = WeatherManager.getWindDirX();
        float wz = WeatherManager.getWindDirZ();
        double cpx = mc.field_1724.method_23317();
        double cpy = mc.field_1724.method_23320();
        double cpz = mc.field_1724.method_23321();

        for (int i = count - 1; i >= 0; i--) {
            int b = i * PF;
            particles[b+AGE]++;
            // Swap-remove from the top down, so the moved streak was already updated this tick.
            if (particles[b+AGE] >= particles[b+MAX_AGE]) { compact(i); continue; }
            particles[b+PREV_X] = particles[b+PX];
            particles[b+PREV_Z] = particles[b+PZ];
            // Speed 1 moves a streak 0.6 blocks per tick.
            particles[b+PX] += wx * speed * 0.6f;
            particles[b+PZ] += wz * speed * 0.6f;
            double dx = particles[b+PX] - cpx, dz = particles[b+PZ] - cpz;
            // 2304 is 48 squared.
            if (dx * dx + dz * dz > 2304) compact(i);
        }

        if (speed < MIN_SPEED) return;
        if (--spawnCooldown > 0 || count >= MAX) return;
        float gust = WeatherManager.getGustStrength();
        // Gale (1.5+) and gusts add streaks; the delay shrinks from 4 ticks toward 1.
        int spawns = 2 + (speed >= 1.5f ? 2 : 0) + (gust > 0.15f ? 2 : 0);
        spawnCooldown = Math.max(1, (int) (3f / speed));

        for (int s = 0; s < spawns && count < MAX; s++) {
            float angle = RAND.nextFloat() * 6.283f;
            float dist = 4f + RAND.nextFloat() * 24f;
            float sx = (float) cpx + FastMath.cos(angle) * dist;
            float sz = (float) cpz + FastMath.sin(angle) * dist;
            float sy = (float) cpy - 2f + RAND.nextFloat() * 8f;
            // Sheltered spot: the column top is above the streak.
            if (HeightmapCache.getTopY((int) Math.floor(sx), (int) Math.floor(sz)) > sy) continue;

            int b = count * PF;
            particles[b+PX] = sx; particles[b+PY] = sy; particles[b+PZ] = sz;
            particles[b+PREV_X] = sx; particles[b+PREV_Z] = sz;
            particles[b+AGE] = 0;
            particles[b+MAX_AGE] = 15 + RAND.nextInt(20);
            // in_length is tenths of a block: 2-6 blocks, longer in gusts.
            particles[b+LEN] = (20f + RAND.nextFloat() * 40f) * (1f + gust);
            particles[b+ALPHA] = Math.min(0.6f, 0.15f + (speed - MIN_SPEED) * 0.2f + gust * 0.5f);
            count++;
        }
    }

    public static void destroy() {
        if (shader != null) { shader.destroy(); shader = null; }
        if (renderer != null) { renderer.destroy(); renderer = null; }
        count = 0;
    }

    /**
     * Swap-remove: order is not kept, and callers must iterate from high to low indices.
     */
    private static void compact(int i) {
        if (i < count - 1) System.arraycopy(particles, (count - 1) * PF, particles, i * PF, PF);
        count--;
    }

    public static void render(WorldRenderContext context) {
        if (count == 0) return;
        if (shader == null) {
            shader = ShaderProgram.load("assets/votiveweather/shaders/wind_distortion.vsh", "assets/votiveweather/shaders/wind_distortion.fsh", "in_vertex", "in_pos", "in_ageNorm", "in_length", "in_alpha");
            if (shader == null) return;
        }
        if (renderer == null) { renderer = new InstancedParticleRenderer(IF); renderer.initGL(3, 1, 1, 1); }

        float t = context.tickCounter().method_60637(true);
        for (int i = 0; i < count; i++) {
            int b = i * PF, o = i * IF;
            gpuBuf[o] = particles[b+PREV_X] + (particles[b+PX] - particles[b+PREV_X]) * t;
            gpuBuf[o+1] = particles[b+PY];
            gpuBuf[o+2] = particles[b+PREV_Z] + (particles[b+PZ] - particles[b+PREV_Z]) * t;
            gpuBuf[o+3] = particles[b+AGE] / particles[b+MAX_AGE];
            gpuBuf[o+4] = particles[b+LEN];
            gpuBuf[o+5] = particles[b+ALPHA];
        }

        class_243 cam = context.camera().method_19326();
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableCull();

        shader.use();
        shader.setMatrix4("u_mvp", WeatherRenderPipeline.sharedMVP);
        shader.setVec3("u_camera_pos", (float) cam.field_1352, (float) cam.field_1351, (float) cam.field_1350);
        shader.setVec3("u_wind_right", WeatherManager.getWindDirX(), 0.0f, WeatherManager.getWindDirZ());
        shader.setVec3("u_camera_up", WeatherRenderPipeline.camUpX, WeatherRenderPipeline.camUpY, WeatherRenderPipeline.camUpZ);
        shader.setFloat("u_sky_brightness", Math.max(0.15f, WeatherRenderPipeline.skyBrightness));

        renderer.upload(gpuBuf, count);
        renderer.draw();
    }
}
