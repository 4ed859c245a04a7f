package com.daldelin.weather.client.plume;

import com.daldelin.weather.client.WeatherManager;
import com.daldelin.weather.client.config.DaldelinWeatherConfig;
import com.daldelin.weather.client.render.WeatherRenderPipeline;
import com.daldelin.weather.client.scene.SceneControl;

import java.util.Arrays;
import java.util.List;
import java.util.SplittableRandom;

import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.minecraft.class_1011;
import net.minecraft.class_1944;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_310;

/**
 * The puff simulation — one flat float buffer for every living smoke puff, both
 * the vent-anchored weather smoke and scene-owned effect puffs, each growing with
 * height, carried by the current wind and dissolving.
 *
 * <p>Simulation runs on the CPU; {@link #buildInstances} packs a distance-sorted
 * instance buffer for the GPU.
 *
 * <p>Particle layout (stride {@link #PF} = 26 floats):
 * <pre>
 *  0-2  pos        3-5  prevPos  6-8 vel  9 age  10 life  11 seed
 *  12 baseR     13 radius    14 alphaBase 15 alpha  16 invM  17-19 lightRGB
 *  20 emberBase 21 emberBri  22 rise(smoke height)
 *  23 coilTheta 24 coilSpd (radians)
 *  25 anchorId (>0 = scene-driven effect slot; ≤0 weather)
 * </pre>
 * </p>
 */
public final class PlumePuffSystem {

    // ── capacities ────────────────────────────────────────────────────────────
    public static final int MAX_PUFFS     = 3072;   // live puffs (smoke + scene effects combined)
    public static final int MAX_COLUMNS   = 256;    // GPU column instances (far vents)
    public static final int MAX_INSTANCES = 4096;   // GPU instances per frame
    public static final int IF            = 13;     // floats per instance record
    private static final float COLUMN_OPACITY  = 2.2f;   // column opacity multiplier on the vent's base alpha
    private static final float COLUMN_ALPHA_MAX = 0.85f; // cap so only the dense core fully occludes

    // ── particle slot layout (keep in sync with PF) ───────────────────────────
    private static final int PX=0, PY=1, PZ=2, QX=3, QY=4, QZ=5, VX=6, VY=7, VZ=8,
            AGE=9, LIFE=10, SEED=11, R0=12, RADIUS=13, A0=14, ALPHA=15, INV_M=16,
            LR=17, LG=18, LB=19, EMBER0=20, EMBER=21, RISE=22, ROT=23, ROT_SPD=24, OWNER=25;
    private static final int PF = 26;
    /**
     * A negative ember value marks steam. advance keeps it at -1 instead of fading it.
     */
    private static final float STEAM_EMBER = -1f;  // ember value for clean steam, no glow

    private static final float EMBER_REACH = 2.5f;   // ember tip has faded out after this much rise
    // ── particle store ────────────────────────────────────────────────────────
    private static final float[] particles = new float[MAX_PUFFS * PF];
    /**
     * Live particles occupy slots [0, count) with no gaps.
     */
    private static int count = 0;

    // ── GPU instance buffer ───────────────────────────────────────────────────
    private static final float[] gpuBuf  = new float[MAX_INSTANCES * IF];
    private static int gpuCount = 0;

    // ── render-time sort scratch (distance-bucket sort, far→near) ─────────────
    private static final int BUCKETS = 128;
    private static final int[] bucketCount  = new int[BUCKETS];
    private static final int[] bucketCursor = new int[BUCKETS];
    private static final int[] visIdx = new int[MAX_PUFFS];
    private static final int[] visBkt = new int[MAX_PUFFS];
    private static final float[] visDist = new float[MAX_PUFFS];
    private static final float[] visX = new float[MAX_PUFFS];
    private static final float[] visY = new float[MAX_PUFFS];
    private static final float[] visZ = new float[MAX_PUFFS];
    private static final int[] order = new int[MAX_PUFFS];

    private static final SplittableRandom R = new SplittableRandom();
    private static int lightCursor = 0;                 // amortised lightmap refresh spread
    private static final int LIGHT_REFRESH_PER_TICK = 32;  // particles relit per tick
    /**
     * One mutable position reused for every light lookup, so no allocation per particle.
     */
    private static final class_2338.class_2339 LIGHT_POS = new class_2338.class_2339();

    private PlumePuffSystem() {}

    // ════════════════════════════════════════════════════════════════════════
    //  Fixed 20 Hz simulation step
    // ════════════════════════════════════════════════════════════════════════

    public static void tick() {
        class_310 mc = class_310.method_1551();
        // With no world or player, all particles are dropped.
        if (mc.field_1687 == null || mc.field_1724 == null) { count = 0; return; }

        float time     = WeatherManager.getTime();
        float windX    = WeatherManager.getWindDirX();
        float windZ    = WeatherManager.getWindDirZ();
        float eff      = WeatherManager.getEffectiveSpeed();
        float rain     = PlumeManager.getRain();
        float spread   = DaldelinWeatherConfig.smokeSpread;
        float coupling = 1f + 0.3f * rain;    // storm suction
        double camX = mc.field_1724.method_23317(), camY = mc.field_1724.method_23320(), camZ = mc.field_1724.method_23321();
        // The tick cull is 64 blocks wider than the render cull in buildInstances. Puffs just past
        // draw range keep simulating instead of popping in and out.
        float cull = PlumeManager.getMaxDistance() + 64f;
        float cullSq = cull * cull;

        // ── 1. age, drift and kill (swap-remove) — every particle this tick ──
        // Scene effects (owner > 0) and block smoke (owner = 0) share one advance step.
        for (int i = count - 1; i >= 0; i--) {
            int b = i * PF;
            // The loop runs from count-1 down because compact moves the last particle into i.
            // Going upward would skip that particle or advance it twice.
            if (!advance(b, time, windX, windZ, eff, coupling, spread)) { compact(i); continue; }
            // Proximity cull for block smoke only — scene effects are removed by their owner.
            if (particles[b + OWNER] > 0f) continue;
            double ddx = particles[b + PX] - camX, ddy = particles[b + PY] - camY, ddz = particles[b + PZ] - camZ;
            if (ddx * ddx + ddy * ddy + ddz * ddz > cullSq) compact(i);
        }

        // ── 2. amortised light refresh — a few particles per tick, so the cost is flat ──
        refreshLight(mc);

        if (!DaldelinWeatherConfig.chimneySmoke) return;

        // ── 3. spawn the vent-anchored chimney smoke ─────────────────────────
        float cold = PlumeManager.getCold();
        List<PlumeManager.Vent> vents = PlumeManager.visibleVents();
        for (int vi = 0; vi < vents.size(); vi++) {
            PlumeManager.Vent v = vents.get(vi);
            // Skipped vents get their accumulator reset, so they don't burst when they spawn
            // again.
            if (v.tier < 0 || v.tier == 4) { v.spawnAcc = 0f; continue; }
            float m = v.mix;
            // Fractional spawn accumulator in puffs per tick. A rate of 0.3 spawns about one puff
            // every three to four ticks, and the remainder carries over.
            float perTick = v.baseRate() * m * v.fade * (1f - v.farMix) / 20f;
            v.spawnAcc += perTick;
            int toSpawn = (int) v.spawnAcc;
            if (toSpawn <= 0) continue;
            // The whole amount is subtracted before the cap of 4, so any excess above 4 in one
            // tick is dropped, not deferred.
            v.spawnAcc -= toSpawn;
            if (toSpawn > 4) toSpawn = 4;
            for (int s = 0; s < toSpawn && count < MAX_PUFFS; s++) spawn(v, m, rain, cold);
        }
    }

    /** Per-tick age/drift/kill advance for one particle (block smoke + scene effects).
     *  Returns false when the particle has outlived its life and must be removed.
     *  The radius grows with the height risen ({@code spread}) and the opacity thins
     *  as the radius grows. */
    private static boolean advance(int b, float time, float windX, float windZ, float eff,
                                   float coupling, float spread) {
        particles[b + QX] = particles[b + PX]; particles[b + QY] = particles[b + PY]; particles[b + QZ] = particles[b + PZ];
        particles[b + AGE] += 1f;
        if (particles[b + AGE] >= particles[b + LIFE]) return false;
        float ageSec = particles[b + AGE] / 20f;
        // slow-fast: dampened at birth, full-speed quickly; ±40% slow gust tear.
        float k = 0.25f + 0.75f * smooth01(ageSec / 3f);
        // The gust factor swings between 0.6 and 1.4. The seed offsets the phase per puff.
        float tear = 1f + 0.4f * (float) Math.sin(particles[b + SEED] + time * 1.7f);
        float targetVX = windX * eff * k * tear * coupling / 20f;
        float targetVZ = windZ * eff * k * tear * coupling / 20f;
        // Velocity eases 15% toward the target each tick, so wind changes blend in over several
        // ticks.
        particles[b + VX] += (targetVX - particles[b + VX]) * 0.15f;
        particles[b + VZ] += (targetVZ - particles[b + VZ]) * 0.15f;
        particles[b + PX] += particles[b + VX];
        particles[b + PY] += particles[b + VY];
        particles[b + PZ] += particles[b + VZ];
        particles[b + RISE] += particles[b + VY];            // height risen above the emitter
        particles[b + ROT]  += particles[b + ROT_SPD];       // coil angle
        // Example: r0 0.5, spread 0.3 and 2 blocks risen give a radius of 1.1.
        float r = particles[b + R0] + spread * particles[b + RISE];      // radius grows with height
        particles[b + RADIUS] = r;
        // Opacity thins as the radius grows; INV_M > 1 reshapes the curve.
        float ramp = particles[b + A0] * (float) Math.pow(particles[b + R0] / Math.max(r, 0.001f), 1.4);
        float invM = particles[b + INV_M];
        // For invM > 1, opacity is raised as 1-(1-ramp)^invM. With ramp 0.3 and invM 2 this gives
        // 0.51. The 0.999 clamp keeps the base above zero. Scene puffs (invM = 1) skip this step.
        if (invM > 1.001f) ramp = 1f - (float) Math.pow(1f - Math.min(ramp, 0.999f), invM);
        particles[b + ALPHA] = Math.min(ramp, 0.95f);
        // ember tip dims over the first EMBER_REACH of rise (steam particles don't glow)
        float stl = 1f - particles[b + RISE] / EMBER_REACH;
        particles[b + EMBER] = particles[b + EMBER0] < 0f ? -1f
                : (stl > 0f ? particles[b + EMBER0] * stl : 0f);
        return true;
    }

    private static void spawn(PlumeManager.Vent v, float mix, float rain, float cold) {
        int b = count * PF;
        // Mix is clamped at 0.01, so invM is at most 100. A mix of 0.5 doubles r0 and also
        // reshapes the opacity curve in advance.
        float invM = 1f / Math.max(mix, 0.01f);              // lower mix → fatter r0
        float r0 = v.baseR0() * invM * (1f + 0.15f * rain);  // rain → broader billow
        // Rise is stored per tick (÷20), with ±15% jitter per puff.
        float rise = v.baseRise() * (1f - 0.45f * rain) * (0.85f + R.nextFloat() * 0.3f) / 20f;
        float life = v.baseLife() * (1f - 0.25f * rain) * 20f;
        float a0 = v.baseAlpha() * (1f + 0.6f * cold);
        float ox = (R.nextFloat() - 0.5f) * r0, oz = (R.nextFloat() - 0.5f) * r0;
        particles[b + PX] = v.x0() + ox; particles[b + PY] = v.y0(); particles[b + PZ] = v.z0() + oz;   // jittered around the vent
        particles[b + QX] = particles[b + PX]; particles[b + QY] = particles[b + PY]; particles[b + QZ] = particles[b + PZ];
        particles[b + VX] = 0f; particles[b + VY] = rise; particles[b + VZ] = 0f;
        // Life is in ticks and never shorter than 20 (one second).
        particles[b + AGE] = 0f; particles[b + LIFE] = Math.max(20f, life);
        particles[b + SEED] = v.seed + R.nextFloat() * (float) (Math.PI * 2);
        particles[b + R0] = r0; particles[b + RADIUS] = r0;
        particles[b + A0] = a0; particles[b + ALPHA] = a0;
        particles[b + INV_M] = invM;
        particles[b + LR] = v.lr; particles[b + LG] = v.lg; particles[b + LB] = v.lb;   // interim; refreshLight stamps the live value
        particles[b + EMBER0] = v.ember; particles[b + EMBER] = v.ember;
        particles[b + RISE] = 0f;
        particles[b + ROT] = 0f; particles[b + ROT_SPD] = 0f;
        particles[b + OWNER] = 0f;                            // vent-anchored weather smoke
        count++;
    }

    // ════════════════════════════════════════════════════════════════════════
    //  Scene effects — owner > 0 = scene slot, driven by the caller per slot.
    // ════════════════════════════════════════════════════════════════════════

    /** Spawn one smoke puff for a scene slot at the given world-space emitter position;
     *  the system owns its growth, drift and dissolve. {@code seed} varies the gust
     *  phase per puff. */
    public static void spawnScene(int slot, float x, float y, float z,
                                  float r0, float rise, float life, float a0,
                                  float lr, float lg, float lb, float seed) {
        // At capacity the puff is silently dropped.
        if (count >= MAX_PUFFS) return;
        int b = count * PF;
        particles[b + PX] = x; particles[b + PY] = y; particles[b + PZ] = z;
        particles[b + QX] = x; particles[b + QY] = y; particles[b + QZ] = z;
        particles[b + VX] = 0f; particles[b + VY] = rise; particles[b + VZ] = 0f;
        particles[b + AGE] = 0f; particles[b + LIFE] = Math.max(20f, life);
        particles[b + SEED] = seed;
        particles[b + R0] = r0; particles[b + RADIUS] = r0;
        particles[b + A0] = a0; particles[b + ALPHA] = a0;
        particles[b + INV_M] = 1f;
        particles[b + LR] = lr; particles[b + LG] = lg; particles[b + LB] = lb;
        particles[b + EMBER0] = STEAM_EMBER; particles[b + EMBER] = STEAM_EMBER;   // pure steam
        particles[b + RISE] = 0f;
        particles[b + ROT] = 0f; particles[b + ROT_SPD] = 0f;
        // The slot is stored as a float and matched exactly. Only slots > 0 count as scene-owned.
        // A slot ≤ 0 would be treated as weather smoke and culled by distance in tick.
        particles[b + OWNER] = slot;
        count++;
    }

    /** Advance this slot's scene-effect puffs one step — the same growth/drift/dissolve
     *  as block smoke, leaving every other particle untouched. */
    public static void advanceScene(int slot) {
        float time   = WeatherManager.getTime();
        float windX  = WeatherManager.getWindDirX();
        float windZ  = WeatherManager.getWindDirZ();
        float eff    = WeatherManager.getEffectiveSpeed();
        float coupling = 1f + 0.3f * PlumeManager.getRain();
        float spread = DaldelinWeatherConfig.smokeSpread;
        // Same downward walk as tick, so a particle moved in by compact is never advanced twice in
        // one call.
        for (int i = count - 1; i >= 0; i--) {
            int b = i * PF;
            if (particles[b + OWNER] == slot && !advance(b, time, windX, windZ, eff, coupling, spread))
                compact(i);
        }
    }

    /** Remove every particle owned by the given scene slot. */
    public static void clearScene(int slot) {
        for (int i = count - 1; i >= 0; i--) if (particles[i * PF + OWNER] == slot) compact(i);
    }

    /** Remove ALL scene-effect particles (every slot). */
    public static void clearScene() {
        for (int i = count - 1; i >= 0; i--) if (particles[i * PF + OWNER] > 0f) compact(i);
    }

    public static int sceneCount(int slot) {
        int n = 0;
        for (int i = 0; i < count; i++) {
            float o = particles[i * PF + OWNER];
            // A slot ≤ 0 counts every scene-owned particle. sceneCount() relies on this.
            if (slot <= 0 ? o > 0f : o == slot) n++;
        }
        return n;
    }

    public static int sceneCount() { return sceneCount(0); }

    /**
     * Allocation-free order/motion hash of <em>scene-owned</em> particles (owner &gt; 0):
     * {@code {hash, ageSum}}. The hash mixes each one's position + age in buffer order,
     * so it changes when anything spawns, dies or moves; {@code ageSum} is the sum of
     * their ages in ticks.
     */
    public static long[] sceneHashAges() {
        // Order-sensitive 31-multiplier hash that wraps on overflow. A swap-remove reorders
        // particles, so it changes the hash. Ages are truncated to whole ticks.
        long h = 17, ages = 0;
        for (int i = 0; i < count; i++) {
            int b = i * PF;
            if (particles[b + OWNER] <= 0f) continue;
            h = h * 31 + Float.floatToIntBits(particles[b + PX]);
            h = h * 31 + Float.floatToIntBits(particles[b + PY]);
            h = h * 31 + Float.floatToIntBits(particles[b + PZ]);
            h = h * 31 + Float.floatToIntBits(particles[b + AGE]);
            ages += (long) particles[b + AGE];
        }
        return new long[] { h, ages };
    }

    // ── amortised lightmap refresh ────────────────────────────────────────────

    private static void refreshLight(class_310 mc) {
        if (count == 0) return;
        class_1011 img = PlumeManager.lightmapImage(mc);
        if (img == null) return;
        int steps = Math.min(LIGHT_REFRESH_PER_TICK, count);
        for (int n = 0; n < steps; n++) {
            // The cursor wraps when it reaches count. count can shrink between ticks, so this also
            // catches a stale cursor. With fewer than 32 particles, each one is relit once per
            // tick.
            if (lightCursor >= count) lightCursor = 0;
            int b = lightCursor * PF;
            lightCursor++;
            // Light from a loaded chunk's real block/sky light; unloaded chunks fall back
            // to full sky light with no block light.
            int px = (int) Math.floor(particles[b + PX]);
            int py = (int) Math.floor(particles[b + PY]);
            int pz = (int) Math.floor(particles[b + PZ]);
            // These defaults apply where the chunk is not loaded: no block light and full sky
            // light.
            int bl = 0, sl = 15;
            if (PlumeManager.chunkLoadedAt(mc, px, pz)) {
                LIGHT_POS.method_10103(px, py, pz);
                try {
                    bl = mc.field_1687.method_8314(class_1944.field_9282, LIGHT_POS);
                    sl = mc.field_1687.method_8314(class_1944.field_9284, LIGHT_POS);
                } catch (Throwable t) { continue; }   // lookup failed: hold last colour
            }
            int c = img.method_4315(bl, sl);
            // The packed colour is read with the low byte as red, then green, then blue.
            particles[b + LR] = (c & 0xFF) / 255f;
            particles[b + LG] = ((c >> 8) & 0xFF) / 255f;
            particles[b + LB] = ((c >> 16) & 0xFF) / 255f;
        }
    }

    /**
     * Swap-remove: the last live particle is copied into slot i and count drops, so buffer order
     * is not kept. Every caller walks indices downward, so the moved particle has already been
     * handled in that pass and none is skipped.
     */
    private static void compact(int i) {
        if (i < count - 1) System.arraycopy(particles, (count - 1) * PF, particles, i * PF, PF);
        count--;
    }

    // ════════════════════════════════════════════════════════════════════════
    //  Instance upload — vent columns first, then a render-time sorted smoke pass
    // ════════════════════════════════════════════════════════════════════════

    public static int buildInstances(WorldRenderContext context) {
        gpuCount = 0;
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null) return 0;

        class_243 cp = context.camera().method_19326();
        float camX = (float) cp.field_1352, camY = (float) cp.field_1351, camZ = (float) cp.field_1350;
        float fwdX = WeatherRenderPipeline.camFwdX, fwdY = WeatherRenderPipeline.camFwdY, fwdZ = WeatherRenderPipeline.camFwdZ;
        float dMax = PlumeManager.getMaxDistance();
        float dMaxSq = dMax * dMax;

        // Far vents are drawn as whole column instances instead of individual puffs
        // (capped at MAX_COLUMNS), weighted by their farMix.
        List<PlumeManager.Vent> vents = PlumeManager.visibleVents();
        int columns = 0;
        for (int vi = 0; vi < vents.size() && columns < MAX_COLUMNS; vi++) {
            PlumeManager.Vent v = vents.get(vi);
            if (v.farMix <= 0.001f || v.fade <= 0.01f) continue;
            float h = v.baseRise() * v.baseLife();         // column top height
            int o = gpuCount * IF;
            gpuBuf[o]=v.x0(); gpuBuf[o+1]=v.y0(); gpuBuf[o+2]=v.z0();
            gpuBuf[o+3]=v.baseR0() * 3f;                    // horizontal softness radius
            gpuBuf[o+4]=h;                                  // top height
            gpuBuf[o+5]=Math.max(0f, v.baseLife() - 1.125f);
            // Column opacity, capped so the dense core still reads, × fade × farMix.
            gpuBuf[o+6]=Math.min(COLUMN_ALPHA_MAX, v.baseAlpha() * COLUMN_OPACITY) * v.fade * v.farMix;
            gpuBuf[o+7]=0f;
            gpuBuf[o+8]=v.lr; gpuBuf[o+9]=v.lg; gpuBuf[o+10]=v.lb;
            gpuBuf[o+11]=0f; gpuBuf[o+12]=v.seed;
            gpuCount++; columns++;
        }

        // Column instances are already in gpuBuf and are returned alone.
        if (count == 0) return gpuCount;                    // no particles — just the columns
        // t is the partial-tick fraction used to interpolate between QX..QZ and PX..PZ.
        float t = SceneControl.partial(context.tickCounter().method_60637(true));

        // Bucket visible particles by camera distance; write farthest→nearest.
        Arrays.fill(bucketCount, 0);
        // maxDist starts at 1, so the bucket scale stays finite even if every puff is within a
        // block.
        int vis = 0; float maxDist = 1f;
        for (int i = 0; i < count; i++) {
            int b = i * PF;
            if (particles[b + ALPHA] < 0.004f) continue;             // invisible
            // Render at the pose interpolated between the previous and current tick.
            float x = particles[b + QX] + (particles[b + PX] - particles[b + QX]) * t;
            float y = particles[b + QY] + (particles[b + PY] - particles[b + QY]) * t;
            float z = particles[b + QZ] + (particles[b + PZ] - particles[b + QZ]) * t;
            float dx = x - camX, dy = y - camY, dz = z - camZ;
            float dSq = dx*dx + dy*dy + dz*dz;
            if (dSq > dMaxSq) continue;                          // proximity cull
            // Puffs slightly behind the camera plane are kept, within two radii, so large puffs at
            // the screen edge don't pop.
            if ((dx*fwdX + dy*fwdY + dz*fwdZ) < -particles[b + RADIUS] * 2) continue;  // behind cull
            float dist = (float) Math.sqrt(dSq);
            visIdx[vis] = i; visX[vis] = x; visY[vis] = y; visZ[vis] = z; visDist[vis] = dist;
            if (dist > maxDist) maxDist = dist;
            vis++;
            // Collection stops once columns plus visible puffs fill MAX_INSTANCES. Later particles
            // in buffer order are skipped whatever their distance.
            if (gpuCount + vis >= MAX_INSTANCES) break;
        }
        if (vis == 0) return gpuCount;

        // The farthest visible puff maps to bucket 127. With maxDist 254 the scale is 0.5, so a
        // puff at 100 lands in bucket 50.
        float scale = (BUCKETS - 1) / maxDist;
        for (int k = 0; k < vis; k++) {
            int bkt = (int)(visDist[k] * scale);
            if (bkt < 0) bkt = 0; if (bkt >= BUCKETS) bkt = BUCKETS - 1;
            visBkt[k] = bkt; bucketCount[bkt]++;
        }
        // Descending cursor: bucket BUCKETS-1 (farthest) first.
        int at = 0;
        // Prefix sums taken from the far end, so the farthest bucket starts at offset 0 and puffs
        // are written far to near. Within a bucket, buffer order is kept.
        for (int bkt = BUCKETS - 1; bkt >= 0; bkt--) { bucketCursor[bkt] = at; at += bucketCount[bkt]; }
        for (int k = 0; k < vis; k++) order[bucketCursor[visBkt[k]]++] = k;

        for (int n = 0; n < vis; n++) {
            int k = order[n];
            int b = visIdx[k] * PF;                                   // full-stride source index
            int o = gpuCount * IF;
            gpuBuf[o]=visX[k]; gpuBuf[o+1]=visY[k]; gpuBuf[o+2]=visZ[k];
            gpuBuf[o+3]=particles[b+RADIUS]; gpuBuf[o+4]=0f;
            gpuBuf[o+5]=particles[b+AGE]/Math.max(particles[b+LIFE],1f);   // life fraction 0..1
            gpuBuf[o+6]=particles[b+ALPHA]; gpuBuf[o+7]=particles[b+ROT];
            gpuBuf[o+8]=particles[b+LR]; gpuBuf[o+9]=particles[b+LG]; gpuBuf[o+10]=particles[b+LB];
            gpuBuf[o+11]=particles[b+EMBER]; gpuBuf[o+12]=particles[b+SEED];
            gpuCount++;
        }
        return gpuCount;
    }

    /**
     * The array is reused every frame. Only the first buildInstances() records are valid.
     */
    public static float[] instanceData() { return gpuBuf; }
    public static int liveCount() { return count; }

    /**
     * The cursor is reset along with count so light refresh restarts at slot 0.
     */
    public static void clear() { count = 0; gpuCount = 0; lightCursor = 0; }

    private static float smooth01(float x) { if (x <= 0f) return 0f; if (x >= 1f) return 1f; return x * x * (3f - 2f * x); }
}
