package com.daldelin.weather.client.snow;

import com.daldelin.weather.client.WeatherManager;
import com.daldelin.weather.client.config.DaldelinWeatherConfig;
import com.daldelin.weather.client.util.HeightmapCache;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_1011;
import net.minecraft.class_1944;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_3481;
import net.minecraft.class_638;

/**
 * Client-side ground snow: a depth field over the 96-block region around the player,
 * baked progressively into a quad list when the player moves, the cover changes or a
 * rebuild is forced. Depth comes from the eased cover plus a wind-aligned drift field,
 * reduced where the ground is trampled.
 *
 * Trampling combines the amounts reported by the server with footprints carved locally
 * from the player's own movement, so the player's own steps show up immediately. The
 * mesh is a flat quad list in a float array with a shared index template.
 */
public final class SnowFieldManager {
    private SnowFieldManager() {}

    // ---- tunables -----------------------------------------------------------
    static final float MAX_DEPTH = 0.5f;   // maximum loose snow depth in blocks
    static final float BASE_MAX = 0.34f;   // flat baseline max depth (drift adds the rest)
    static final float DRIFT_AMP = 0.26f;  // dune relief amplitude (both + and −)
    static final float PACKED_KEEP = 0.06f;// packed depth floor under trampling

    static final int GRID_CELLS = 96;      // field size in blocks
    static final int HALF = GRID_CELLS / 2;// player at field (HALF,HALF)
    static final float CELL = 1.0f;        // side of one mesh quad / field cell
    static final int V = GRID_CELLS + 1;   // vertices per side
    static final int FPV = 14;             // pos3 nrm3 rgb3 a1 sparkle1 packed1 world-xz2
    private static final int REBUILD_STEP = 2;  // player movement in blocks that triggers a rebuild
    private static final int GROUND_SCAN_CAP = 24;  // max canopy blocks peeled when finding true ground
    private static final int REFRESH_TICKS = 40;// forced rebuild every N ticks while active
    private static final float EDGE_TAPER = 0.4f;
    private static final int ROWS_PER_TICK = 32;  // rows baked per tick (a full bake spans several ticks, no hitch)

    /**
     * Covers all 9216 top quads plus room for skirts. Indices reach at most 61440.
     */
    static final int MAX_QUADS = 15360;

    // ---- state --------------------------------------------------------------
    /** Eased live coverage 0..1. */
    private static float targetCover = 0, snowCover = 0, lastBuiltCover = -1f;
    /** World origin of the last build (integer block), and whether the field is valid. */
    private static int originBlockX, originBlockZ, originBaseY;
    private static boolean hasOrigin = false;
    private static boolean forceRebuild = false;
    // publish/dirty handshake — the render pass consumes the VBO lazily, so a slow render
    // frame can't drop a mesh update
    private static boolean meshDirty = false;
    private static int refreshTimer = 0, sinceRebuild = 999;
    private static int bakeRow = -1;  // progressive bake cursor: -1 = idle, else next row 0..V
    private static int pendingOX, pendingOZ, pendingOY;          // origin for the in-progress bake
    private static float pendingBaseline, pendingDriftScale;     // wind params frozen at bake start
    private static float pendingWx, pendingWz;                   // unit wind vector frozen at bake start

    /** Lifetime of a local footprint; entries are packed as (expireTick << 8) | amount. */
    private static final int LOCAL_TTL_TICKS = 20 * 30;   // ~30 s
    // ---- local step channel (immediate footprints) ---------------------------
    // Each step of horizontal travel carves a small footprint into the cell behind the
    // player. Only while on the ground, so jumps and falls leave nothing.
    /** Per-step amount added to a cell. */
    private static final int CARVE_PER_STEP = 80;
    /** Metres of horizontal travel between steps. */
    private static final float STEP_DIST = 0.6f;
    /** Ceiling for walked footprints. */
    private static final int WALK_CAP = 230;
    /** Shovel radius-1 write amounts. */
    private static final int SHOVEL_FULL = 255, SHOVEL_CORNER = 220;
    /** Local player footprints: key=(x,z) → (expireTick << 8) | amount. */
    private static final Map<Long, Long> localTrample = new HashMap<>();
    private static int clientTick = 0;
    /** Layers dug per column (x,z) → 1..8, kept as local predictions of the player's digs. */
    private static final Long2IntOpenHashMap dug = new Long2IntOpenHashMap();
    /** Whether a world has ticked on this connection; reset() clears it. */
    private static boolean worldSeen;
    private static double stepLastX, stepLastZ, stepAccum;
    private static boolean stepInit = false;

    // per-cell scratch (HALF*2+1)^2 = 97 on a side for the corner neighbourhood
    private static final int[] levelA = new int[V * V];     // floor(y)+1 of each cell (MIN_VALUE = none)
    private static final float[] depthA = new float[V * V]; // final placement depth
    private static final float[] tramA = new float[V * V];  // trample 0..1
    private static final float[] expA = new float[V * V];   // exposure 0/1 (solid full top face)
    private static final float[] lmrA = new float[V * V];   // baked vanilla lightmap rgb per cell
    private static final float[] lmgA = new float[V * V];
    private static final float[] lmbA = new float[V * V];

    // the actual GPU buffer: 4 verts × FPV floats per quad
    private static final float[] vbo = new float[MAX_QUADS * 4 * FPV];
    // shared index template: 6 per quad
    private static final int[] indices = new int[MAX_QUADS * 6];
    private static int quadCount = 0;
    /** Top-quad index of each published field cell (j * GRID_CELLS + i), -1 = no cap drawn. */
    private static final int[] topQuadA = new int[GRID_CELLS * GRID_CELLS];

    // trample amounts reported by the server: key=(x,z) → 0..255
    private static final Map<Long, Byte> trample = new HashMap<>();
    /**
     * This position is shared by every world query in a bake, and each use sets it before reading.
     */
    private static final class_2338.class_2339 mPos = new class_2338.class_2339();

    // per-corner scratch filled by bakeCorner(): depth, lightmap rgb, alpha
    private static final float[] cD = new float[4], cR = new float[4], cG = new float[4],
            cB = new float[4], cA = new float[4];

    static {
        // static index template for the fixed quad count (v00,v01,v10, v10,v01,v11)
        int id = 0;
        for (int c = 0; c < MAX_QUADS; c++) {
            int v0 = c * 4, v1 = v0 + 1, v2 = v0 + 2, v3 = v0 + 3;
            // Vertex n of each quad is corner n: 0 is (x0,z0), 1 is (x1,z0), 2 is (x0,z1) and 3 is
            // (x1,z1). Top quads and skirts both write their vertices in this order.
            indices[id++] = v0; indices[id++] = v2; indices[id++] = v1;
            indices[id++] = v1; indices[id++] = v2; indices[id++] = v3;
        }
    }

    // ---- public API ---------------------------------------------------------

    /** Set the target coverage. Eased in tick(). */
    public static void setCover(float c) { targetCover = clamp01(c); }

    public static void applyTrampleSnapshot(int[] x, int[] z, int[] amt, int n) {
        trample.clear();
        // Amounts of 0..255 are stored as a signed byte and read back with & 0xFF. Values above
        // 255 would wrap.
        for (int k = 0; k < n; k++) trample.put(key(x[k], z[k]), (byte) amt[k]);
        reconcileLocal();
        forceRebuild = true;
    }

    public static void appendTrample(int[] x, int[] z, int[] amt, int n) {
        for (int k = 0; k < n; k++) trample.put(key(x[k], z[k]), (byte) amt[k]);
        reconcileLocal();
        forceRebuild = true;
    }

    public static void applyTrampleDelta(int[] x, int[] z, int[] amt, int n) {
        for (int k = 0; k < n; k++) {
            long ky = key(x[k], z[k]);
            // An amount of 0 removes the entry, so a fully healed cell no longer keeps isActive()
            // true.
            if (amt[k] == 0) trample.remove(ky);
            else trample.put(ky, (byte) amt[k]);
        }
        reconcileLocal();
        forceRebuild = true;
    }

    public static void clearTrample() {
        trample.clear();
        localTrample.clear();
        forceRebuild = true;
    }

    /**
     * Clearing hasOrigin and setting lastBuiltCover to -1 make the next active tick start a fresh
     * bake.
     */
    public static void reset() {
        trample.clear();
        localTrample.clear();
        dug.clear();
        worldSeen = false;
        snowCover = 0;
        targetCover = 0;
        lastBuiltCover = -1f;
        hasOrigin = false;
        forceRebuild = false;
        meshDirty = false;
        stepInit = false;
        stepAccum = 0;
        sinceRebuild = 999;
        bakeRow = -1;
    }

    public static int clientTick() { return clientTick; }

    /** Layers dug from column (x,z), 0..8; 8 leaves no surface. */
    public static int dugLayers(int x, int z) { return dug.get(key(x, z)); }

    /** Predicts a whole-column dig: the column is drawn bare after the next bake. */
    public static void digColumn(int x, int z) {
        dug.put(key(x, z), 8);
        forceRebuild = true;
    }

    public static void digLayers(int x, int z, int layers) {
        dug.put(key(x, z), Math.min(8, dugLayers(x, z) + layers));
        forceRebuild = true;
    }

    /** Predicts a shovel dig: the column and its 3×3 neighbours on the same snow level. */
    public static void predictShovel(class_638 world, int x, int z) {
        int cell = snowCell(world, x, z);
        for (int dz = -1; dz <= 1; dz++) for (int dx = -1; dx <= 1; dx++)
            if (snowCell(world, x + dx, z + dz) == cell) dug.put(key(x + dx, z + dz), 8);
        forceRebuild = true;
    }

    /** True where the drawn field has a cap at (x,z) and the column is not fully dug. */
    public static boolean canDigAt(int x, int z) { return dugLayers(x, z) < 8 && topQuad(x, z) >= 0; }

    /** Snow level of column (x,z): the support block's y + 1, found as the bake does; MIN_VALUE if none. */
    public static int snowCell(class_638 world, int x, int z) {
        int bottomY = world.method_31607(), y = HeightmapCache.getTopYExact(x, z) - 1;
        if (y < bottomY) return Integer.MIN_VALUE;
        class_2680 state = world.method_8320(mPos.method_10103(x, y, z));
        if (state.method_26164(class_3481.field_15503) || state.method_26164(class_3481.field_15475)) {
            int surf = y--;
            while (y > bottomY && surf - y < GROUND_SCAN_CAP) {
                class_2680 below = world.method_8320(mPos.method_10103(x, y, z));
                if (!below.method_26215() && !below.method_26164(class_3481.field_15503)
                        && !below.method_26164(class_3481.field_15475)) break;
                y--;
            }
        }
        return y + 1;
    }

    /** A block with collision but no solid full top face (slab, stairs, fence, path …). */
    public static boolean isShapeBlock(class_2680 state) {
        var world = class_310.method_1551().field_1687;
        return !state.method_26220(world, class_2338.field_10980).method_1110()
                && !state.method_26206(world, class_2338.field_10980, class_2350.field_11036);
    }

    /** Collision top inside the block of a partial-height block; 0 for air and full blocks. */
    public static float partialTop(class_2680 state) {
        double h = state.method_26220(class_310.method_1551().field_1687, class_2338.field_10980)
                .method_1105(class_2350.class_2351.field_11052);
        return h > 0 && h < 1 ? (float) h : 0f;
    }

    /** Drops the dug state; true when a world had already ticked on this connection (hello again). */
    public static boolean onWorldChange() {
        dug.clear();
        forceRebuild = true;
        return worldSeen;
    }

    /** Drops the dug state of chunk (cx, cz). */
    public static void evictChunk(int cx, int cz, boolean flag) {
        dug.keySet().removeIf((long k) -> (int) (k >> 32) >> 4 == cx && (int) k >> 4 == cz);
    }

    /** Forces a rebuild when the block box x0..x1, z0..z1 meets the field. */
    static void markArea(int x0, int z0, int x1, int z1) {
        if (x1 >= originBlockX - HALF && x0 <= originBlockX + HALF && z1 >= originBlockZ - HALF && z0 <= originBlockZ + HALF)
            forceRebuild = true;
    }

    /** Index of the published top quad at column (bx, bz), or -1 when none is drawn there. */
    static int topQuad(int bx, int bz) {
        int i = bx - originBlockX + HALF, j = bz - originBlockZ + HALF;
        return !hasOrigin || !isActive() || i < 0 || j < 0 || i >= GRID_CELLS || j >= GRID_CELLS
                ? -1 : topQuadA[j * GRID_CELLS + i];
    }

    public static boolean isActive() { return snowCover > 0.004f || !trample.isEmpty() || !localTrample.isEmpty(); }

    // ---- data accessors for the renderer ------------------------------------
    public static float[] vboData() { return vbo; }
    public static int[] indexData() { return indices; }
    public static int quadCount() { return quadCount; }
    /** True once per bake. */
    public static boolean consumeDirty() { boolean d = meshDirty; meshDirty = false; return d; }
    // bake output origin (never the live player pos), so the mesh stays coherent with its VBO
    public static double originWorldX() { return originBlockX; }
    public static double originWorldZ() { return originBlockZ; }
    public static double originBaseY() { return originBaseY; }

    // ---- internals ----------------------------------------------------------

    private static long key(int x, int z) { return ((long) x << 32) | (z & 0xFFFFFFFFL); }

    /** Effective trample 0..1 = max of the server amount and the local imprint. */
    private static float trAt(int x, int z) {
        long k = key(x, z);
        // The mask undoes the sign of the stored byte, so 200 reads back as 200 rather than -56.
        int amount = (trample.getOrDefault(k, (byte) 0)) & 0xFF;
        if (!localTrample.isEmpty()) {
            Long lv = localTrample.get(k);
            if (lv != null) amount = Math.max(amount, (int) (lv & 0xFF));
        }
        return amount / 255f;
    }

    /** Drop local imprints the authoritative server data has caught up with. */
    private static void reconcileLocal() {
        if (localTrample.isEmpty()) return;
        // Only the amounts are compared and expiry is ignored. A local print stays until the
        // server reports at least as much for that cell.
        localTrample.entrySet().removeIf(e ->
                (trample.getOrDefault(e.getKey(), (byte) 0) & 0xFF) >= (int) (e.getValue() & 0xFF));
    }

    /** Resolve the vanilla lightmap image. Null on any failure → caller falls back to
     *  neutral, so a rename can only lose lighting, never crash. */
    private static class_1011 lightmapImage(class_310 mc) {
        try {
            return mc.field_1773.method_22974().field_4133;
        } catch (Throwable t) {
            return null;
        }
    }

    // ---- per-tick: ease coverage, decide whether to rebuild the mesh --------

    public static void tick() {
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null || mc.field_1724 == null) return;

        clientTick++;
        worldSeen = true;
        // Closes 2% of the gap per tick, which halves the gap in about 34 ticks.
        snowCover += (targetCover - snowCover) * 0.02f;  // slow ramp in/out

        // Plant frost keeps ticking (with zero cover) when the snow field is switched off.
        PlantFrostManager.tick(DaldelinWeatherConfig.snowField ? snowCover : 0f);
        SnowFoliage.tick(DaldelinWeatherConfig.snowField ? snowCover : 0f);
        SnowHeat.tick();
        SnowUnderTents.tick(mc.field_1724.method_23317(), mc.field_1724.method_23321());

        // While the field is off, footprints and baking stop and the last mesh is left as it was.
        if (!DaldelinWeatherConfig.snowField) return;

        tickLocalTrample(mc);

        // The periodic refresh counts only while there is snow or trample data.
        if (isActive() && ++refreshTimer >= REFRESH_TICKS) { refreshTimer = 0; forceRebuild = true; }
        sinceRebuild++; // re-bakes throttled

        // Step 1 — start a progressive bake (origin capture, no baking yet)
        if (bakeRow < 0) {
            int sx = (int) Math.floor(mc.field_1724.method_23317()), sz = (int) Math.floor(mc.field_1724.method_23321());
            boolean movedEnough = !hasOrigin || Math.abs(sx - originBlockX) >= REBUILD_STEP
                    || Math.abs(sz - originBlockZ) >= REBUILD_STEP;
            // lastBuiltCover starts at -1, so the first tick after a reset always counts as a
            // change.
            boolean coverChanged = Math.abs(snowCover - lastBuiltCover) >= 0.01f;
            if ((movedEnough || forceRebuild || coverChanged) && sinceRebuild >= 1) {
                pendingOX = sx; pendingOZ = sz;
                pendingOY = (int) Math.floor(mc.field_1724.method_23318());
                captureBakeParams();
                // heat sources reaching the field, read by every row of this bake
                SnowHeat.gather(mc.field_1687, sx - HALF, sz - HALF, sx + HALF, sz + HALF);
                forceRebuild = false;
                lastBuiltCover = snowCover;
                bakeRow = 0;
            }
        }
        // Step 2 — bake a slice of rows per tick, so the cost is split across ticks.
        // On the finishing row, origin + mesh + dirty are published in the same tick.
        if (bakeRow >= 0) stepBake(mc);
    }

    /** Freeze the wind/coverage inputs for the current bake so a change mid-bake
     *  can't tear a row. */
    private static void captureBakeParams() {
        float wa = WeatherManager.getWindAngle();
        pendingWx = (float) Math.cos(wa);
        pendingWz = (float) Math.sin(wa);
        float windStr = clamp01(WeatherManager.getEffectiveSpeed() / 2.0f);
        // Wind strength saturates at effective speed 2. Drift scales from 35% to 100% of DRIFT_AMP
        // with wind and fades out below cover 0.05. For example, cover 0.5 and speed 1 give 0.26 ×
        // 0.675 = 0.1755.
        pendingDriftScale = DRIFT_AMP * (0.35f + 0.65f * windStr) * smoothstep(0.05f, 0.4f, snowCover);
        pendingBaseline = snowCover * BASE_MAX;
    }

    /** Bake the next chunk of rows; on the last row, assemble + publish the mesh. */
    private static void stepBake(class_310 mc) {
        var world = mc.field_1687;
        int bottomY = world.method_31607();
        // V is 97 rows at 32 per tick, so a full bake spans 4 ticks: 32, 64, 96 and then 97.
        int end = Math.min(V, bakeRow + ROWS_PER_TICK);
        while (bakeRow < end) {
            bakeColumnsRow(mc, bakeRow, bottomY);
            bakeRow++;
        }
        if (bakeRow < V) return; // mid-bake — resume next tick

        // ---- mesh pass: reads fully-baked cells, so it only runs once the whole field is in
        bakeRow = -1;
        // The origin is published only when the bake completes, so the accessors always describe
        // the VBO that was just built.
        originBlockX = pendingOX; originBlockZ = pendingOZ; originBaseY = pendingOY;
        hasOrigin = true;
        bakeMesh();
        meshDirty = true;   // same-tick publish — origin/VBO/flag flip together, no torn read
        sinceRebuild = 0;
    }

    /** Age out expired imprints (every 32 ticks) and, while walking, carve footprints
     *  by accumulated distance. Gated by snow cover and on-ground, so bare ground,
     *  jumps and falls leave nothing. Forces a rebuild on any change. */
    private static void tickLocalTrample(class_310 mc) {
        // Expiry is checked only on ticks divisible by 32. A print made at tick 100 expires at 700
        // and is removed at tick 704.
        if ((clientTick & 31) == 0 && !localTrample.isEmpty()
                && localTrample.values().removeIf(v -> (v >>> 8) < clientTick)) {
            forceRebuild = true;
        }
        double px = mc.field_1724.method_23317(), pz = mc.field_1724.method_23321();
        // The first sample only records the position, so the distance from wherever the player
        // spawned is never carved.
        if (!stepInit) { stepInit = true; stepLastX = px; stepLastZ = pz; return; }
        double dx = px - stepLastX, dz = pz - stepLastZ;
        stepLastX = px; stepLastZ = pz;
        // Airborne or near-bare ticks discard any partial step, so walking resumes from zero on
        // landing.
        if (snowCover <= 0.02f || !mc.field_1724.method_24828()) { stepAccum = 0; return; }

        double movedSq = dx * dx + dz * dz;
        // Movements under 1 mm are ignored. This also keeps invLen below from dividing by zero.
        if (movedSq < 1e-6) return;
        double moved = Math.sqrt(movedSq);
        stepAccum += moved;
        double invLen = 1.0 / moved, dirX = dx * invLen, dirZ = dz * invLen;
        int feetY = (int) Math.floor(mc.field_1724.method_23318());
        int guard = 8; boolean carved = false;
        // At most 8 prints per tick, which is 4.8 m of travel. Any travel beyond that stays in
        // stepAccum and is carved on later ticks.
        while (stepAccum >= STEP_DIST && guard-- > 0) {
            stepAccum -= STEP_DIST;
            // walk BACKWARDS along the path so a fast frame closes the gap between samples
            int bx = (int) Math.floor(px - dirX * stepAccum);
            int bz = (int) Math.floor(pz - dirZ * stepAccum);
            // only the level you're standing on (within 2 blocks of the column's top)
            if (Math.abs(feetY - HeightmapCache.getTopYExact(bx, bz)) > 2) continue;
            long k = key(bx, bz);
            Long lv = localTrample.get(k);
            int cur = lv == null ? 0 : (int) (lv & 0xFF);
            // With 80 per step and a cap of 230, a cell reads 80, then 160, then 230. A fourth
            // step changes nothing.
            int nv = Math.min(WALK_CAP, cur + CARVE_PER_STEP);
            if (nv <= cur) continue; // at ceiling — don't refresh the expiry either
            // The cast to long comes before the shift, so the expiry tick cannot overflow an int.
            // The amount takes the low 8 bits and never exceeds 255 here, since WALK_CAP is 230.
            localTrample.put(k, ((long) (clientTick + LOCAL_TTL_TICKS) << 8) | nv);
            carved = true;
        }
        if (carved) forceRebuild = true;
    }

    /** Whether there is enough snow to shovel. */
    public static boolean canShovel() { return snowCover > 0.05f; }

    /** Shovel imprint: a 3×3 patch around the struck column, corners slightly lighter.
     *  Written with a fresh TTL so it heals like the footprints. */
    public static void shovelAt(int cx, int cz) {
        for (int dz = -1; dz <= 1; dz++) for (int dx = -1; dx <= 1; dx++) {
            // Edge-adjacent cells get 255 and diagonal corners 220. A cell's amount is only ever
            // raised, never lowered.
            int amt = (dx == 0 || dz == 0) ? SHOVEL_FULL : SHOVEL_CORNER;
            long k = key(cx + dx, cz + dz);
            Long lv = localTrample.get(k);
            int cur = lv == null ? 0 : (int) (lv & 0xFF);
            if (amt > cur) localTrample.put(k, ((long) (clientTick + LOCAL_TTL_TICKS) << 8) | amt);
        }
        forceRebuild = true;
    }

    // ---- column bake: fill scratch[] for ONE row of the (GRID+1)^2 corner grid ----

    /** Bake one row (fixed j) of the 97-cell scratch for the pending origin/wind params. */
    private static void bakeColumnsRow(class_310 mc, int j, int bottomY) {
        float wx = pendingWx, wz = pendingWz, driftScale = pendingDriftScale, baseline = pendingBaseline;
        for (int i = 0; i < V; i++) {
                int k = j * V + i;
                int bx = pendingOX + (i - HALF), bz = pendingOZ + (j - HALF);
                int topY = HeightmapCache.getTopYExact(bx, bz); // 1 above the TOP solid block
                // An empty column gets level MIN_VALUE, so every level comparison treats it as
                // lower than any real surface.
                if (topY <= bottomY) {
                    depthA[k] = 0; tramA[k] = 0; expA[k] = 0; levelA[k] = Integer.MIN_VALUE;
                    lmrA[k] = 1; lmgA[k] = 1; lmbA[k] = 1;
                    continue;
                }
                // the block snow rests ON. The heightmap can hit a tree canopy first; peel
                // tagged canopy blocks and air to find the ground below.
                int surfBlockY = topY - 1;
                mPos.method_10103(bx, surfBlockY, bz);
                class_2680 state = mc.field_1687.method_8320(mPos);
                // If the top block carries either tag, the scan peels those blocks and air for up
                // to 24 blocks, stopping above bottomY.
                if (state.method_26164(class_3481.field_15503) || state.method_26164(class_3481.field_15475)) {
                    int y = surfBlockY - 1;
                    while (y > bottomY && surfBlockY - y < GROUND_SCAN_CAP) {
                        mPos.method_10103(bx, y, bz);
                        class_2680 below = mc.field_1687.method_8320(mPos);
                        if (!below.method_26215() && !below.method_26164(class_3481.field_15503)
                                && !below.method_26164(class_3481.field_15475)) {
                            state = below; break;
                        }
                        y--;
                    }
                    surfBlockY = y;
                    mPos.method_10103(bx, surfBlockY, bz);
                }
                int surfaceTopY = surfBlockY + 1;
                // exposure = the ground block has a solid full top face
                float exposure = state.method_26206(mc.field_1687, mPos, class_2350.field_11036) ? 1f : 0f;

                // trample sampled at the 8 surrounding blocks (so edits don't blockyize the dune)
                float tr = trAt(bx, bz);
                // A fully trampled orthogonal neighbour contributes 0.55 and a diagonal one 0.4,
                // so a single print softens into its surroundings.
                tr = Math.max(tr, 0.55f * Math.max(Math.max(trAt(bx - 1, bz), trAt(bx + 1, bz)),
                        Math.max(trAt(bx, bz - 1), trAt(bx, bz + 1))));
                tr = Math.max(tr, 0.4f * Math.max(Math.max(trAt(bx - 1, bz - 1), trAt(bx + 1, bz + 1)),
                        Math.max(trAt(bx - 1, bz + 1), trAt(bx + 1, bz - 1))));
                tr = clamp01(tr);

                // wind drift → depth (drift is a field, so dunes span cells)
                float drift = driftAt(bx, bz, wx, wz);
                // fbm minus 0.45 spans about -0.45..0.55. For example, baseline 0.34 with drift
                // 0.2 at scale 0.26 gives 0.392.
                float loose = clamp(baseline + drift * driftScale, 0f, MAX_DEPTH);
                // With loose at 0.392, the floor is 0.06 + 0.055 = 0.115, and it never exceeds the
                // loose depth.
                float packedFloor = Math.min(loose, PACKED_KEEP + loose * 0.14f);
                // With tr at 0.25, ct is already 0.5, so depth is halfway to the packed floor.
                float ct = (float) Math.sqrt(tr); // packs early, like a compacted wear path
                float depth = lerp(loose, packedFloor, ct);
                // a fully-cleared trample patch reads as bare
                depth *= 1f - smoothstep(0.92f, 1f, tr);
                depth *= exposure; // unexposed cells take nothing
                depth *= (8 - dug.get(key(bx, bz))) / 8f; // dug layers lower the column
                depth *= 1f - SnowHeat.at(bx, bz, surfaceTopY); // heat melts it toward a source
                // no snow under a cover (a tent) anywhere above the surface
                if (!Double.isNaN(HeightmapCache.coverAt(bx + 0.5, bz + 0.5, surfaceTopY,
                        mc.field_1687.method_31597() << 4))) depth = 0f;

                // per-cell metadata only; depth/colour are emitted ONCE per corner vertex during
                // the mesh pass, so neighbouring quads share a depth and the field stays continuous.
                depthA[k] = depth;
                tramA[k] = tr;
                expA[k] = exposure;
                levelA[k] = surfaceTopY; // depth is relative to THIS snow layer

                // Sample the vanilla lightmap at the snow surface; neutral (×1.0) if the
                // lightmap can't be read.
                int bl = mc.field_1687.method_8314(class_1944.field_9282, mPos.method_10103(bx, surfaceTopY, bz));
                int sl = mc.field_1687.method_8314(class_1944.field_9284, mPos.method_10103(bx, surfaceTopY, bz));
                lmrA[k] = 1f; lmgA[k] = 1f; lmbA[k] = 1f;
                var img = lightmapImage(mc);
                if (img != null) {
                    // The low byte goes to red, the next to green and the third to blue.
                    int packed = img.method_4315(bl, sl);
                    lmrA[k] = (packed & 0xFF) / 255f;
                    lmgA[k] = ((packed >> 8) & 0xFF) / 255f;
                    lmbA[k] = ((packed >> 16) & 0xFF) / 255f;
                }
            }
    }

    // ---- mesh pass: turn the baked scratch into a welded quad list ----------
    // Positional + lighting data is evaluated once per corner (from the 4 surrounding
    // block cells) so every shared vertex is bit-identical — one continuous field, no cracks.

    private static void bakeMesh() {
        quadCount = 0;
        Arrays.fill(topQuadA, -1);
        // Only 96×96 quads are emitted. The 97th scratch row and column exist so corner i+1 and
        // j+1 have data.
        for (int j = 0; j < GRID_CELLS; j++) for (int i = 0; i < GRID_CELLS; i++) {
            int k = j * V + i;
            float depth = depthA[k];
            if (expA[k] <= 0 || depth <= 0.002f) continue;
            // The check runs before the top quad and reserves room for four skirts. emitSkirt does
            // no bounds check of its own. Once the buffer is full, the remaining cells are simply
            // not drawn.
            if (quadCount + 5 > MAX_QUADS) return; // 1 top quad + up to 4 skirt quads must fit

            int lvl = levelA[k];
            int bx = originBlockX + (i - HALF), bz = originBlockZ + (j - HALF);

            // corner depths + lighting (shared across the 4 surrounding quads)
            bakeCorner(0, i,   j,   lvl);
            bakeCorner(1, i+1, j,   lvl);
            bakeCorner(2, i,   j+1, lvl);
            bakeCorner(3, i+1, j+1, lvl);

            // ---- concave depth-transition: darken where the surroundings are deeper ----
            float h00 = cD[0], h10 = cD[1], h01 = cD[2], h11 = cD[3];
            float avg = (h00 + h10 + h01 + h11) * 0.25f;
            float pk = tramA[k];
            // For example, corners averaging 0.3 around a cell of depth 0.2 give a darkening
            // factor of 0.18.
            float conc = clamp01((avg - depth) * 1.8f);

            // deterministic sparkle value on untrodden snow
            float spk = (depth > 0.04f && pk < 0.2f) ? hash2(bx * 3 + 7, bz * 5 + 13) : 0f;

            float baseY = lvl - originBaseY; // y-only: corner vertices carry their own depth

            topQuadA[j * GRID_CELLS + i] = quadCount;
            int vbase = quadCount++ * 4 * FPV;
            for (int corner = 0; corner < 4; corner++) {
                // Corner index bit 0 is +x and bit 1 is +z. bakeCorner's argument order and the
                // index template in the static block depend on this layout.
                int di = corner & 1, dj = corner >> 1;
                int ci = i + di, cj = j + dj; // scratch cell co-located with this corner
                // surface normal from the depth field slope
                float dx = dj == 0 ? (h10 - h00) : (h11 - h01);
                float dz = di == 0 ? (h01 - h00) : (h11 - h10);
                // ny is 1, so the vector is never zero-length before normalising.
                float nx = -dx, nz = -dz, ny = 1f, inv = 1f / (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
                nx *= inv; ny *= inv; nz *= inv;

                float cr = 1f, cg = 1f, cb = 1f;
                cr = lerp(cr, 0.82f, conc * 0.5f); cg = lerp(cg, 0.86f, conc * 0.5f); cb = lerp(cb, 0.92f, conc * 0.5f);
                if (pk > 0.02f) { cr = lerp(cr, 0.74f, pk * 0.6f); cg = lerp(cg, 0.78f, pk * 0.6f); cb = lerp(cb, 0.86f, pk * 0.6f); }
                // lightmap colour baked at this corner
                cr *= cR[corner]; cg *= cG[corner]; cb *= cB[corner];
                // edge taper: fade the field toward the grid border so the patch doesn't
                // read as a hard-cut square
                float edge = smoothstep(0.0f, 6.0f,
                        Math.min(ci, GRID_CELLS - ci)) * smoothstep(0.0f, 6.0f,
                        Math.min(cj, GRID_CELLS - cj));
                float a = edge * smoothstep(0.0f, 0.03f, cD[corner]);
                cA[corner] = a;

                int o = vbase + corner * FPV;
                // Positions are relative to the bake origin, with Y relative to the player's feet
                // at bake start. World x/z go in slots 12 and 13.
                vbo[o] = ci - HALF; vbo[o + 1] = baseY + cD[corner]; vbo[o + 2] = cj - HALF;
                vbo[o + 3] = nx; vbo[o + 4] = ny; vbo[o + 5] = nz;
                vbo[o + 6] = clamp01(cr); vbo[o + 7] = clamp01(cg); vbo[o + 8] = clamp01(cb);
                vbo[o + 9] = a;
                vbo[o + 10] = spk;
                vbo[o + 11] = pk;
                vbo[o + 12] = bx + di;
                vbo[o + 13] = bz + dj;
            }

            // ---- skirts: a vertical wall on each side whose neighbour is unexposed, lower,
            // or has (almost) no snow, so the snow layer doesn't end in an open edge.
            float x0 = i - HALF, x1 = i + 1 - HALF, z0 = j - HALF, z1 = j + 1 - HALF;
            if (skirtNeeded(i - 1, j, lvl)) emitSkirt(0, 2, x0, z0, x0, z1, -1f, 0f, baseY, pk, bz, bz + 1, lvl);
            if (skirtNeeded(i + 1, j, lvl)) emitSkirt(1, 3, x1, z0, x1, z1, 1f, 0f, baseY, pk, bz, bz + 1, lvl);
            if (skirtNeeded(i, j - 1, lvl)) emitSkirt(0, 1, x0, z0, x1, z0, 0f, -1f, baseY, pk, bx, bx + 1, lvl);
            if (skirtNeeded(i, j + 1, lvl)) emitSkirt(2, 3, x0, z1, x1, z1, 0f, 1f, baseY, pk, bx, bx + 1, lvl);
        }
    }

    /** Whether the neighbour cell leaves this cell's edge open (unexposed, lower level or
     *  no snow). Cells outside the grid never get a skirt. */
    private static boolean skirtNeeded(int ii, int jj, int lvl) {
        // For i and j in 0..95, only index -1 falls outside the grid. The +1 side always has a
        // scratch cell.
        if (ii < 0 || jj < 0 || ii >= V || jj >= V) return false;
        int kk = jj * V + ii;
        return expA[kk] <= 0 || levelA[kk] < lvl || depthA[kk] <= 0.002f;
    }
    /** Emit a vertical skirt quad between corners cAi and cBi, from the snow top down to the
     *  ground; nx,nz = outward normal. */
    private static void emitSkirt(int cAi, int cBi, float xA, float zA, float xB, float zB,
                                  float nx, float nz, float baseY, float pk,
                                  float uA, float uB, int lvl) {
        int base = quadCount++ * 4 * FPV;
        for (int v = 0; v < 4; v++) {
            // Vertices 0 and 1 are the top lip at corners A and B, and 2 and 3 are the base. This
            // matches the shared index template.
            boolean second = (v & 1) == 1, bottom = v >= 2;
            int corner = second ? cBi : cAi;
            float h = bottom ? 0f : cD[corner];
            float cr = 0.97f, cg = 0.98f, cb = 1f;
            if (pk > 0.02f) { cr = lerp(cr, 0.74f, pk * 0.6f); cg = lerp(cg, 0.78f, pk * 0.6f); cb = lerp(cb, 0.86f, pk * 0.6f); }
            float shade = bottom ? 0.82f : 0.95f; // bottom edge darker than the lip
            cr *= cR[corner] * shade; cg *= cG[corner] * shade; cb *= cB[corner] * shade;
            int o = base + v * FPV;
            vbo[o] = second ? xB : xA; vbo[o + 1] = baseY + h; vbo[o + 2] = second ? zB : zA;
            vbo[o + 3] = nx; vbo[o + 4] = 0f; vbo[o + 5] = nz;
            vbo[o + 6] = clamp01(cr); vbo[o + 7] = clamp01(cg); vbo[o + 8] = clamp01(cb);
            // Alpha reuses cA as filled by the top-quad pass just before, so a skirt fades exactly
            // like its edge.
            vbo[o + 9] = cA[corner]; vbo[o + 10] = 0f;
            vbo[o + 11] = pk;
            vbo[o + 12] = second ? uB : uA; // u = world column coordinate along the edge
            vbo[o + 13] = lvl + h;          // v = absolute world y of the vertex
        }
    }

    /** Average the 2×2 cells around a corner: depth, plus lightmap colour (emitted once so
     *  adjacent quads share a value — that keeps the lighting a continuous field). An
     *  open/lower neighbour pulls the depth down for a concave step. */
    private static void bakeCorner(int corner, int ci, int cj, int lvl) {
        float sum = 0f, sr = 0f, sg = 0f, sb = 0f;
        int n = 0; boolean brk = false;
        for (int dj = -1; dj <= 0; dj++) for (int di = -1; di <= 0; di++) {
            int ii = ci + di, jj = cj + dj;
            if (ii < 0 || jj < 0 || ii >= V || jj >= V) continue;
            int kk = jj * V + ii;
            // Only exposed cells on the same level are averaged. A higher exposed neighbour
            // neither adds depth nor counts as a break.
            if (expA[kk] > 0 && levelA[kk] == lvl) {
                sum += depthA[kk]; sr += lmrA[kk]; sg += lmgA[kk]; sb += lmbA[kk]; n++;
            } else if (expA[kk] <= 0 || levelA[kk] < lvl) {
                brk = true;
            }
        }
        float avg = n > 0 ? sum / n : 0f;
        // For example, a corner averaging 0.3 next to a lower or unexposed cell drops to 0.12.
        if (brk) avg *= 0.4f; // dip toward the lower neighbour for a concave shoulder
        cD[corner] = avg;
        if (n > 0) { cR[corner] = sr / n; cG[corner] = sg / n; cB[corner] = sb / n; }
        else { cR[corner] = 1f; cG[corner] = 1f; cB[corner] = 1f; }
    }

    // ---- deterministic noise (client re-bakes must match across rebuilds) ----

    private static float hash2(int x, int z) {
        // Int overflow wraps in Java, so this is deterministic. The result lies in 0..1.
        int h = x * 374761393 + z * 668265263;
        h = (h ^ (h >>> 13)) * 1274126177; h = h ^ (h >>> 16);
        return (h & 0x7fffffff) / 2147483648.0f;
    }
    private static float sm(float t) { return t * t * (3f - 2f * t); }
    private static float vnoise(float x, float z) {
        int ix = (int) Math.floor(x), iz = (int) Math.floor(z);
        float fx = x - ix, fz = z - iz;
        float n00 = hash2(ix, iz), n10 = hash2(ix + 1, iz), n01 = hash2(ix, iz + 1), n11 = hash2(ix + 1, iz + 1);
        float ux = sm(fx), uz = sm(fz);
        return (n00 * (1 - ux) + n10 * ux) * (1 - uz) + (n01 * (1 - ux) + n11 * ux) * uz;
    }
    private static float fbm(float x, float z) {
        // The weights sum to 1.0, so fbm stays in 0..1 like vnoise.
        return 0.60f * vnoise(x, z) + 0.27f * vnoise(x * 2.03f + 11f, z * 2.03f - 7f)
                + 0.13f * vnoise(x * 4.10f - 5f, z * 4.10f + 3f);
    }
    /** Wind drift field: rotated coordinates stretch the noise along the wind angle.
     *  Positive = deeper, negative = thinner. */
    private static float driftAt(float x, float z, float wx, float wz) {
        // project onto the wind axis (u along the wind, v across), stretched along the wind
        float u = x * wx + z * wz, v = -x * wz + z * wx;
        // u is scaled 3.4 times less than v, so drift features run about 3.4 times longer along
        // the wind than across it.
        return fbm(u * 0.16f / 3.4f + 100f, v * 0.16f - 40f) - 0.45f;
    }

    private static float clamp01(float v) { return v < 0f ? 0f : (v > 1f ? 1f : v); }
    private static float clamp(float v, float a, float b) { return v < a ? a : (v > b ? b : v); }
    private static float lerp(float a, float b, float t) { return a + (b - a) * t; }
    private static float smoothstep(float e0, float e1, float x) {
        float t = clamp01((x - e0) / (e1 - e0)); return t * t * (3f - 2f * t);
    }
}
