/*
 * Simulates and draws up to 120 blocks lifted from the ground around a tornado's base. tick() ages
 * each block, then runs a rest phase (shaking and a small rise until its rise delay ends) and a
 * pull phase (swirl, suction and updraft forces). Every seventh active call it spawns a wave of
 * blocks sampled near the surface height. Per-block floats live in the flat array p, PF slots per
 * block, while three parallel arrays hold the state, model and layer at the same index. render()
 * interpolates previous and current values by the partial tick and draws through a lazily created
 * buffer that destroy() releases.
 */
package com.daldelin.weather.client.tornado;

import com.mojang.blaze3d.systems.RenderSystem;
import com.daldelin.weather.client.util.FastMath;
import com.daldelin.weather.client.util.HeightmapCache;

import java.util.SplittableRandom;

import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.minecraft.class_1087;
import net.minecraft.class_1921;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_4696;
import net.minecraft.class_5819;
import net.minecraft.class_7833;
import net.minecraft.class_9799;

import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

public final class TornadoBlockDebris {

    /**
     * Block debris tornado — blocks taken from the ground surface being sucked into the funnel.
     * Blocks are picked near the heightmap surface around the funnel base. New batches spawn every
     * 7 ticks so blocks are continuously being lifted.
     *
     */

    private static final int MAX = 120;
    /**
     * Floats per block, matching indices 0 to 25 below: block i owns p[i * 26] through p[i * 26 +
     * 25].
     */
    private static final int PF = 26;

    // ── Float indices ──
    private static final int PX = 0, PY = 1, PZ = 2;
    private static final int VX = 3, VY = 4, VZ = 5;
    private static final int AGE = 6, MAX_AGE = 7, SCALE = 8;
    private static final int RX = 9, RY = 10, RZ = 11;
    private static final int RSX = 12, RSY = 13;
    private static final int ALPHA = 14;
    private static final int SPAWN_Y = 15;
    private static final int RISE_DELAY = 16;
    private static final int PHASE = 17;
    /**
     * Previous-tick copies of position, rotation and alpha, used only by render() as the start of
     * interpolation.
     */
    private static final int PPX = 18, PPY = 19, PPZ = 20;
    private static final int PRX = 21, PRY = 22;
    private static final int PALPHA = 23;
    /**
     * SPAWN_X, SPAWN_Y and SPAWN_Z are fixed at spawn; render() uses them for the block position
     * and random seed, so the model's variant does not change while the block flies.
     */
    private static final int SPAWN_X = 24;
    private static final int SPAWN_Z = 25;
    /**
     * Sized MAX * PF = 3120 floats, allocated once and reused.
     */
    private static final float[] p = new float[MAX * PF];
    /**
     * Live blocks always occupy slots 0 to count - 1 in p and in the three parallel arrays,
     * because compact() keeps them dense.
     */
    private static int count = 0;
    /**
     * Advanced only on calls that pass every early return in tick(), so inactive or distant calls
     * delay the next wave.
     */
    private static int waveTick = 0;
    // ── Separate block data array ──
    private static final class_2680[] blockStates = new class_2680[MAX];
    private static final class_1087[] blockModels = new class_1087[MAX];
    private static final class_1921[] blockLayers = new class_1921[MAX];
    private static final SplittableRandom R = new SplittableRandom();
    /**
     * Scratch position shared by spawn sampling and rendering; each use overwrites it, so no value
     * carries over.
     */
    private static final class_2338.class_2339 MPOS = new class_2338.class_2339();
    private static final class_5819 RENDER_RANDOM = class_5819.method_43047();

    private static class_9799 sharedAllocator;
    private static class_4597.class_4598 cachedImmediate;

    // ═════════════════════════════════════════════════════════════════
    //  TICK
    // ═════════════════════════════════════════════════════════════════

    public static void tick() {
        // While the tornado is inactive or below stage 2, blocks only age out: no movement, no
        // previous-value copy and no spawning.
        if (!TornadoManager.isActive() || TornadoManager.getStage() < 2) {
            // Runs backwards because compact() moves the last block into slot i, and that block
            // was already handled this pass.
            for (int i = count - 1; i >= 0; i--) {
                int b = i * PF;
                p[b + AGE]++;
                if (p[b + AGE] >= p[b + MAX_AGE]) compact(i);
            }
            return;
        }

        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null || mc.field_1687 == null) return;
        // Past 250 blocks from the camera, tick() returns before the update loop, so existing
        // blocks neither move nor age.
        if (TornadoManager.distanceToCamera() > 250f) return;

        float torX     = TornadoManager.getPosX();
        float torZ     = TornadoManager.getPosZ();
        float baseR    = TornadoManager.getBaseRadius();
        float topR     = TornadoManager.getTopRadius();
        float groundY  = TornadoManager.getGroundY();
        float topY     = TornadoManager.getFunnelTopY();
        float height   = topY - groundY;
        float rotSpd   = TornadoManager.getRotationSpeed();

        // Update existing
        for (int i = count - 1; i >= 0; i--) {
            int b = i * PF;
            // Copied before any change so render() can blend from last tick to this one.
            p[b + PPX] = p[b + PX]; p[b + PPY] = p[b + PY]; p[b + PPZ] = p[b + PZ];
            p[b + PRX] = p[b + RX]; p[b + PRY] = p[b + RY]; p[b + PALPHA] = p[b + ALPHA];
            p[b + AGE]++;
            // For example, age 100 with MAX_AGE 100 gives life 1, and the block is removed.
            float life = p[b + AGE] / p[b + MAX_AGE];
            if (life >= 1f) { compact(i); continue; }

            // Phase 1: Rest
            if (p[b + AGE] < p[b + RISE_DELAY]) {
                // Example: RISE_DELAY 10 at age 5 gives 0.5, a shake amplitude of 0.03, and a lift
                // of 0.5 * 0.5 * 0.8 = 0.2 above SPAWN_Y.
                float restProgress = p[b + AGE] / p[b + RISE_DELAY];
                // Shake in place while loosening
                float shake = 0.06f * restProgress;
                p[b + PX] += (R.nextFloat() - 0.5f) * shake;
                p[b + PZ] += (R.nextFloat() - 0.5f) * shake;
                // Begin rising up toward tornado
                float riseStart = p[b + SPAWN_Y];
                // Set absolutely from the spawn height rather than accumulated, so the rest phase
                // rises by at most 0.8.
                p[b + PY] = riseStart + restProgress * restProgress * 0.8f;
                p[b + ALPHA] = 1f;
                p[b + RY] += p[b + RSY] * 0.5f * restProgress;
                p[b + RX] += (R.nextFloat() - 0.5f) * 3f * restProgress;
                continue;
            }

            // Phase 2: Pulled into the tornado
            float tornadoAge = p[b + AGE] - p[b + RISE_DELAY];
            // Always positive: the largest rise delay is 5 + 10 * 3 + 5 = 40, below the smallest
            // MAX_AGE of 100.
            float tornadoTotal = p[b + MAX_AGE] - p[b + RISE_DELAY];
            float tLife = tornadoAge / tornadoTotal;
            // Fully opaque for the first 65% of the pull phase, then a linear fade to 0; tLife
            // 0.825 gives 0.5.
            p[b + ALPHA] = tLife < 0.65f ? 1f : 1f - (tLife - 0.65f) / 0.35f;

            float dx = torX - p[b + PX], dz = torZ - p[b + PZ];
            float dist = (float)Math.sqrt(dx * dx + dz * dz);
            // Clamping keeps the unit vector and the forces from blowing up near the funnel axis.
            if (dist < 0.5f) dist = 0.5f;
            float nx = dx / dist, nz = dz / dist;
            float hFrac = Math.max(0f, Math.min(1f, (p[b + PY] - groundY) / Math.max(height, 1f)));
            // Cone radius interpolated from base to top by the block's clamped height fraction.
            float coneR = baseR + (topR - baseR) * hFrac;
            float radialNorm = dist / Math.max(coneR, 1f);
            // With rotSpd 1 and radialNorm 1: swirl 0.9, suction 0.35 / 1.5 ≈ 0.233, updraft 0.25
            // * 0.5 = 0.125. Swirl grows out to 1.5 radii, suction weakens with distance, and
            // updraft is zero beyond 1.5 radii.
            float tangStr = rotSpd * 0.9f * Math.min(radialNorm, 1.5f);
            float suctionStr = rotSpd * 0.35f / (1f + radialNorm * 0.5f);
            float updraft = radialNorm < 1.5f ? rotSpd * 0.25f * (1.5f - radialNorm) : 0f;

            // (-nz, nx) is perpendicular to the inward direction (nx, nz) and gives the circular
            // motion; the 0.04 subtracted on Y acts as gravity.
            p[b + VX] += (-nz * tangStr + nx * suctionStr) * 0.04f;
            p[b + VZ] += (nx * tangStr + nz * suctionStr) * 0.04f;
            p[b + VY] += (updraft - 0.04f) * 0.04f;
            // Per-tick damping caps speed at a level set by the forces instead of letting it grow
            // without bound.
            p[b + VX] *= 0.95f; p[b + VY] *= 0.96f; p[b + VZ] *= 0.95f;
            p[b + PX] += p[b + VX]; p[b + PY] += p[b + VY]; p[b + PZ] += p[b + VZ];
            p[b + RX] += p[b + RSX]; p[b + RY] += p[b + RSY];

            // dist was measured before this tick's move.
            if (p[b + PY] > topY + 10f || dist > 200f) compact(i);
        }

        // ── Spawn wave of "settle then lift" debris ──
        waveTick++;
        if (waveTick % 7 != 0) return;
        // ── Wave spawn: 6-11 blocks per wave, spread out and delayed ──
        int waveSize = 6 + R.nextInt(6);
        float waveAngle = R.nextFloat() * 6.283f;
        float angleSpread = 2f + R.nextFloat() * 2.5f;

        // Stops once MAX blocks are alive, and the rest of the wave is dropped.
        for (int s = 0; s < waveSize && count < MAX; s++) {
            float angle = waveAngle + (s / (float) waveSize) * angleSpread;
            // Spawn distance is 0.6 to 1.6 base radii from the funnel center.
            float spawnR = baseR * (0.6f + R.nextFloat() * 1.0f);
            float wx = torX + FastMath.cos(angle) * spawnR;
            float wz = torZ + FastMath.sin(angle) * spawnR;
            int gy = HeightmapCache.getTopY((int) Math.floor(wx), (int) Math.floor(wz));

            class_2680 state = null;
            for (int dy = -1; dy <= 3; dy++) {
                MPOS.method_10103((int) Math.floor(wx), gy - dy, (int) Math.floor(wz));
                class_2680 candidate = mc.field_1687.method_8320(MPOS);
                if (!candidate.method_26215() && !candidate.method_31709()
                        && candidate.method_26227().method_15769()
                        && candidate.method_26225()
                        && candidate.method_26234(mc.field_1687, MPOS)) {
                    class_1087 model = mc.method_1541().method_3349(candidate);
                    if (model != null && model != mc.method_1541().method_3351().method_3333().method_4744()) {
                        state = candidate;
                        break;
                    }
                }
            }
            // A column with no accepted block is skipped, so a wave can spawn fewer blocks than
            // waveSize.
            if (state == null) continue;

            int b = count * PF;
            p[b + PX] = wx + (R.nextFloat() - 0.5f) * 0.5f;
            p[b + PY] = gy;
            p[b + PZ] = wz + (R.nextFloat() - 0.5f) * 0.5f;
            p[b + SPAWN_X] = p[b + PX]; p[b + SPAWN_Y] = gy; p[b + SPAWN_Z] = p[b + PZ];

            p[b + VX] = 0f; p[b + VY] = 0f; p[b + VZ] = 0f;
            p[b + SCALE] = 0.5f + R.nextFloat() * 0.35f;
            p[b + ALPHA] = 1f;
            p[b + MAX_AGE] = 100f + R.nextInt(60);
            p[b + AGE] = 0f;

            // Wave delays: increasing with each spawn + random offset
            p[b + RISE_DELAY] = 5f + (float) s * 3f + R.nextFloat() * 5f;

            p[b + PHASE] = angle;

            p[b + RX] = R.nextFloat() * 20f - 10f;
            p[b + RY] = R.nextFloat() * 360f;
            p[b + RSX] = 3f + R.nextFloat() * 8f;
            p[b + RSY] = 3f + R.nextFloat() * 8f;

            // Previous values equal current ones, so the first frame does not blend from the
            // slot's former occupant.
            p[b + PPX] = p[b + PX]; p[b + PPY] = p[b + PY]; p[b + PPZ] = p[b + PZ];
            p[b + PRX] = p[b + RX]; p[b + PRY] = p[b + RY];
            p[b + PALPHA] = 1f;

            blockStates[count] = state;
            blockModels[count] = mc.method_1541().method_3349(state);
            blockLayers[count] = class_4696.method_29359(state);
            count++;
        }
    }

    /**
     * Removes in constant time by copying the last block's floats and references into slot i;
     * block order is not kept, and the vacated last slot is nulled.
     */
    private static void compact(int i) {
        int last = count - 1;
        if (i < last) {
            System.arraycopy(p, last * PF, p, i * PF, PF);
            blockStates[i] = blockStates[last];
            blockModels[i] = blockModels[last];
            blockLayers[i] = blockLayers[last];
        }
        blockStates[last] = null; blockModels[last] = null; blockLayers[last] = null;
        count--;
    }

    // ═════════════════════════════════════════════════════════════════
    //  RENDER
    // ═════════════════════════════════════════════════════════════════

    public static void render(WorldRenderContext context) {
        if (count == 0) return;
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null) return;
        class_243 cam = context.camera().method_19326();
        float t = context.tickCounter().method_60637(true);

        // A fresh matrix stack per frame, holding camera-relative transforms only.
        class_4587 matrices = new class_4587();

        // Reuse the cached immediate from previous frames, or create one
        if (sharedAllocator == null) {
            sharedAllocator = new class_9799(512 * 1024);
            cachedImmediate = class_4597.method_22991(sharedAllocator);
        }
        class_4597.class_4598 immediate = cachedImmediate;

        for (int i = 0; i < count; i++) {
            int b = i * PF;
            class_2680 state = blockStates[i];
            if (state == null || state.method_26215()) continue;

            float ix = p[b + PPX] + (p[b + PX] - p[b + PPX]) * t;
            float iy = p[b + PPY] + (p[b + PY] - p[b + PPY]) * t;
            float iz = p[b + PPZ] + (p[b + PZ] - p[b + PPZ]) * t;
            float irx = p[b + PRX] + (p[b + RX] - p[b + PRX]) * t;
            float iry = p[b + PRY] + (p[b + RY] - p[b + PRY]) * t;
            float ia = p[b + PALPHA] + (p[b + ALPHA] - p[b + PALPHA]) * t;
            if (ia < 0.05f) continue;

            float x = (float)(ix - cam.field_1352), y = (float)(iy - cam.field_1351), z = (float)(iz - cam.field_1350);
            // 40000 is 200 squared, so blocks more than 200 blocks from the camera are skipped.
            if (x * x + y * y + z * z > 40000f) continue;

            matrices.method_22903();
            matrices.method_46416(x, y, z);
            matrices.method_22905(p[b + SCALE], p[b + SCALE], p[b + SCALE]);
            matrices.method_22907(class_7833.field_40716.rotationDegrees(iry));
            matrices.method_22907(class_7833.field_40714.rotationDegrees(irx));
            // Moves the unit model's center to the origin, so the scale and rotations above act
            // about the block's center.
            matrices.method_46416(-0.5f, -0.5f, -0.5f);

            class_1087 model = blockModels[i];
            class_1921 layer = blockLayers[i];
            if (model == null || layer == null) {
                continue;
            }

            class_4588 consumer = immediate.getBuffer(layer);

            MPOS.method_10103((int)p[b + SPAWN_X], (int)p[b + SPAWN_Y], (int)p[b + SPAWN_Z]);
            // The seed comes from the spawn position, so each block keeps the same model variant
            // for its whole life.
            long seed = state.method_26190(MPOS);
            RENDER_RANDOM.method_43052(seed);

            mc.method_1541().method_3350().method_3374(
                    mc.field_1687, model, state, MPOS, matrices, consumer, false,
                    RENDER_RANDOM, seed, class_4608.field_21444);

            matrices.method_22909();
        }
        // Draws everything batched in the loop at once, then leaves GL with no program, vertex
        // array or array buffer bound, blending on, depth test on, depth writes off and culling
        // off.
        immediate.method_22993();
        GL20.glUseProgram(0);
        GL30.glBindVertexArray(0);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
    }

    /**
     * Empties the pool and releases the render allocator; render() will create a new one on its
     * next call.
     */
    public static void destroy() {
        count = 0;
        for (int i = 0; i < MAX; i++) { blockStates[i] = null; blockModels[i] = null; blockLayers[i] = null; }
        if (sharedAllocator != null) {
            // Errors while closing are ignored, and the fields are cleared either way.
            try { sharedAllocator.close(); } catch (Exception ignored) {}
        }
        sharedAllocator = null;
        cachedImmediate = null;
    }

    private TornadoBlockDebris() {}
}
