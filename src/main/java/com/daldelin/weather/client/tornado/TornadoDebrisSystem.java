package com.daldelin.weather.client.tornado;

import com.mojang.blaze3d.systems.RenderSystem;
import com.daldelin.weather.client.render.InstancedParticleRenderer;
import com.daldelin.weather.client.render.ShaderProgram;
import com.daldelin.weather.client.render.WeatherRenderPipeline;
import com.daldelin.weather.client.util.FastMath;

import java.util.SplittableRandom;

import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.minecraft.class_243;

/**
 * Non-block tornado debris: dust puffs and dirt chips orbiting and rising in the funnel.
 * The spawn rate follows {@link TornadoManager#getDebrisIntensity()}. Drawn with the wind
 * particle program (type 0 = dust, 2 = chip, both procedural, no atlas).
 */
public final class TornadoDebrisSystem {

    private TornadoDebrisSystem() {}

    private static final int MAX = 256;
    // Float-packed particle array: position, previous position, age, lifetime, size, type,
    // billboard rotation, orbit angle, orbit radius, radius factor, rise per tick, spin factor
    private static final int PF = 16;
    private static final int PX = 0, PY = 1, PZ = 2, PREV_X = 3, PREV_Y = 4, PREV_Z = 5;
    private static final int AGE = 6, MAX_AGE = 7, SCALE = 8, TYPE = 9, ROT = 10;
    private static final int ANG = 11, RAD = 12, RFAC = 13, RISE = 14, SPIN = 15;
    private static final float[] p = new float[MAX * PF];
    // GPU float packing [px,py,pz,ageNorm,scale,type,rotation,color] — the wind_particle layout
    private static final int IF = 8;
    private static final float[] gpuBuf = new float[MAX * IF];
    private static int count = 0;

    private static InstancedParticleRenderer renderer;
    private static ShaderProgram shader;
    private static final SplittableRandom RAND = new SplittableRandom();

    public static void tick() {
        boolean live = TornadoManager.isActive() && TornadoManager.getStage() >= TornadoManager.STAGE_TORNADO;
        if (count == 0 && !live) return;

        float torX = TornadoManager.getPosX(), torZ = TornadoManager.getPosZ();
        // groundY is 4 below the surface.
        float ground = TornadoManager.getGroundY() + 4f;
        float height = Math.max(TornadoManager.getFunnelTopY() - ground, 1f);
        float baseR = TornadoManager.getBaseRadius(), topR = TornadoManager.getTopRadius();
        float rotSpd = TornadoManager.getRotationSpeed();

        // Particles keep orbiting while the tornado fades; they only stop being spawned.
        for (int i = count - 1; i >= 0; i--) {
            int b = i * PF;
            p[b + PREV_X] = p[b + PX]; p[b + PREV_Y] = p[b + PY]; p[b + PREV_Z] = p[b + PZ];
            p[b + AGE]++;
            // Swap-remove from the top down, so the moved particle was already updated.
            if (p[b + AGE] >= p[b + MAX_AGE] || p[b + PY] > ground + height) { compact(i); continue; }

            // The orbit radius eases toward the cone wall at this height times the particle's factor.
            float hFrac = Math.min(1f, Math.max(0f, (p[b + PY] - ground) / height));
            float coneR = baseR + (topR - baseR) * hFrac;
            p[b + RAD] += (coneR * p[b + RFAC] - p[b + RAD]) * 0.05f;
            // rotationSpeed 3 turns debris at about 0.18 rad per tick.
            p[b + ANG] += rotSpd * 0.06f * p[b + SPIN];
            p[b + PY] += p[b + RISE];
            p[b + PX] = torX + FastMath.cos(p[b + ANG]) * p[b + RAD];
            p[b + PZ] = torZ + FastMath.sin(p[b + ANG]) * p[b + RAD];
            p[b + ROT] += p[b + SPIN] * 0.2f;
        }

        if (!live || TornadoManager.distanceToCamera() > 250f) return;

        // Up to 8 per tick at full debris intensity and strength; the fraction spawns by chance.
        float rate = TornadoManager.getDebrisIntensity() * TornadoManager.getStrength() * 8f;
        int spawns = (int) rate + (RAND.nextFloat() < rate - (int) rate ? 1 : 0);
        for (int s = 0; s < spawns && count < MAX; s++) {
            int b = count * PF;
            float ang = RAND.nextFloat() * 6.283f;
            float rad = baseR * (1f + RAND.nextFloat() * 1.5f);
            float y = ground + RAND.nextFloat() * 3f;
            p[b + PX] = torX + FastMath.cos(ang) * rad; p[b + PY] = y; p[b + PZ] = torZ + FastMath.sin(ang) * rad;
            p[b + PREV_X] = p[b + PX]; p[b + PREV_Y] = y; p[b + PREV_Z] = p[b + PZ];
            p[b + AGE] = 0;
            p[b + MAX_AGE] = 80 + RAND.nextInt(120);
            // 70 % dust puffs of 0.4-1.2 blocks, 30 % chips of 0.1-0.3.
            boolean dust = RAND.nextFloat() < 0.7f;
            p[b + TYPE] = dust ? 0f : 2f;
            p[b + SCALE] = dust ? 0.4f + RAND.nextFloat() * 0.8f : 0.1f + RAND.nextFloat() * 0.2f;
            p[b + ROT] = RAND.nextFloat() * 6.283f;
            p[b + ANG] = ang;
            p[b + RAD] = rad;
            p[b + RFAC] = 0.8f + RAND.nextFloat() * 0.8f;
            p[b + RISE] = 0.15f + RAND.nextFloat() * 0.35f;
            p[b + SPIN] = 0.7f + RAND.nextFloat() * 0.6f;
            count++;
        }
    }

    /**
     * Swap-remove: order is not kept, and callers must iterate from high to low indices.
     */
    private static void compact(int i) {
        if (i < count - 1) System.arraycopy(p, (count - 1) * PF, p, i * PF, PF);
        count--;
    }

    public static void render(WorldRenderContext context) {
        if (count == 0) return;
        if (shader == null) {
            shader = ShaderProgram.load("assets/votiveweather/shaders/wind_particle.vsh",
                    "assets/votiveweather/shaders/wind_particle.fsh",
                    "in_vertex", "in_pos", "in_ageNorm", "in_scale", "in_type", "in_rotation", "in_leafColor");
            if (shader == null) return;
        }
        if (renderer == null) { renderer = new InstancedParticleRenderer(IF); renderer.initGL(3, 1, 1, 1, 1, 1); }

        float t = context.tickCounter().method_60637(true);
        for (int i = 0; i < count; i++) {
            int b = i * PF, o = i * IF;
            gpuBuf[o] = p[b + PREV_X] + (p[b + PX] - p[b + PREV_X]) * t;
            gpuBuf[o + 1] = p[b + PREV_Y] + (p[b + PY] - p[b + PREV_Y]) * t;
            gpuBuf[o + 2] = p[b + PREV_Z] + (p[b + PZ] - p[b + PREV_Z]) * t;
            gpuBuf[o + 3] = p[b + AGE] / p[b + MAX_AGE];
            gpuBuf[o + 4] = p[b + SCALE];
            gpuBuf[o + 5] = p[b + TYPE];
            gpuBuf[o + 6] = p[b + ROT];
            gpuBuf[o + 7] = 0f;
        }

        class_243 cam = context.camera().method_19326();
        shader.use();
        shader.setMatrix4("u_mvp", WeatherRenderPipeline.sharedMVP);
        shader.setVec3("u_camera_pos", (float) cam.field_1352, (float) cam.field_1351, (float) cam.field_1350);
        shader.setVec3("u_camera_right", WeatherRenderPipeline.camRightX, WeatherRenderPipeline.camRightY, WeatherRenderPipeline.camRightZ);
        shader.setVec3("u_camera_up", WeatherRenderPipeline.camUpX, WeatherRenderPipeline.camUpY, WeatherRenderPipeline.camUpZ);
        shader.setFloat("u_sky_brightness", Math.max(0.15f, WeatherRenderPipeline.skyBrightness));
        // Same (elevation, horizontal, 0) order as WindParticleSystem.
        shader.setVec3("u_sun_direction", WeatherRenderPipeline.sunDirXZ, WeatherRenderPipeline.sunDirY, 0f);
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableCull();
        renderer.upload(gpuBuf, count);
        renderer.draw();
    }

    public static void destroy() {
        if (shader != null) { shader.destroy(); shader = null; }
        if (renderer != null) { renderer.destroy(); renderer = null; }
        count = 0;
    }
}
