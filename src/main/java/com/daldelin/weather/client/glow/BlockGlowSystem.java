/*
 * Draws soft coloured glow discs around light-emitting blocks near the player. tick() scans a box
 * around the player a few X-slices per call and stages matching block states in tempSrc. When the
 * last slice is done, commitScan keeps the MAX_BLOCKS nearest entries via quickselect and copies
 * them into blockSrc, which the render passes read until the next commit. render and renderBeacons
 * both call drawBlockDiscs with different distance ranges, sizes and fades, and it emits
 * camera-facing discs through addDisc. Weather state from the other managers sets weatherBoost,
 * which widens the scan radius, enables the beacon pass and raises intensity; all of this state is
 * static and shared between tick and rendering.
 */
package com.daldelin.weather.client.glow;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.daldelin.weather.client.DaldelinWeatherClient;
import com.daldelin.weather.client.blizzard.BlizzardManager;
import com.daldelin.weather.client.fog.FogManager;
import com.daldelin.weather.client.rain.RainManager;
import com.daldelin.weather.client.render.WeatherRenderPipeline;
import com.daldelin.weather.client.storm.StormManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.minecraft.class_1792;
import net.minecraft.class_1802;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_2741;
import net.minecraft.class_286;
import net.minecraft.class_287;
import net.minecraft.class_289;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_310;
import net.minecraft.class_757;
import net.minecraft.class_8251;
import net.minecraft.class_9801;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;

/**
 * Static-only holder; the private constructor prevents instances.
 */
public final class BlockGlowSystem {
    private BlockGlowSystem() {}

    // Disc rendering params
    private static final int MAX_BLOCKS = 300;
    /**
     * Scan radius in blocks in calm weather. Radius 20 gives a 41-block square, so at 12 slices
     * per tick a full scan takes 4 ticks (slices 0-11, 12-23, 24-35, 36-40).
     */
    private static final int RADIUS_NORMAL = 20;
    /**
     * Radius used when badWeather is set: diameter 81, so a scan spans 7 ticks and each slice
     * probes 81 × 21 positions.
     */
    private static final int RADIUS_BEACON = 40;
    /**
     * Half-height of the scan box; floor(py)-10 to floor(py)+10 inclusive is 21 layers.
     */
    private static final int SCAN_Y_RANGE = 10;
    /**
     * Disc resolution: each disc is 16 triangles, or 48 vertices.
     */
    private static final int SEGMENTS = 16;
    private static final int SLICES_PER_TICK = 12;

    // Precomputed cos/sin for segments (16 segments + closure)
    private static final float[] COS_TABLE = new float[SEGMENTS + 1];
    /**
     * Entry SEGMENTS holds angle 2π, equal to entry 0, so segment i can read entry i+1 without
     * wrapping the index.
     */
    private static final float[] SIN_TABLE = new float[SEGMENTS + 1];
    static {
        for (int i = 0; i <= SEGMENTS; ++i) {
            double angle = 2.0 * Math.PI * i / SEGMENTS;
            COS_TABLE[i] = (float) Math.cos(angle);
            SIN_TABLE[i] = (float) Math.sin(angle);
        }
    }

    // --- Block positions entirely in float (no int round-trip) ---
    // 8 floats per block: x, y, z, r, g, b, phase, sizeScale
    private static final int BPF = 8; // block params fields
    /**
     * Committed glow list read by drawBlockDiscs. Only entries 0..blockCount-1 are valid, and they
     * stay untouched until the next commitScan, so rendering never reads a half-finished scan.
     */
    private static final float[] blockSrc = new float[MAX_BLOCKS * BPF]; // float source buffer
    private static int blockCount = 0;

    // Scan results accumulate here until a full scan completes
    private static final int TEMP_MAX = 4000;
    /**
     * Staging buffer filled across several ticks. Once TEMP_MAX entries are stored, the scan loops
     * stop early and later positions in that cycle are dropped.
     */
    private static final float[] tempSrc = new float[TEMP_MAX * BPF];
    /**
     * Squared distance per staged entry, filled by commitScan. tempOrd holds staged indices, which
     * quickselect permutes instead of moving the 8-float records.
     */
    private static final float[] tempDist = new float[TEMP_MAX];
    private static final int[] tempOrd = new int[TEMP_MAX];
    private static int scanTempCount = 0;

    // Scan state
    private static int scanSlice = 0;
    /**
     * These are captured from the player position at the start of each cycle. Moving mid-cycle
     * does not shift the box, so all slices of one cycle cover the same area.
     */
    private static int scanDiameter = 0;
    private static int scanBaseX, scanBaseZ, scanBaseY, scanTopY;
    /**
     * Reused mutable position, so no object is allocated per probed block. The air-above check
     * rewrites it, which is harmless because each probe sets it again before reading.
     */
    private static final class_2338.class_2339 mPos = new class_2338.class_2339();

    // Shared identity matrix for vertex positions
    private static final Matrix4f IDENTITY = new Matrix4f();

    /**
     * True when weatherBoost exceeds 0.3. It selects the larger scan radius and the shorter near
     * range, and it enables renderBeacons.
     */
    private static boolean badWeather = false;
    private static float weatherBoost = 0;
    private static float intensity = 0;

    public static float getIntensity() { return intensity; }

    // Glowing block → float[]{r, g, b, sizeScale}
    private static final Map<class_2248, float[]> GLOW_BLOCKS = new HashMap<>();
    /**
     * Blocks whose glow depends on their lit property; tick skips them while it is false.
     */
    private static final Set<class_2248> LIT_CHECK = new HashSet<>();
    static {
        // Orange
        GLOW_BLOCKS.put(class_2246.field_10336,        new float[]{1.0f, 0.533f, 0.125f, 0.6f});
        GLOW_BLOCKS.put(class_2246.field_10099,        new float[]{1.0f, 0.533f, 0.125f, 0.6f});
        // Cyan
        GLOW_BLOCKS.put(class_2246.field_22092,        new float[]{0, 0.8f, 0.867f, 0.6f});
        GLOW_BLOCKS.put(class_2246.field_22093,        new float[]{0, 0.8f, 0.867f, 0.6f});
        // Bright, raised glow height offset handled in scan
        GLOW_BLOCKS.put(class_2246.field_16541,        new float[]{1.0f, 0.816f, 0.44f, 1.0f});
        GLOW_BLOCKS.put(class_2246.field_22110,        new float[]{0, 0.8f, 0.867f, 1.0f});
        GLOW_BLOCKS.put(class_2246.field_10171,        new float[]{1.0f, 0.867f, 0.267f, 1.0f});
        GLOW_BLOCKS.put(class_2246.field_10174,        new float[]{0.8f, 0.94f, 1.0f, 1.0f});
        GLOW_BLOCKS.put(class_2246.field_22122,        new float[]{1.0f, 0.75f, 0.4f, 0.8f});
        // Only glows with air above (checked in scan)
        GLOW_BLOCKS.put(class_2246.field_10164,        new float[]{1.0f, 0.4f, 0f, 1.2f});
        // Only glow when their lit property is set
        GLOW_BLOCKS.put(class_2246.field_17350,        new float[]{1.0f, 0.6f, 0.15f, 0.9f});
        GLOW_BLOCKS.put(class_2246.field_23860,        new float[]{0, 0.8f, 0.867f, 0.9f});
        LIT_CHECK.add(class_2246.field_17350);
        LIT_CHECK.add(class_2246.field_23860);
        // Red, also only when lit
        GLOW_BLOCKS.put(class_2246.field_10523,        new float[]{1.0f, 0f, 0f, 0.5f});
        GLOW_BLOCKS.put(class_2246.field_10301,        new float[]{1.0f, 0f, 0f, 0.5f});
        LIT_CHECK.add(class_2246.field_10523);
        LIT_CHECK.add(class_2246.field_10301);
        GLOW_BLOCKS.put(class_2246.field_10009,        new float[]{1.0f, 0.6f, 0.1f, 0.9f});
        // Purple
        GLOW_BLOCKS.put(class_2246.field_22423,        new float[]{0.6f, 0.1f, 0.9f, 0.7f});
        GLOW_BLOCKS.put(class_2246.field_23152,        new float[]{0.6f, 0.1f, 0.9f, 0.6f});
        GLOW_BLOCKS.put(class_2246.field_27161,        new float[]{0.7f, 0.4f, 0.9f, 0.7f});
    }

    // Held item light: item → float[]{r, g, b, sizeScale}
    public static final Map<class_1792, float[]> HELD_LIGHT = new HashMap<>();
    static {
        HELD_LIGHT.put(class_1802.field_8810,          new float[]{1.0f, 0.533f, 0.125f, 0.5f});
        HELD_LIGHT.put(class_1802.field_22001,         new float[]{0, 0.8f, 0.867f, 0.5f});
        HELD_LIGHT.put(class_1802.field_16539,         new float[]{1.0f, 0.816f, 0.44f, 0.6f});
        HELD_LIGHT.put(class_1802.field_22016,         new float[]{0, 0.8f, 0.867f, 0.6f});
    }

    // ==================== TICK UPDATE ====================

    public static void tick() {
        class_310 mc = class_310.method_1551();
        // Nothing is scanned until both references exist, and the scan state is left as it was.
        if (mc.field_1687 == null || mc.field_1724 == null) return;

        double px = mc.field_1724.method_23317();
        double py = mc.field_1724.method_23320();
        double pz = mc.field_1724.method_23321();

        // weatherBoost takes the strongest active effect rather than a sum. Blizzard gives its own
        // intensity, rain 0.5, fog 0.6 and storm 0.8, so rain plus storm gives 0.8.
        weatherBoost = 0f;
        if (BlizzardManager.isEnabled()) weatherBoost = Math.max(weatherBoost, BlizzardManager.getIntensity());
        if (RainManager.isActivelyEnabled()) weatherBoost = Math.max(weatherBoost, 0.5f);
        if (FogManager.isEnabled()) weatherBoost = Math.max(weatherBoost, 0.6f);
        if (StormManager.isActivelyEnabled()) weatherBoost = Math.max(weatherBoost, 0.8f);
        badWeather = weatherBoost > 0.3f;

        // Dimmer by day, slightly brighter in bad weather
        float sunHeight = WeatherRenderPipeline.sunDirXZ;
        // Maps sunDirXZ to the range 0..1: 0.2 gives 0.3·2 = 0.6, -0.1 or below gives 0, and 0.4
        // or above gives 1. For example, dayFactor 0.6 with storm boost 0.8 gives intensity 1 −
        // 0.42 + 0.12 = 0.70.
        float dayFactor = Math.max(0f, Math.min(1f, (sunHeight + 0.1f) * 2.0f));
        intensity = Math.min(1.0f - dayFactor * 0.7f + weatherBoost * 0.15f, 1.0f);
        // When too dim, resetting scanSlice makes the next bright tick start a fresh cycle instead
        // of resuming a stale one.
        if (intensity < 0.1f) { scanSlice = 0; return; }

        // Start new scan cycle
        if (scanSlice == 0) {
            int radius = badWeather ? RADIUS_BEACON : RADIUS_NORMAL;
            scanDiameter = radius * 2 + 1;
            scanBaseX = (int) Math.floor(px) - radius;
            scanBaseZ = (int) Math.floor(pz) - radius;
            scanBaseY = (int) Math.floor(py) - SCAN_Y_RANGE;
            scanTopY = (int) Math.floor(py) + SCAN_Y_RANGE;
            scanTempCount = 0;
        }

        // Scan a batch of X-slices
        int endSlice = Math.min(scanSlice + SLICES_PER_TICK, scanDiameter);
        for (int ix = scanSlice; ix < endSlice && scanTempCount < TEMP_MAX; ++ix) {
            int wx = scanBaseX + ix;
            for (int iz = 0; iz < scanDiameter && scanTempCount < TEMP_MAX; ++iz) {
                int wz = scanBaseZ + iz;
                for (int wy = scanBaseY; wy <= scanTopY && scanTempCount < TEMP_MAX; ++wy) {
                    mPos.method_10103(wx, wy, wz);
                    class_2680 state = mc.field_1687.method_8320(mPos);
                    class_2248 block = state.method_26204();
                    float[] props = GLOW_BLOCKS.get(block);
                    if (props == null) continue;

                    // Check lit state
                    if (LIT_CHECK.contains(block)) {
                        try {
                            // Skips states whose lit property is false. If the lookup throws
                            // IllegalArgumentException because the state lacks the property, the
                            // block is skipped as well.
                            if (!state.method_11654(class_2741.field_12548)) continue;
                        } catch (IllegalArgumentException e) { continue; }
                    }

                    // Must have air above
                    if (block == class_2246.field_10164) {
                        // Probes the block directly above; the next loop iteration sets the
                        // position again.
                        mPos.method_10103(wx, wy + 1, wz);
                        if (!mc.field_1687.method_8320(mPos).method_26215()) continue;
                    }

                    // Hashes the integer coordinates into a per-block value; the int products may
                    // wrap, which only changes the hash. Scaling by 1e-9 and taking the fractional
                    // part gives a value in [0, 1).
                    float phase = ((wx * 73856093 ^ wy * 19349663 ^ wz * 83492791) * 0.000000001f);
                    phase = phase - (float) Math.floor(phase);

                    int b = scanTempCount * BPF;
                    // Height of the glow centre within the block: 0.25 above the base for these
                    // two blocks and 0.75 for all others.
                    float yOff = (block == class_2246.field_16541 || block == class_2246.field_22110) ? 0.25f : 0.75f;
                    tempSrc[b]     = wx + 0.5f;
                    tempSrc[b + 1] = wy + yOff;
                    tempSrc[b + 2] = wz + 0.5f;
                    tempSrc[b + 3] = props[0]; // r
                    tempSrc[b + 4] = props[1]; // g
                    tempSrc[b + 5] = props[2]; // b
                    tempSrc[b + 6] = phase;     // phase
                    tempSrc[b + 7] = props[3]; // sizeScale
                    scanTempCount++;
                }
            }
        }
        // Progress is recorded even when TEMP_MAX stopped the loops, so the cycle still finishes
        // and commits what it collected.
        scanSlice = endSlice;

        // Scan complete — commit to blockSrc
        if (scanSlice >= scanDiameter) {
            // Distances use the current position, while the box was placed from the position at
            // the start of the cycle.
            commitScan(px, py, pz);
            scanSlice = 0;
        }
    }

    /**
     * Ranks staged entries by squared distance to the given point and copies up to MAX_BLOCKS of
     * the nearest into blockSrc. With 500 staged, quickselect moves the 300 nearest indices into
     * tempOrd[0..299] in no particular order; with 120 staged, all are kept in scan order.
     */
    private static void commitScan(double px, double py, double pz) {
        int tc = scanTempCount;

        // Compute distances into reusable buffers
        for (int i = 0; i < tc; ++i) {
            int b = i * BPF;
            float dx = tempSrc[b] - (float) px;
            float dy = tempSrc[b + 1] - (float) py;
            float dz = tempSrc[b + 2] - (float) pz;
            tempDist[i] = dx * dx + dy * dy + dz * dz;
            tempOrd[i] = i;
        }

        // Quickselect to find MAX_BLOCKS nearest
        int keep = Math.min(MAX_BLOCKS, tc);
        if (keep < tc) {
            // Selection is needed only when more entries were found than blockSrc can hold.
            quickselect(0, tc - 1, keep);
        }

        // Copy winners float array — zero allocation
        for (int i = 0; i < keep; ++i) {
            int src = tempOrd[i] * BPF;
            int dst = i * BPF;
            System.arraycopy(tempSrc, src, blockSrc, dst, BPF);
        }
        blockCount = keep;
    }

    /**
     * Hoare-partition selection over tempOrd[lo..hi], keyed by tempDist. Afterwards, every index
     * left of position k has a distance no greater than any index at or right of k. Each round
     * narrows the range to the side that contains k. It ends when the range closes or k falls
     * strictly between j and i, where every element equals the pivot.
     */
    private static void quickselect(int lo, int hi, int k) {
        while (lo < hi) {
            // Uses the middle element as pivot; the inner scans stop at values equal to it, which
            // keeps i and j inside the range.
            float pivot = tempDist[tempOrd[lo + (hi - lo) / 2]];
            int i = lo, j = hi;
            while (i <= j) {
                while (tempDist[tempOrd[i]] < pivot) i++;
                while (tempDist[tempOrd[j]] > pivot) j--;
                if (i <= j) {
                    int tmp = tempOrd[i]; tempOrd[i] = tempOrd[j]; tempOrd[j] = tmp;
                    i++; j--;
                }
            }
            if (k <= j) hi = j;
            else if (k >= i) lo = i;
            else break;
        }
    }

    // ==================== RENDERING ====================

    public static void render(WorldRenderContext context) {
        // Near pass starting from distance 0. The fadeEnd cut at 22 blocks applies before
        // maxDistSq (625 or 10000) does, so discs fade between 8 and 22 blocks.
        if (blockCount == 0 || intensity < 0.05f) return;

        class_243 cam = context.camera().method_19326();
        float maxDistSq = badWeather ? 625f : 10000f; // 25 or 100 blocks
        drawBlockDiscs(context, cam, 0f, maxDistSq, 1f, intensity, 8f, 22f, true);
    }

    public static void renderBeacons(WorldRenderContext context) {
        // Far pass, only in bad weather; it starts at 25 blocks, where the bad-weather near range
        // ends.
        if (!badWeather || blockCount == 0 || intensity < 0.05f) return;

        class_243 cam = context.camera().method_19326();
        // Beacon disc size scales with weather intensity: 2.5x up to 4.0x
        float beaconScale = 2.5f + weatherBoost * 1.5f;
        // 20-45 blocks fade out (25²=625 to ∞): big colored halos at distance
        drawBlockDiscs(context, cam, 625f, Float.MAX_VALUE, beaconScale, intensity * 0.7f, 20f, 45f, true);
    }

    /**
     * Draws two additive discs for each committed block whose squared camera distance lies in
     * [minDistSq, maxDistSq] and within fadeEnd, with alpha intensityVal × fade. The projection
     * backup and restore, and the modelview push and pop, must stay paired.
     */
    private static void drawBlockDiscs(WorldRenderContext context, class_243 cam,
            float minDistSq, float maxDistSq, float sizeScale, float intensityVal,
            float fadeStart, float fadeEnd, boolean depthTest) {
        float fadeStartSq = fadeStart * fadeStart;
        float fadeEndSq = fadeEnd * fadeEnd;

        // Save projection matrix, use sharedMVP as projection and reset modelview to identity
        RenderSystem.backupProjectionMatrix();
        Matrix4fStack mvs = RenderSystem.getModelViewStack();
        mvs.pushMatrix();
        mvs.identity();
        // Vertices are sent camera-relative with an identity modelview, so sharedMVP alone maps
        // them to clip space.
        RenderSystem.setProjectionMatrix(WeatherRenderPipeline.sharedMVP, class_8251.field_43360);
        RenderSystem.applyModelViewMatrix();

        RenderSystem.enableBlend();
        RenderSystem.setShader(class_757::method_34540);
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        // With SRC_ALPHA, ONE each disc adds its colour scaled by alpha, so overlaps brighten.
        // With depth writes off, discs never hide one another, while depth testing still lets
        // terrain hide them.
        RenderSystem.blendFunc(
                GlStateManager.class_4535.SRC_ALPHA,
                GlStateManager.class_4534.ONE);
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        if (depthTest) RenderSystem.enableDepthTest();
        else RenderSystem.disableDepthTest();

        // Billboard vectors from captured view matrix
        Matrix4f vm = DaldelinWeatherClient.capturedViewMatrix;
        // The first and second rows of the view matrix's rotation are the camera's right and up
        // axes in world space, so discs built from them face the camera.
        float rx = vm.m00(), ry = vm.m10(), rz = vm.m20();
        float ux = vm.m01(), uy = vm.m11(), uz = vm.m21();
        // Camera-space block positions (bypass float precision issues)
        // IDENTITY is the static identity matrix — zero allocations per frame.

        class_289 tess = class_289.method_1348();
        class_287 buf = tess.method_60827(class_293.class_5596.field_27379,
                class_290.field_1576);
        int drawn = 0;

        for (int i = 0; i < blockCount; ++i) {
            int b = i * BPF;
            // Subtracting the camera before squaring keeps both the distance and the vertex
            // coordinates small.
            float vx = blockSrc[b]     - (float) cam.field_1352;
            float vy = blockSrc[b + 1] - (float) cam.field_1351;
            float vz = blockSrc[b + 2] - (float) cam.field_1350;
            float dSq = vx * vx + vy * vy + vz * vz;

            // Per-pass distance range
            if (dSq < minDistSq || dSq > maxDistSq) continue;
            // Always cull beyond fade end
            if (dSq > fadeEndSq) continue;

            float fade = 1f;
            if (dSq > fadeStartSq) {
                float d = (float) Math.sqrt(dSq);
                // Linear fade. In the near pass at 15 blocks, fade = 1 − (15 − 8)/14 = 0.5.
                fade = Math.max(0f, 1f - (d - fadeStart) / (fadeEnd - fadeStart));
            }

            float alpha = intensityVal * fade;
            // Skips discs that would be invisible, so their vertices are not emitted.
            if (alpha < 0.01f) continue;

            // Converts 0..1 channels to 0..255 by truncation; for example, 0.533 becomes 135.
            int cr = (int) (blockSrc[b + 3] * 255);
            int cg = (int) (blockSrc[b + 4] * 255);
            int cb = (int) (blockSrc[b + 5] * 255);
            float extend = blockSrc[b + 7] * sizeScale;

            // 2 concentric discs: bright inner, faint outer
            int a1 = Math.min(255, (int)(100 * alpha));
            addDisc(buf, IDENTITY, vx, vy, vz, rx, ry, rz, ux, uy, uz, cr, cg, cb, 0.4f * extend, a1);
            int a2 = Math.min(255, (int)(35 * alpha));
            addDisc(buf, IDENTITY, vx, vy, vz, rx, ry, rz, ux, uy, uz, cr, cg, cb, 0.9f * extend, a2);
            drawn++;
        }

        class_9801 built = buf.method_60794();
        // The buffer is built even when nothing was drawn. A returned buffer is either drawn or
        // closed, and it is also closed if drawing throws.
        if (drawn > 0 && built != null) {
            try { class_286.method_43433(built); }
            catch (Exception e) { built.close(); }
        } else if (built != null) {
            built.close();
        }

        // Resets to fixed values (depth test on, depth writes on, culling on, default blend)
        // rather than to whatever was set before.
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.defaultBlendFunc();
        mvs.popMatrix();
        RenderSystem.applyModelViewMatrix();
        RenderSystem.restoreProjectionMatrix();
    }

    /**
     * Emits a fan of SEGMENTS triangles around (cx, cy, cz) in the plane spanned by the right and
     * up vectors. The centre vertex uses centerAlpha and both rim vertices use alpha 0, so the
     * glow fades out towards the edge.
     */
    private static void addDisc(class_287 buf, Matrix4f matrix,
            float cx, float cy, float cz,
            float rx, float ry, float rz,
            float ux, float uy, float uz,
            int r, int g, int b,
            float radius, int centerAlpha) {
        // Truncation can give zero: for example, an outer alpha of 35 × 0.02 becomes 0, and such a
        // disc adds no vertices.
        if (centerAlpha <= 0) return;
        float cos0, sin0, cos1, sin1;
        for (int i = 0; i < SEGMENTS; ++i) {
            cos0 = COS_TABLE[i];
            sin0 = SIN_TABLE[i];
            cos1 = COS_TABLE[i + 1];
            sin1 = SIN_TABLE[i + 1];
            buf.method_22918(matrix, cx, cy, cz).method_1336(r, g, b, centerAlpha);
            buf.method_22918(matrix, cx + radius * (cos0*rx + sin0*ux), cy + radius * (cos0*ry + sin0*uy), cz + radius * (cos0*rz + sin0*uz)).method_1336(r, g, b, 0);
            buf.method_22918(matrix, cx + radius * (cos1*rx + sin1*ux), cy + radius * (cos1*ry + sin1*uy), cz + radius * (cos1*rz + sin1*uz)).method_1336(r, g, b, 0);
        }
    }
}
