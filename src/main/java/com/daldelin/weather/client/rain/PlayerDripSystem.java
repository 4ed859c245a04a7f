package com.daldelin.weather.client.rain;

import com.mojang.blaze3d.systems.RenderSystem;
import com.daldelin.weather.client.WeatherManager;
import com.daldelin.weather.client.compat.CPMCompat;
import com.daldelin.weather.client.render.InstancedParticleRenderer;
import com.daldelin.weather.client.render.ShaderProgram;
import com.daldelin.weather.client.render.WeatherRenderPipeline;
import com.daldelin.weather.client.tornado.TornadoManager;
import com.daldelin.weather.client.util.FastMath;
import com.daldelin.weather.client.util.HeightmapCache;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SplittableRandom;
import java.util.UUID;

import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.minecraft.class_1304;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_742;

/**
 * Spawns water-drip particles from a player's model parts (head, body, arms,
 * legs) and from held items based on accumulated wetness.
 *
 * <p>Each of the 6 player model parts has an independent spawn cooldown.
 * Each non-empty hand drips using its arm's wetness, with its own cooldown
 * independent of the body parts.
 *
 * <p>Drip particles use a simple pool with gravity-fall physics, rendered
 * with the playerdrip shader.
 *
 * <p>Particle format per drip (12 floats):
 * <pre>
 *  0-2:  pos (world XYZ)
 *  3-5:  vel (XYZ)
 *  6:    age
 *  7:    maxAge
 *  8:    scale
 *  9-11: previous position XYZ (for render interpolation)
 * </pre>
 *
 * <p>Client-only. No server involvement.
 */
public final class PlayerDripSystem {

    private PlayerDripSystem() {}

    private static final int   DRIP_PF  = 12;
    private static final int   DRIP_IF  = 5;
    private static final int   MAX_DRIPS = 128;

    /**
     * CPU pool holds DRIP_PF floats per drip. Only the first dripCount entries are live.
     */
    private static final float[]             drips    = new float[MAX_DRIPS * DRIP_PF];
    /**
     * GPU staging buffer holds DRIP_IF floats per drip: interpolated pos.xyz, normalized age and
     * scale.
     */
    private static final float[]             dripGpu  = new float[MAX_DRIPS * DRIP_IF];
    private static int                        dripCount = 0;

    private static final float GRAVITY = 0.025f;
    private static final float DRAG    = 0.985f;
    private static final SplittableRandom RAND = new SplittableRandom();

    /** Reusable scratch for the cooldown-cleanup pass. Avoids per-sweep alloc. */
    private static final Set<UUID>                         cleanupSet              = new HashSet<>();

    // =========================================================================
    // Per-player cooldowns (8 slots: 6 body parts + main hand + off hand)
    // =========================================================================

    private static final int COOLDOWN_SLOTS  = 8;
    /** Held-item slot indices appended after the 6 body parts. */
    private static final int MAIN_HAND_SLOT  = 6;
    private static final int OFF_HAND_SLOT   = 7;

    /**
     * One int[COOLDOWN_SLOTS] per player UUID, created on first spawn attempt and pruned in
     * tick().
     */
    private static final HashMap<UUID, int[]> playerCooldowns = new HashMap<>();

    /** Counts ticks between cooldown-map prunes. */
    private static int cooldownCleanupCounter = 0;

    // =========================================================================
    // Shader + renderer
    // =========================================================================

    private static ShaderProgram            shader;
    private static InstancedParticleRenderer renderer;

    // =========================================================================
    // Part local-space offsets (body parts only — held items use the offsets
    // passed to spawnHandDrip)
    // =========================================================================

    private static final float[][] PART_OFFSETS = {
            {  0.00f, 1.72f,  0.00f },   // HEAD
            {  0.00f, 1.15f,  0.00f },   // BODY
            { -0.38f, 1.15f,  0.00f },   // RIGHT_ARM
            {  0.38f, 1.15f,  0.00f },   // LEFT_ARM
            { -0.12f, 0.45f,  0.00f },   // RIGHT_LEG
            {  0.12f, 0.45f,  0.00f },   // LEFT_LEG
    };

    // Part indices referenced for the held-item hand wetness.
    private static final int PART_RIGHT_ARM = 2;
    private static final int PART_LEFT_ARM  = 3;

    // =========================================================================
    // Lifecycle
    // =========================================================================

    public static void destroy() {
        if (shader   != null) { shader.destroy();   shader   = null; }
        if (renderer != null) { renderer.destroy(); renderer = null; }
        // Clearing state here means a later tick() starts with an empty pool and fresh cooldowns.
        playerCooldowns.clear();
        cleanupSet.clear();
        dripCount = 0;
        cooldownCleanupCounter = 0;
    }

    // =========================================================================
    // Tick
    // =========================================================================

    public static void tick() {
        class_310 client = class_310.method_1551();

        final float windSpeed = WeatherManager.getWindSpeed();
        // Wind becomes a per-tick velocity nudge. A direction component of 1 at wind speed 10 adds
        // 0.03 per tick.
        final float windVx    = WeatherManager.getWindDirX() * windSpeed * 0.003f;
        final float windVz    = WeatherManager.getWindDirZ() * windSpeed * 0.003f;

        // Advance existing drip particles. Drips that reach the heightmap
        // top spawn a splash and are dropped. In-place compaction.
        int dripWrite = 0;
        for (int i = 0; i < dripCount; i++) {
            int base = i * DRIP_PF;
            drips[base + 6] += 1.0f;
            // Age advances before the expiry check, so a drip with maxAge N is advanced and drawn
            // for N-1 ticks. An expired drip is skipped before the copy-forward, which drops it
            // from the pool.
            if (drips[base + 6] >= drips[base + 7]) continue;

            // Save the position before integrating, so render() can lerp from the previous tick to
            // the current one.
            drips[base + 9]  = drips[base];
            drips[base + 10] = drips[base + 1];
            drips[base + 11] = drips[base + 2];

            // Gravity acts only on Y, and drag only on X/Z. Wind is added after drag, so a steady
            // wind settles toward a terminal horizontal speed instead of growing without bound.
            drips[base + 4] -= GRAVITY;
            drips[base + 3] *= DRAG;
            drips[base + 5] *= DRAG;
            drips[base + 3] += windVx;
            drips[base + 5] += windVz;

            // Per-particle tornado vortex.
            TornadoManager.applyVortex(drips, base, base + 1, base + 2,
                    base + 3, base + 4, base + 5);

            // Position integrates with the velocity after gravity, drag, wind and vortex have all
            // been applied this tick.
            drips[base    ] += drips[base + 3];
            drips[base + 1] += drips[base + 4];
            drips[base + 2] += drips[base + 5];

            // Ground collision is checked only while a world is loaded. Otherwise drips fall until
            // their age runs out.
            if (client != null && client.field_1687 != null) {
                int dripX = (int)Math.floor(drips[base]);
                int dripZ = (int)Math.floor(drips[base + 2]);
                int topY = HeightmapCache.getTopY(dripX, dripZ);
                // A drip at or below the column's top Y splashes slightly above that surface and
                // is dropped.
                if (drips[base + 1] <= topY) {
                    RainSplashParticleSystem.spawn(drips[base], (double)topY + 0.01, drips[base + 2]);
                    continue; // drop: don't copy forward
                }
            }

            // Compaction keeps the live drips packed at the front in their original order. The
            // copy is skipped while nothing has been dropped yet.
            if (dripWrite != i) {
                System.arraycopy(drips, base, drips, dripWrite * DRIP_PF, DRIP_PF);
            }
            dripWrite++;
        }
        dripCount = dripWrite;

        // Spawn new drips from wet players
        if (client == null || client.field_1687 == null) return;

        final List<class_742> players = client.field_1687.method_18456();

        // Age all cooldowns
        for (int[] cd : playerCooldowns.values()) {
            for (int i = 0; i < COOLDOWN_SLOTS; i++) {
                // Cooldowns tick down once per tick before spawning, so a cooldown set to N blocks
                // that slot for the next N ticks.
                if (cd[i] > 0) cd[i]--;
            }
        }

        // 2.5x drip rate when the wet rate reaches 1.0.
        final float wetRate    = WetManager.getWetRate();
        final boolean heavyRain = wetRate >= 1.0f;
        final float spawnMult   = heavyRain ? 2.5f : 1.0f;

        for (class_742 player : players) {
            UUID uuid = player.method_5667();

            if (!WetManager.isDripping(uuid)) continue;
            // Skip players with a custom model — particles attached to
            // vanilla part positions wouldn't follow it.
            if (CPMCompat.hasCustomModel(player)) continue;

            float intensity = WetManager.getDripIntensity(uuid);

            float bodyYaw = (float)Math.toRadians(player.field_6283);
            float cosY = FastMath.cos(bodyYaw);
            float sinY = FastMath.sin(bodyYaw);

            double px = player.method_23317();
            double py = player.method_23318();
            double pz = player.method_23321();

            // Body pitch for part world-space transform.
            float bodyPitchRad = WetManager.getBodyPitch(uuid);
            float cosPitch = FastMath.cos(bodyPitchRad);
            float sinPitch = FastMath.sin(bodyPitchRad);

            int[] cd = playerCooldowns.computeIfAbsent(uuid, k -> new int[COOLDOWN_SLOTS]);

            // ---- 6 body parts ----
            for (int p = 0; p < 6; p++) {
                if (cd[p] > 0) continue;

                float pw = WetManager.getPartWetness(uuid, p);

                if (pw < 0.3f) continue;
                // Spawn chance per tick is intensity * wetness * 0.05 * spawnMult. For example,
                // 1.0 * 1.0 * 0.05 * 2.5 gives 0.125 in heavy rain, and 0.8 * 0.5 * 0.05 gives
                // 0.02 otherwise.
                if (RAND.nextFloat() > intensity * pw * 0.05f * spawnMult) continue;
                // A full pool ends this player's part loop; later parts cannot fit either.
                if (dripCount >= MAX_DRIPS) break;

                // Jittered local offset of the part
                float lx = PART_OFFSETS[p][0] + (RAND.nextFloat() - 0.5f) * 0.15f;
                float ly = PART_OFFSETS[p][1] + (RAND.nextFloat() - 0.5f) * 0.10f;
                float lz = PART_OFFSETS[p][2] + (RAND.nextFloat() - 0.5f) * 0.15f;

                // Rotate X pitch around the pivot
                float pivotY = 0.75f;
                float relY = ly - pivotY;
                float pitchedY = relY * cosPitch - lz * sinPitch;
                float pitchedZ = relY * sinPitch + lz * cosPitch;
                ly = pitchedY + pivotY;
                lz = pitchedZ;

                // Yaw rotation about the vertical axis, after pitch, maps the local offset into
                // world X/Z around the player's position.
                float wx = (float)(px + (lx * cosY - lz * sinY));
                float wy = (float)(py + ly);
                float wz = (float)(pz + (lx * sinY + lz * cosY));

                int b = dripCount * DRIP_PF;
                drips[b     ] = wx;
                drips[b + 1 ] = wy;
                drips[b + 2 ] = wz;
                // Drips start almost still, with a tiny sideways spread and a slight downward
                // speed, so they fall from gravity rather than launch.
                drips[b + 3 ] = (RAND.nextFloat() - 0.5f) * 0.004f;
                drips[b + 4 ] = -0.005f;
                drips[b + 5 ] = (RAND.nextFloat() - 0.5f) * 0.004f;
                drips[b + 6 ] = 0f;
                // Lifetime is 30..70 ticks; nextInt(41) yields 0..40.
                drips[b + 7 ] = 30f + RAND.nextInt(41);
                // Scale is in the range 0.06..0.12.
                drips[b + 8 ] = 0.06f + RAND.nextFloat() * 0.06f;
                drips[b + 9 ] = wx;
                drips[b + 10] = wy;
                drips[b + 11] = wz;
                dripCount++;

                // Cooldown is 6..15 ticks in heavy rain and 12..27 otherwise.
                cd[p] = heavyRain ? (6  + RAND.nextInt(10)) : (12 + RAND.nextInt(16));
            }

            // ---- Main hand ----
            if (dripCount < MAX_DRIPS) {
                // The main hand sits at +X and reads LEFT_ARM wetness, the same side as that
                // part's +0.38 offset. The off hand mirrors it at -X with RIGHT_ARM.
                spawnHandDrip(player, uuid, intensity, spawnMult, heavyRain, cd,
                        cosY, sinY, px, py, pz,
                        class_1304.field_6173, MAIN_HAND_SLOT,
                        0.4f, 0.7f, 0.1f,
                        PART_LEFT_ARM);
            }

            // ---- Off hand ----
            if (dripCount < MAX_DRIPS) {
                spawnHandDrip(player, uuid, intensity, spawnMult, heavyRain, cd,
                        cosY, sinY, px, py, pz,
                        class_1304.field_6171, OFF_HAND_SLOT,
                        -0.4f, 0.7f, 0.1f,
                        PART_RIGHT_ARM);
            }

            // Pool full: stop processing further players.
            if (dripCount >= MAX_DRIPS) break;
        }

        // Prune stale cooldown entries.
        if (++cooldownCleanupCounter >= 20 || playerCooldowns.size() > 200) {
            cooldownCleanupCounter = 0;
            cleanupSet.clear();
            for (class_742 p : players) cleanupSet.add(p.method_5667());
            // Only players present in this tick's list keep their cooldowns. A player who returns
            // starts again with all slots at zero.
            playerCooldowns.keySet().retainAll(cleanupSet);
        }
    }

    /**
     * Attempts to spawn a drip from a held item (main hand or off hand).
     * Mirrors the body-part drip formula but uses the given arm's wetness.
     * Skipped silently if the hand is empty or on cooldown.
     */
    private static void spawnHandDrip(class_742 player,
                                      UUID uuid,
                                      float intensity,
                                      float spawnMult,
                                      boolean heavyRain,
                                      int[] cd,
                                      float cosY, float sinY,
                                      double px, double py, double pz,
                                      class_1304 slot, int cooldownIdx,
                                      float localX, float localY, float localZ,
                                      int partIdx) {
        // Hand slots have their own cooldown index (6 or 7), separate from the arm part's slot.
        if (cd[cooldownIdx] > 0) return;

        if (player.method_6118(slot).method_7960()) return;

        // Each hand drips from its corresponding arm's wetness accumulator.
        float pw = WetManager.getPartWetness(uuid, partIdx);

        if (pw < 0.3f) return;
        if (RAND.nextFloat() > intensity * pw * 0.05f * spawnMult) return;
        // The pool can fill between the caller's check and this point, so it is checked again
        // here.
        if (dripCount >= MAX_DRIPS) return;

        float lx = localX + (RAND.nextFloat() - 0.5f) * 0.10f;
        float ly = localY + (RAND.nextFloat() - 0.5f) * 0.08f;
        float lz = localZ + (RAND.nextFloat() - 0.5f) * 0.10f;

        // Held-item drips use yaw only; unlike body parts, they get no pitch transform.
        float wx = (float)(px + (lx * cosY - lz * sinY));
        float wy = (float)(py + ly);
        float wz = (float)(pz + (lx * sinY + lz * cosY));

        int b = dripCount * DRIP_PF;
        drips[b     ] = wx;
        drips[b + 1 ] = wy;
        drips[b + 2 ] = wz;
        drips[b + 3 ] = (RAND.nextFloat() - 0.5f) * 0.004f;
        drips[b + 4 ] = -0.005f;
        drips[b + 5 ] = (RAND.nextFloat() - 0.5f) * 0.004f;
        drips[b + 6 ] = 0f;
        drips[b + 7 ] = 30f + RAND.nextInt(41);
        drips[b + 8 ] = 0.06f + RAND.nextFloat() * 0.06f;
        drips[b + 9 ] = wx;
        drips[b + 10] = wy;
        drips[b + 11] = wz;
        dripCount++;

        // Uses the same cooldown ranges as the body parts.
        cd[cooldownIdx] = heavyRain ? (6 + RAND.nextInt(10)) : (12 + RAND.nextInt(16));
    }

    // =========================================================================
    // GL init
    // =========================================================================

    public static void ensureInit() {
        if (shader == null) {
            shader = ShaderProgram.load(
                    "assets/votiveweather/shaders/playerdrip.vsh",
                    "assets/votiveweather/shaders/playerdrip.fsh",
                    "in_vertex", "in_pos", "in_age", "in_scale");
        }
        if (renderer == null) {
            // 5 floats per instance: pos.xyz + age + scale
            renderer = new InstancedParticleRenderer(5);
            // Attribute sizes 3 + 1 + 1 must add up to the 5 floats per instance written in
            // render().
            renderer.initGL(3, 1, 1);
        }
    }

    // =========================================================================
    // Render
    // =========================================================================

    public static void render(WorldRenderContext context) {
        if (dripCount == 0) return;
        ensureInit();
        // Rendering is skipped while the shader is unavailable.
        if (shader == null) return;

        // Upload interpolated instance data.
        float t = context.tickCounter().method_60637(true);
        int o = 0;
        for (int i = 0; i < dripCount; i++) {
            int b = i * DRIP_PF;
            float px = drips[b + 9];
            float cx = drips[b    ];
            float py = drips[b + 10];
            float cy = drips[b + 1];
            float pz = drips[b + 11];
            float cz = drips[b + 2];
            dripGpu[o++] = px + (cx - px) * t;
            dripGpu[o++] = py + (cy - py) * t;
            dripGpu[o++] = pz + (cz - pz) * t;
            float maxAge = drips[b + 7];
            // Age is normalized to 0..1 for the shader. A zero maxAge is treated as fully aged.
            dripGpu[o++] = maxAge > 0f ? drips[b + 6] / maxAge : 1f;
            dripGpu[o++] = drips[b + 8];
        }
        // dripGpu is packed densely, dripCount * 5 floats, in the same order as the drip pool.
        renderer.upload(dripGpu, dripCount);

        class_243 cam = context.camera().method_19326();

        // Depth-tested without depth writes, alpha-blended, no culling.
        RenderSystem.enableDepthTest();
        // Drips test against depth without writing it, so overlapping translucent drips don't hide
        // one another.
        RenderSystem.depthMask(false);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableCull();

        shader.use();
        shader.setMatrix4("u_mvp", WeatherRenderPipeline.sharedMVP);
        shader.setVec3("u_camera_pos",   (float)cam.field_1352, (float)cam.field_1351, (float)cam.field_1350);
        shader.setVec3("u_camera_right",
                WeatherRenderPipeline.camRightX,
                WeatherRenderPipeline.camRightY,
                WeatherRenderPipeline.camRightZ);
        shader.setFloat("u_sky_brightness", WeatherRenderPipeline.skyBrightness);

        renderer.draw();

        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
    }
}
