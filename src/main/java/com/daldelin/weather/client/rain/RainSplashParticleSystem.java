/*
 * Simulates short-lived rain splashes on the CPU as two pools, flying droplets and flat ground
 * rings, held in fixed-size float arrays. spawn appends one splash at a point. tick ages, moves
 * and compacts both pools and adds ambient splashes while rain is active. render packs the live
 * entries into separate GPU arrays and draws rings first, then droplets. When a pool is full, new
 * entries are silently dropped.
 */
package com.daldelin.weather.client.rain;

import com.mojang.blaze3d.systems.RenderSystem;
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

public final class RainSplashParticleSystem {

    private RainSplashParticleSystem() {}

    /**
     * Each droplet uses nine floats in drops: position x y z, velocity x y z, age, lifetime and
     * scale. Five of them go to the GPU: position, age / lifetime and scale.
     */
    private static final int DROP_PF = 9, DROP_IF = 5, MAX_DROPS = 768;
    private static final float[] drops = new float[MAX_DROPS * DROP_PF];
    private static int dropCount = 0;

    /**
     * Each ring uses five floats: position x y z, age and lifetime in ticks. Four go to the GPU,
     * with age replaced by age / lifetime.
     */
    private static final int RING_PF = 5, RING_IF = 4, MAX_RINGS = 384;
    private static final float[] rings = new float[MAX_RINGS * RING_PF];
    private static int ringCount = 0;

    public static int rings() { return ringCount; }

    /**
     * Per-tick constants: GRAVITY is subtracted from vertical velocity, and DRAG multiplies both
     * horizontal velocity components.
     */
    private static final float GRAVITY   = 0.035f;
    private static final float DRAG      = 0.90f;
    private static final SplittableRandom RAND = new SplittableRandom();

    private static ShaderProgram dropShader;
    private static InstancedParticleRenderer dropRenderer;
    private static final float[] dropGpu = new float[MAX_DROPS * DROP_IF];

    private static ShaderProgram ringShader;
    private static InstancedParticleRenderer ringRenderer;
    private static final float[] ringGpu = new float[MAX_RINGS * RING_IF];

    // Flat XZ quad: two triangles in the ground plane, unit size (-0.5..0.5)
    private static final float[] FLAT_QUAD = {
        -0.5f, 0.0f, -0.5f,   0.5f, 0.0f, -0.5f,   -0.5f, 0.0f,  0.5f,
         0.5f, 0.0f, -0.5f,   0.5f, 0.0f,  0.5f,   -0.5f, 0.0f,  0.5f,
    };

    public static void destroy() {
        if (dropShader   != null) { dropShader.destroy();   dropShader   = null; }
        if (dropRenderer != null) { dropRenderer.destroy(); dropRenderer = null; }
        if (ringShader   != null) { ringShader.destroy();   ringShader   = null; }
        if (ringRenderer != null) { ringRenderer.destroy(); ringRenderer = null; }
    }

    /**
     * ringRenderer is built on FLAT_QUAD, while dropRenderer uses the renderer's default geometry.
     * The counts passed to initGL, 3+1 and 3+1+1, equal RING_IF and DROP_IF.
     */
    public static void ensureInit() {
        if (ringShader == null)
            ringShader = ShaderProgram.load(
                "assets/votiveweather/shaders/rainsplash_ring.vsh",
                "assets/votiveweather/shaders/rainsplash_ring.fsh",
                "in_vertex", "in_pos", "in_age");
        if (ringRenderer == null) {
            ringRenderer = new InstancedParticleRenderer(RING_IF, FLAT_QUAD);
            ringRenderer.initGL(3, 1);
        }
        if (dropShader == null)
            dropShader = ShaderProgram.load(
                "assets/votiveweather/shaders/rainsplash.vsh",
                "assets/votiveweather/shaders/rainsplash.fsh",
                "in_vertex", "in_pos", "in_age", "in_scale");
        if (dropRenderer == null) {
            dropRenderer = new InstancedParticleRenderer(DROP_IF);
            dropRenderer.initGL(3, 1, 1);
        }
    }

    public static void spawn(double x, double y, double z) {
        // Two or three droplets leave in a random horizontal direction at 0.020 to 0.065 blocks
        // per tick with an upward speed of 0.05 to 0.10, and live 6 to 14 ticks. The ring lives 10
        // to 16 ticks. Droplets beyond MAX_DROPS are skipped, as is the ring once MAX_RINGS is
        // reached.
        int n = 2 + RAND.nextInt(2);
        for (int i = 0; i < n && dropCount < MAX_DROPS; i++) {
            double ang = RAND.nextDouble() * Math.PI * 2.0;
            float hs = 0.020f + RAND.nextFloat() * 0.045f;
            float vs = 0.050f + RAND.nextFloat() * 0.050f;
            int b = dropCount++ * DROP_PF;
            drops[b]   = (float) x;  drops[b+1] = (float) y;  drops[b+2] = (float) z;
            drops[b+3] = FastMath.cos((float)ang) * hs;  drops[b+4] = vs;  drops[b+5] = FastMath.sin((float)ang) * hs;
            drops[b+6] = 0f;
            drops[b+7] = 6f + RAND.nextInt(9);
            drops[b+8] = 0.025f + RAND.nextFloat() * 0.02f;
        }
        if (ringCount < MAX_RINGS) {
            int b = ringCount++ * RING_PF;
            rings[b]   = (float) x;  rings[b+1] = (float) y;  rings[b+2] = (float) z;
            rings[b+3] = 0f;
            rings[b+4] = 10f + RAND.nextInt(7);
        }
    }

    public static void tick() {
        int dw = 0;
        for (int i = 0; i < dropCount; i++) {
            int b = i * DROP_PF;
            // Ages each entry first, so an entry whose age reaches its lifetime is removed on that
            // tick without moving; a droplet with lifetime 6 moves only on the ticks where its age
            // is 1 to 5.
            drops[b+6] += 1f;
            if (drops[b+6] >= drops[b+7]) continue;
            drops[b+3] *= DRAG;  drops[b+4] -= GRAVITY;  drops[b+5] *= DRAG;
            // The vortex call receives the array and this droplet's position and velocity indices,
            // after drag and gravity and before the position step.
            TornadoManager.applyVortex(drops,b,b+1,b+2,b+3,b+4,b+5);
            drops[b]   += drops[b+3];
            drops[b+1] += drops[b+4];
            drops[b+2] += drops[b+5];
            // Survivors are copied down to write index dw, compacting the pool in place while
            // keeping order; no copy happens while nothing earlier has been removed.
            if (dw != i) System.arraycopy(drops, b, drops, dw * DROP_PF, DROP_PF);
            dw++;
        }
        dropCount = dw;

        int rw = 0;
        for (int i = 0; i < ringCount; i++) {
            int b = i * RING_PF;
            rings[b+3] += 1f;
            if (rings[b+3] >= rings[b+4]) continue;
            if (rw != i) System.arraycopy(rings, b, rings, rw * RING_PF, RING_PF);
            rw++;
        }
        ringCount = rw;

        class_310 mc = class_310.method_1551();
        if (mc.field_1687 != null && mc.field_1724 != null && RainManager.isActivelyEnabled()) {
            float intensity = RainManager.getIntensity();
            // Example: intensity 0.5 gives 3 + 3 = 6 attempts, each at a random point within 11
            // blocks on each axis of field_1724's coordinates. A point is used only when its top
            // height is within 14 blocks of that entity's Y, and the loop stops once ringCount
            // reaches MAX_RINGS - 4 = 380.
            int extraSpawns = 3 + (int)(intensity * 7f);
            for (int i = 0; i < extraSpawns && ringCount < MAX_RINGS - 4; i++) {
                double rx = mc.field_1724.method_23317() + (RAND.nextDouble() - 0.5) * 22.0;
                double rz = mc.field_1724.method_23321() + (RAND.nextDouble() - 0.5) * 22.0;
                int topY = HeightmapCache.getTopY((int)Math.floor(rx), (int)Math.floor(rz));
                if (Math.abs(topY - mc.field_1724.method_23318()) < 14.0)
                    spawn(rx, topY + 0.01, rz);
            }
        }
    }

    public static void render(WorldRenderContext context) {
        // Returns before touching GL state when both pools are empty.
        if (dropCount == 0 && ringCount == 0) return;
        class_243 cam = context.camera().method_19326();
        // Depth testing on, depth writes off, blending on and culling off for both groups. Depth
        // writes and culling are re-enabled at the end even if a shader failed to load.
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableCull();

        // Rings (drawn first)
        if (ringCount > 0) {
            // The shader and renderer are recreated here if missing, so rendering works without a
            // prior ensureInit; if the shader still fails to load, rings are skipped this frame.
            if (ringShader   == null) {
                ringShader   = ShaderProgram.load(
                    "assets/votiveweather/shaders/rainsplash_ring.vsh",
                    "assets/votiveweather/shaders/rainsplash_ring.fsh",
                    "in_vertex", "in_pos", "in_age");
            }
            if (ringRenderer == null) {
                ringRenderer = new InstancedParticleRenderer(RING_IF, FLAT_QUAD);
                ringRenderer.initGL(3, 1);
            }
            if (ringShader != null) {
                // Repacks all live rings every frame because their ages change; the uploaded count
                // equals ringCount, which stays within MAX_RINGS and so within ringGpu.
                int o = 0;
                for (int i = 0; i < ringCount; i++) {
                    int b = i * RING_PF;
                    ringGpu[o++] = rings[b]; ringGpu[o++] = rings[b+1]; ringGpu[o++] = rings[b+2];
                    ringGpu[o++] = rings[b+4] > 0f ? rings[b+3] / rings[b+4] : 1f; // age normalized 0..1
                }
                ringRenderer.upload(ringGpu, ringCount);
                ringShader.use();
                ringShader.setMatrix4("u_mvp", WeatherRenderPipeline.sharedMVP);
                ringShader.setVec3("u_camera_pos", (float)cam.field_1352, (float)cam.field_1351, (float)cam.field_1350);
                ringShader.setFloat("u_sky_brightness", WeatherRenderPipeline.skyBrightness);
                ringRenderer.draw();
            }
        }

        // Drops
        if (dropCount > 0) {
            if (dropShader   == null) {
                dropShader   = ShaderProgram.load(
                    "assets/votiveweather/shaders/rainsplash.vsh",
                    "assets/votiveweather/shaders/rainsplash.fsh",
                    "in_vertex", "in_pos", "in_age", "in_scale");
            }
            if (dropRenderer == null) {
                dropRenderer = new InstancedParticleRenderer(DROP_IF);
                dropRenderer.initGL(3, 1, 1);
            }
            if (dropShader != null) {
                int o = 0;
                // Droplets move every tick, so the whole pool is repacked and uploaded each frame.
                // Unlike rings, droplets also receive the camera right and up vectors.
                for (int i = 0; i < dropCount; i++) {
                    int b = i * DROP_PF;
                    dropGpu[o++] = drops[b]; dropGpu[o++] = drops[b+1]; dropGpu[o++] = drops[b+2];
                    dropGpu[o++] = drops[b+7] > 0f ? drops[b+6] / drops[b+7] : 1f; // age normalized 0..1
                    dropGpu[o++] = drops[b+8];
                }
                dropRenderer.upload(dropGpu, dropCount);
                dropShader.use();
                dropShader.setMatrix4("u_mvp", WeatherRenderPipeline.sharedMVP);
                dropShader.setVec3("u_camera_pos", (float)cam.field_1352, (float)cam.field_1351, (float)cam.field_1350);
                dropShader.setVec3("u_right",
                    WeatherRenderPipeline.camRightX,
                    WeatherRenderPipeline.camRightY,
                    WeatherRenderPipeline.camRightZ);
                dropShader.setVec3("u_up",
                    WeatherRenderPipeline.camUpX,
                    WeatherRenderPipeline.camUpY,
                    WeatherRenderPipeline.camUpZ);
                dropShader.setFloat("u_sky_brightness", WeatherRenderPipeline.skyBrightness);
                dropRenderer.draw();
            }
        }

        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
    }
}
