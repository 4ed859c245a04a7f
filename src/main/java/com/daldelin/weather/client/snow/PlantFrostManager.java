package com.daldelin.weather.client.snow;

import com.daldelin.weather.client.DaldelinWeatherClient;
import com.daldelin.weather.client.config.DaldelinWeatherConfig;
import com.daldelin.weather.client.util.HeightmapCache;

import java.util.List;

import net.minecraft.class_1011;
import net.minecraft.class_1087;
import net.minecraft.class_1944;
import net.minecraft.class_2248;
import net.minecraft.class_2311;
import net.minecraft.class_2320;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2356;
import net.minecraft.class_243;
import net.minecraft.class_2526;
import net.minecraft.class_2680;
import net.minecraft.class_2756;
import net.minecraft.class_310;
import net.minecraft.class_3481;
import net.minecraft.class_5819;
import net.minecraft.class_777;
import net.minecraft.class_8169;

/**
 * Snowy plants: the block models of plants around the player are re-baked
 * into one vertex buffer (positions relative to a bake origin) that
 * PlantFrostRenderer draws with a single indexed call. Each vertex carries
 * the model UV, the lightmap colour at the plant and its height fraction
 * within the plant, for the frost shader to weight against {@link #strength()}.
 *
 * <p>Frost switches on at a snow cover of {@value #ON_COVER} and off below
 * {@value #OFF_COVER}. The buffer is rebuilt when the player moves
 * {@value #REBUILD_STEP} blocks or every {@value #REFRESH_TICKS} ticks.
 * Candidates: the topmost block of each column within {@value #RADIUS}
 * blocks, or the first plant below air, leaves or logs, with a sky light of
 * at least {@value #MIN_SKY_LIGHT}; double plants bake both halves.
 * Capped at {@value #MAX_QUADS} quads, nearest plants first.
 */
public final class PlantFrostManager {

    private PlantFrostManager() {}



    /** Vertex: pos3 + uv2 + lm3 + wt1; quads (6 idx each, shared pattern). */
    static final int FPV = 9;
    static final int MAX_QUADS = 16384; // 36 B per vertex, one VBO
    private static final int RADIUS = 48;
    private static final int REBUILD_STEP = 4;
    private static final int REFRESH_TICKS = 40; // ~2 s
    private static final int GROUND_SCAN_CAP = 24;
    private static final float ON_COVER = 0.22f;
    private static final float OFF_COVER = 0.1f;
    private static final int MIN_SKY_LIGHT = 8;

    private static final float[] vbo = new float[MAX_QUADS * 4 * FPV];
    private static final int[] indices = new int[MAX_QUADS * 6];
    static {
        for (int q = 0; q < MAX_QUADS; q++) {
            int v = q * 4, n = q * 6;
            indices[n] = v;
            indices[n + 1] = v + 1;
            indices[n + 2] = v + 2;
            indices[n + 3] = v;
            indices[n + 4] = v + 2;
            indices[n + 5] = v + 3;
        }
    }

    private static float cover = 0f;
    private static boolean active = false;
    private static boolean hasOrigin = false;
    private static boolean forceRebuild = false;
    private static boolean meshDirty = false;
    private static int originX, originY, originZ;
    private static int refreshTimer = 0;
    private static int quadCount = 0;
    private static boolean warnedOverflow = false;
    private static final class_2338.class_2339 mPos = new class_2338.class_2339();
    private static final class_5819 quadRandom = class_5819.method_43047();

    // --- read-by-renderer ---
    public static boolean isActive() { return active && quadCount > 0; }
    public static int quadCount() { return quadCount; }
    public static float[] vboData() { return vbo; }
    public static int[] indexData() { return indices; }
    public static boolean consumeDirty() { boolean d = meshDirty; meshDirty = false; return d; }
    public static double originWorldX() { return originX; }
    public static double originWorldY() { return originY; }
    public static double originWorldZ() { return originZ; }
    public static float strength() {
        // full strength at a cover of about 0.55
        float t = (cover - OFF_COVER) / 0.45000002f;
        t = t < 0f ? 0f : t > 1f ? 1f : t;
        return t * t * (3f - 2f * t); // smoothstep: frost eases in/out, no pop
    }

    public static void reset() {
        active = false;
        hasOrigin = false;
        forceRebuild = false;
        meshDirty = false;
        quadCount = 0;
        cover = 0f;
    }

    /** Client tick; {@code snowCover} is the current snow cover. */
    public static void tick(float snowCover) {
        cover = snowCover;
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null || mc.field_1724 == null) return;

        boolean wanted = DaldelinWeatherConfig.snowyPlants
                && (active ? cover > OFF_COVER : cover >= ON_COVER);
        if (wanted != active) {
            active = wanted;
            if (active) {
                forceRebuild = true; // frost switched on: bake right away
            } else if (quadCount > 0) { // frost switched off: drop the mesh
                quadCount = 0;
                meshDirty = true;
            }
        }
        if (!active) return;

        if (++refreshTimer >= REFRESH_TICKS) {
            refreshTimer = 0;
            forceRebuild = true;
        }
        int sx = (int) Math.floor(mc.field_1724.method_23317());
        int sz = (int) Math.floor(mc.field_1724.method_23321());
        boolean moved = !hasOrigin
                || Math.abs(sx - originX) >= REBUILD_STEP
                || Math.abs(sz - originZ) >= REBUILD_STEP;
        if (!moved && !forceRebuild) return;
        originX = sx;
        originZ = sz;
        originY = (int) Math.floor(mc.field_1724.method_23318());
        hasOrigin = true;
        forceRebuild = false;
        rebuild(mc);
    }

    private static void rebuild(class_310 mc) {
        int bottomY = mc.field_1687.method_31607();
        quadCount = 0;
        bakeColumn(mc, originX, originZ, bottomY); // nearest plants always win the capped buffer
        for (int r = 1; r < RADIUS && quadCount < MAX_QUADS; r++) {
            for (int i = -r; i < r; i++) {
                bakeColumn(mc, originX + i, originZ - r, bottomY);
                bakeColumn(mc, originX + r, originZ + i, bottomY);
                bakeColumn(mc, originX - i, originZ + r, bottomY);
                bakeColumn(mc, originX - r, originZ - i, bottomY);
            }
        }
        if (quadCount >= MAX_QUADS && !warnedOverflow) {
            warnedOverflow = true;
            DaldelinWeatherClient.LOGGER.info(
                    "[DaldelinWeather] plant frost quad cap reached ({}), farthest plants unfrosted",
                    MAX_QUADS);
        }
        meshDirty = true;
    }

    private static void bakeColumn(class_310 mc, int bx, int bz, int bottomY) {
        int topY = HeightmapCache.getTopYExact(bx, bz);
        if (topY <= bottomY) return;
        int y = topY;
        mPos.method_10103(bx, y, bz);
        class_2680 st = mc.field_1687.method_8320(mPos);
        if (!isPlant(st)) {
            // The top is not a plant: only air, leaves or logs are looked
            // through, down to GROUND_SCAN_CAP blocks; the first other block
            // must be a plant.
            if (!st.method_26215() && !st.method_26164(class_3481.field_15503)
                    && !st.method_26164(class_3481.field_15475)) return;
            for (int yy = y - 1, steps = 0; ; yy--) {
                if (yy <= bottomY || ++steps > GROUND_SCAN_CAP) return;
                mPos.method_10103(bx, yy, bz);
                st = mc.field_1687.method_8320(mPos);
                if (st.method_26215() || st.method_26164(class_3481.field_15503)
                        || st.method_26164(class_3481.field_15475)) continue;
                if (!isPlant(st)) return; // solid ground beneath: nothing to frost
                y = yy;
                break;
            }
        }
        if (!st.method_26227().method_15769()) return; // waterlogged plants are skipped
        // The column top of a double plant is its upper half: bake from the lower half.
        if (st.method_26204() instanceof class_2320
                && st.method_28498(class_2320.field_10929)
                && st.method_11654(class_2320.field_10929) == class_2756.field_12609) {
            mPos.method_10103(bx, --y, bz);
            st = mc.field_1687.method_8320(mPos);
            if (!isPlant(st)) return;
        }
        if (mc.field_1687.method_8314(class_1944.field_9284, mPos.method_10103(bx, y, bz)) < MIN_SKY_LIGHT) return;
        boolean tall = st.method_26204() instanceof class_2320;
        float invSpan = tall ? 0.5f : 1f;
        for (int half = 0; half <= (tall ? 1 : 0); half++) {
            mPos.method_10103(bx, y + half, bz);
            class_2680 part = half == 0 ? st : mc.field_1687.method_8320(mPos);
            if (half == 1 && !isPlant(part)) break;
            bakePart(mc, part, bx, y + half, bz, half, invSpan);
        }
    }

    private static void bakePart(class_310 mc, class_2680 state,
                                 int bx, int by, int bz, int half, float invSpan) {
        mPos.method_10103(bx, by, bz);
        class_1087 model = mc.method_1541().method_3349(state);
        class_243 off = state.method_26226(mc.field_1687, mPos);
        // Light colour sampled from the lightmap at the plant's block/sky light.
        float lr = 1f, lg = 1f, lb = 1f;
        class_1011 img = lightmapImage(mc);
        if (img != null) {
            int bl = mc.field_1687.method_8314(class_1944.field_9282, mPos);
            int sl = mc.field_1687.method_8314(class_1944.field_9284, mPos);
            int c = img.method_4315(bl, sl);
            lr = (c & 0xff) / 255f;
            lg = (c >> 8 & 0xff) / 255f;
            lb = (c >> 16 & 0xff) / 255f;
        }
        float px = (float) (bx - originX) + (float) off.field_1352;
        float py = (float) (by - originY) + (float) off.field_1351;
        float pz = (float) (bz - originZ) + (float) off.field_1350;
        quadRandom.method_43052(state.method_26190(mPos));
        bakeQuads(model.method_4707(state, null, quadRandom), px, py, pz, half, invSpan, lr, lg, lb);
        for (class_2350 d : class_2350.values()) {
            quadRandom.method_43052(state.method_26190(mPos));
            bakeQuads(model.method_4707(state, d, quadRandom), px, py, pz, half, invSpan, lr, lg, lb);
        }
    }

    private static void bakeQuads(List<class_777> quads, float px, float py, float pz, int half,
                                  float invSpan, float lr, float lg, float lb) {
        for (class_777 q : quads) {
            if (quadCount >= MAX_QUADS) return;
            // 8 ints per vertex: xyz at 0..2, uv at 4..5
            int[] vd = q.method_3357();
            if (vd.length < 32) continue;
            int base = quadCount * 4 * FPV;
            for (int v = 0; v < 4; v++) {
                int o = v * 8;
                float vx = Float.intBitsToFloat(vd[o]);
                float vy = Float.intBitsToFloat(vd[o + 1]);
                float vz = Float.intBitsToFloat(vd[o + 2]);
                float u = Float.intBitsToFloat(vd[o + 4]);
                float t = Float.intBitsToFloat(vd[o + 5]);
                float hf = (vy + half) * invSpan;
                int wt = base + v * FPV;
                vbo[wt] = px + vx;
                vbo[wt + 1] = py + vy;
                vbo[wt + 2] = pz + vz;
                vbo[wt + 3] = u;
                vbo[wt + 4] = t;
                vbo[wt + 5] = lr;
                vbo[wt + 6] = lg;
                vbo[wt + 7] = lb;
                vbo[wt + 8] = hf < 0f ? 0f : hf > 1f ? 1f : hf; // 0 = plant bottom … 1 = plant top
            }
            quadCount++;
        }
    }

    private static boolean isPlant(class_2680 state) {
        class_2248 b = state.method_26204();
        return b instanceof class_2526
                || b instanceof class_2320
                || b instanceof class_2356
                || b instanceof class_8169
                || b instanceof class_2311;
    }

    private static class_1011 lightmapImage(class_310 mc) {
        try {
            return mc.field_1773.method_22974().field_4133;
        } catch (Throwable t) {
            return null;
        }
    }
}
