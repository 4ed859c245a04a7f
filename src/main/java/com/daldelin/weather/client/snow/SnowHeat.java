package com.daldelin.weather.client.snow;

import com.daldelin.weather.client.compat.FurnitureCompat;
import com.daldelin.weather.client.plume.PlumeManager;

import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientChunkEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientWorldEvents;
import net.minecraft.class_156;
import net.minecraft.class_1923;
import net.minecraft.class_1944;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2363;
import net.minecraft.class_2680;
import net.minecraft.class_2826;
import net.minecraft.class_2902;
import net.minecraft.class_310;
import net.minecraft.class_3749;
import net.minecraft.class_3922;
import net.minecraft.class_4770;
import net.minecraft.class_5540;
import net.minecraft.class_638;

/**
 * Tracks heat sources (lit blocks, furniture and vents) and how strongly they
 * melt the snow surface around them.
 *
 * Heat sources are found once per chunk and cached as positions. {@link #gather}
 * builds a small candidate list for an area, and {@link #at} evaluates it per
 * block.
 *
 * Heat only acts OUTDOORS: a source without enough sky light nearby contributes
 * nothing.
 *
 * Furniture is read through {@link FurnitureCompat}.
 */
public final class SnowHeat {
    /**
     * Static utility: never instantiated.
     */
    private SnowHeat() {}

    // ---- source kinds ----------------------------------------------------
    // Each is [inner footprint in blocks, outer footprint in blocks].
    // Inside the inner footprint heat is full; it falls off with a smoothstep
    // to zero at the outer footprint.
    private static final float[] CAMPFIRE = {3.0f, 5.5f};
    private static final float[] FIRE     = {2.0f, 4.0f};
    private static final float[] HEARTH   = {2.5f, 4.5f};
    private static final float[] OVEN     = {1.5f, 3.2f};
    private static final float[] TORCH    = {1.0f, 2.5f};
    private static final float[] LANTERN  = {0.8f, 2.0f};
    private static final float[] CANDLE   = {0.4f, 1.3f};
    private static final float[] VENT     = {1.5f, 3.5f};

    /** Largest footprint any source has; sizes how far around an area chunks are read. */
    private static final float MAX_OUTER = 5.5f;
    /** Sky brightness (0-15) at or above which we call a block outdoors. */
    static final int MIN_SKY = 10;
    /** Time in ms a new source takes to reach full strength. */
    static final long MELT_MS = 20_000;
    /** Time in ms a source that went out takes to fade away. */
    static final long REFILL_MS = 45_000;
    /**
     * Grace period after joining or teleporting. Vents and furniture that
     * appear or disappear within it are treated as state arriving, not change,
     * so they get no melt-up.
     */
    private static final long GRACE_MS = 15_000;
    /** Furniture reads are bounded to chunks near the player. */
    private static final int FURNITURE_CHUNKS = 6;
    /**
     * Cap on the number of APPEAR entries and on the number of COOLING entries, each counted
     * separately.
     */
    private static final int MAX_TRANSIENT = 512;

    /**
     * Record width for block, furniture and vent lists. Candidates use 6, adding strength.
     */
    private static final int SF = 5; // floats per cached source: x, y, z, inner, outer

    private static final float[] NONE = new float[0];

    // ---- per-chunk cache -------------------------------------------------
    private static final class ChunkHeat {
        /** Block-source candidates, [x, y, z, inner, outer] floats. */
        float[] blocks;
        /** Furniture candidates, same layout. */
        float[] furniture;
        /**
         * ms of the chunk's first furniture read. tickFurniture measures the grace period from it.
         */
        long furnitureSince;
    }
    private static final Long2ObjectOpenHashMap<ChunkHeat> CHUNKS = new Long2ObjectOpenHashMap<>();

    /** packed block pos -> ms when the source appeared (adjusted for resumed strength). */
    private static final Long2LongOpenHashMap APPEAR = new Long2LongOpenHashMap();
    static { APPEAR.defaultReturnValue(Long.MIN_VALUE); }

    /** packed source pos -> [x, y, z, inner, outer, strength] of a source that went out. */
    private static final Long2ObjectOpenHashMap<float[]> COOLING = new Long2ObjectOpenHashMap<>();
    /** packed source pos -> ms when it went out. */
    private static final Long2LongOpenHashMap COOL_START = new Long2LongOpenHashMap();
    static { COOL_START.defaultReturnValue(Long.MIN_VALUE); }

    // ---- furniture heat taxonomy -----------------------------------------
    private static final Map<String, float[]> FURNITURE_KIND = new HashMap<>();
    /** Cached "not a heat source", so that verdict is memoized too, not just real
     *  sources. */
    private static final float[] NO_KIND = new float[0];

    /**
     * Flat records of the vents currently present, in the same layout as the chunk lists.
     */
    private static float[] vents = NONE;
    /** Last vent set we acted on, so an unchanged set does nothing. */
    private static LongOpenHashSet ventKeys = new LongOpenHashSet();
    /**
     * Counts ticks up to the next vent poll.
     */
    private static int ventTimer;

    /** Where this player was last tick, to notice a teleport. */
    private static double lastPx = Double.NaN, lastPz = Double.NaN;
    /**
     * Blocks of X plus Z movement in one tick that count as a teleport.
     */
    private static final double TELEPORT = 64.0;

    private static int furnitureGen = Integer.MIN_VALUE;
    private static long furnitureCheckMs;
    /** When we (re)joined or teleported: see {@link #GRACE_MS}. */
    private static long joinMs;

    /** Candidate list reused every call, six floats per entry:
     *  x, y, z, inner, outer, strength. Grows rarely and is never freed. */
    private static float[] cand = new float[6 * 64];
    /**
     * Number of six-float entries in cand that are in use.
     */
    private static int candN;

    /**
     * One mutable position reused by every light lookup in outdoors.
     */
    private static final class_2338.class_2339 M = new class_2338.class_2339();

    /** Horizontal distance in blocks from the player within which a new source eases in. */
    private static final double NEAR_APPEAR = 48.0;

    public static void register() {
        // Loading and unloading both drop the chunk's scan, so it is redone from current blocks.
        ClientWorldEvents.AFTER_CLIENT_WORLD_CHANGE.register((client, world) -> reset());
        ClientChunkEvents.CHUNK_LOAD.register((world, chunk) ->
                forgetChunk(chunk.method_12004().field_9181, chunk.method_12004().field_9180));
        ClientChunkEvents.CHUNK_UNLOAD.register((world, chunk) ->
                forgetChunk(chunk.method_12004().field_9181, chunk.method_12004().field_9180));
    }

    /**
     * Build the candidate list for the area about to be meshed: outdoor block
     * and furniture sources, vents, and any cooling residue that can reach it.
     */
    static void gather(class_638 world, int minX, int minZ, int maxX, int maxZ) {
        // Entries are overwritten in place, and the array is kept.
        candN = 0;
        long now = class_156.method_658();

        // 7 blocks for MAX_OUTER 5.5, one more than the widest footprint. With minX = 0 the scan
        // starts at chunk (0 - 7) >> 4 = -1.
        int reach = (int) Math.ceil(MAX_OUTER) + 1;
        // >> 4 floors, so negative coordinates land in the right chunk.
        int cx0 = (minX - reach) >> 4, cx1 = (maxX + reach) >> 4;
        int cz0 = (minZ - reach) >> 4, cz1 = (maxZ + reach) >> 4;
        for (int cz = cz0; cz <= cz1; cz++) {
            for (int cx = cx0; cx <= cx1; cx++) {
                ChunkHeat h = chunk(world, cx, cz, now);
                // A chunk that is not loaded and was never scanned adds nothing. Furniture is only
                // read once block sources exist.
                if (h == null || h.blocks == null) continue;
                addAll(world, h.blocks, minX, minZ, maxX, maxZ, now);
                if (h.furniture != null) addAll(world, h.furniture, minX, minZ, maxX, maxZ, now);
            }
        }

        addAll(world, vents, minX, minZ, maxX, maxZ, now);

        // Cooling residue from sources that recently went out. It does not depend
        // on the sources above still being present.
        for (var e : COOLING.long2ObjectEntrySet()) {
            float[] c = e.getValue();
            // Residue fades linearly from the strength it had when it went out. At 1.0 and 22500
            // ms later, it is 0.5.
            float s = c[5] * (1f - clamp01((now - COOL_START.get(e.getLongKey())) / (float) REFILL_MS));
            if (s <= 0f || !reaches(c[0], c[2], c[4], minX, minZ, maxX, maxZ)) continue;
            // Residue positions are block centres, so floor gives back the block.
            int bx = (int) Math.floor(c[0]), by = (int) Math.floor(c[1]), bz = (int) Math.floor(c[2]);
            if (!outdoors(world, bx, by, bz)) continue;
            add(c[0], c[1], c[2], c[3], c[4], s);
        }
    }

    /** True when no source is easing in or cooling down. */
    static boolean steady() {
        return APPEAR.isEmpty() && COOLING.isEmpty();
    }

    static int candLength() {
        // Length in floats, not entries.
        return candN * 6;
    }

    /**
     * Copy the candidate list into {@code into}, so the caller keeps a record of
     * which sources mattered. Returns the buffer to keep.
     */
    static float[] copyCand(float[] into) {
        int len = candN * 6;
        // Reallocates only when too small, to at least four entries.
        if (into == null || into.length < len) into = new float[Math.max(len, 24)];
        System.arraycopy(cand, 0, into, 0, len);
        return into;
    }

    /** True if the candidate list matches a recording made earlier. */
    static boolean sameCand(float[] rec, int len) {
        // Equal lengths with none in use match without comparing anything.
        return len == candN * 6
                && (len == 0 || java.util.Arrays.equals(cand, 0, len, rec, 0, len));
    }

    /**
     * Warmest source effect in [0, 1] at a block, attenuated smoothly by 3D
     * distance from each candidate, scaled by the candidate's strength.
     *
     * The vertical distance to a source below the point is stretched by 1.5,
     * so heat reaches less far upward than sideways. A source above the point
     * keeps its unstretched distance.
     */
    static float at(int bx, int bz, int level) {
        if (candN == 0) return 0f;
        float px = bx + 0.5f, pz = bz + 0.5f, py = level + 0.25f;
        float best = 0f;
        for (int i = 0; i < candN; i++) {
            int o = i * 6;
            float s = cand[o + 5];
            // Strength shrinks both footprints rather than the heat value. A campfire at strength
            // 0.5 reaches only 2.75 blocks instead of 5.5.
            float outer = cand[o + 4] * s;
            float dx = px - cand[o];
            float dz = pz - cand[o + 2];
            // Cheap square test to reject far candidates before taking a square root.
            if (dx > outer || dx < -outer || dz > outer || dz < -outer) continue;
            // A source above keeps its real distance; one below is stretched.
            float dy = cand[o + 1] - py;
            // dy > 0 means the source sits above the sample point. A source 2 blocks below counts
            // as 3 blocks away.
            float w = dy > 0 ? 1f : 1.5f;
            float d = (float) Math.sqrt(dx * dx + dz * dz + (w * dy) * (w * dy));
            if (d >= outer) continue;
            float inner = cand[o + 3] * s;
            // Campfire example at full strength: d = 4.25 with inner 3 and outer 5.5 gives t = 0.5
            // and h = 1 - 0.25 * 2 = 0.5.
            float t = d <= inner ? 0f : (d - inner) / (outer - inner);
            float h = 1f - t * t * (3f - 2f * t);
            if (h > best) {
                best = h;
                // Nothing can beat full heat, so the rest of the list is skipped.
                if (best >= 1f) return best;
            }
        }
        return best;
    }

    // ---- gathering -------------------------------------------------------

    private static void addAll(class_638 world, float[] src, int minX, int minZ, int maxX, int maxZ, long now) {
        // The bound skips any trailing partial record.
        for (int i = 0; i + SF <= src.length; i += SF) {
            float x = src[i], y = src[i + 1], z = src[i + 2];
            if (!reaches(x, z, src[i + 4], minX, minZ, maxX, maxZ)) continue;
            int bx = (int) Math.floor(x), by = (int) Math.floor(y), bz = (int) Math.floor(z);

            // A source that just appeared starts at zero and grows over MELT_MS.
            // A source with no APPEAR entry is at full strength.
            long t = APPEAR.getOrDefault(class_2338.method_10064(bx, by, bz), Long.MIN_VALUE);
            // Five seconds into MELT_MS of 20000, the strength is 0.25.
            float s = t == Long.MIN_VALUE ? 1f : clamp01((now - t) / (float) MELT_MS);
            // An entry made this very millisecond with no resumed strength reads 0 and is left
            // out.
            if (s <= 0f) continue;

            if (!outdoors(world, bx, by, bz)) continue;
            add(x, y, z, src[i + 3], src[i + 4], s);
        }
    }

    private static boolean reaches(float x, float z, float outer, int minX, int minZ, int maxX, int maxZ) {
        // Block maxX spans up to maxX + 1, so the far edges are compared one block on.
        return x + outer >= minX && x - outer <= maxX + 1 && z + outer >= minZ && z - outer <= maxZ + 1;
    }

    private static void add(float x, float y, float z, float inner, float outer, float s) {
        // The list doubles when full and is never shrunk.
        if ((candN + 1) * 6 > cand.length) cand = java.util.Arrays.copyOf(cand, cand.length * 2);
        int o = candN * 6;
        cand[o] = x; cand[o + 1] = y; cand[o + 2] = z;
        cand[o + 3] = inner; cand[o + 4] = outer;
        cand[o + 5] = s;
        candN++;
    }

    /**
     * Heat sources in one chunk, scanned on first use and served from cache
     * thereafter. Returns null if the chunk was never seen and is not loaded.
     */
    private static ChunkHeat chunk(class_638 world, int cx, int cz, long now) {
        long key = class_1923.method_8331(cx, cz);
        ChunkHeat h = CHUNKS.get(key);
        // The cache serves a chunk once its blocks are scanned and its furniture is either read or
        // out of range.
        if (h != null && h.blocks != null && (h.furniture != null || !furnitureNear(cx, cz))) return h;

        // An unloaded chunk returns whatever is cached, possibly null or a partial entry.
        if (!world.method_2935().method_12123(cx, cz)) return h;
        net.minecraft.class_2818 chunk = world.method_8497(cx, cz);

        if (h == null) CHUNKS.put(key, h = new ChunkHeat());
        if (h.blocks == null) h.blocks = scanBlocks(world, chunk, cx, cz);
        // Without the compat layer, furniture stays null and this check runs again on later calls.
        if (h.furniture == null && furnitureNear(cx, cz) && FurnitureCompat.available()) {
            h.furniture = scanFurniture(world, cx, cz);
            // Remembered so changes right after the first read count as loading.
            h.furnitureSince = now;
        }
        return h;
    }

    /** Heat kind for a block state, or null for anything that is not a heat
     *  source. An unlit campfire, furnace or candle contributes nothing. */
    private static float[] kindOf(class_2680 st) {
        class_2248 b = st.method_26204();
        if (b instanceof class_3922) {
            return st.method_11654(class_3922.field_17352) ? CAMPFIRE : null;
        } else if (b instanceof class_4770 || b == class_2246.field_10164) {
            return FIRE;
        } else if (b == class_2246.field_27098 || b == class_2246.field_10092) {
            return OVEN;
        } else if (b == class_2246.field_10336 || b == class_2246.field_10099
                || b == class_2246.field_22092 || b == class_2246.field_22093
                || b == class_2246.field_10455) {
            return TORCH;
        } else if (b instanceof class_3749) {
            return LANTERN;
        } else if (b instanceof class_2363) {
            return st.method_11654(class_2363.field_11105) ? OVEN : null;
        } else if (b instanceof class_5540) {
            return st.method_11654(class_5540.field_27083) ? CANDLE : null;
        }
        // Matched by exact block, with no lit test.
        if (b == class_2246.field_10009) return CANDLE;
        return null;
    }

    /** Heat kind for a furniture id when it is known to be LIT, else null. */
    private static float[] furnitureKind(String typeId) {
        float[] k = FURNITURE_KIND.get(typeId);
        // NO_KIND is compared by identity as the memoized "no heat" answer.
        if (k != null) return k == NO_KIND ? null : k;
        // Root locale keeps the matching independent of the user's language.
        String t = typeId.toUpperCase(java.util.Locale.ROOT);
        // First match wins, so the order of these tests decides an id that matches several.
        if (t.startsWith("HEARTH") && t.contains("_LIT")) k = HEARTH;
        else if (t.startsWith("BREAD_OVEN") && t.contains("_LIT")) k = OVEN;
        else if (t.contains("CAMPFIRE")) k = CAMPFIRE;
        else if (t.contains("BRAZIER") || t.equals("LEGACY_DECOR_HEARTH")) k = HEARTH;
        else if (t.equals("STATION_FORGE") || t.equals("STATION_SMELTER_ACTIVE")
                || t.contains("LAVA")) k = OVEN;
        else if (t.contains("TORCH")) k = t.endsWith("_LIT") ? TORCH : null;
        else if (t.contains("LANTERN") || t.contains("LAMP")) k = LANTERN;
        else if (t.contains("CANDLE") || t.contains("CANDELABRA")) k = CANDLE;
        else if (t.contains("MENORAH")) k = t.endsWith("MENORAH0") ? null : CANDLE;
        // Non-sources are stored too, so every id is classified only once.
        FURNITURE_KIND.put(typeId, k == null ? NO_KIND : k);
        return k;
    }

    /** True when the block sees enough sky, the test for whether its heat may
     *  touch the weather at all. Checks a few neighbours too, because a source
     *  tucked one block into an overhang is still outdoors. */
    private static boolean outdoors(class_638 world, int x, int y, int z) {
        // The block above first: if it sees enough sky the rest need not be read.
        int sky = world.method_8314(class_1944.field_9284, M.method_10103(x, y + 1, z));
        // Enough sky above settles it without reading the four sides.
        if (sky >= MIN_SKY) return true;
        sky = Math.max(sky, world.method_8314(class_1944.field_9284, M.method_10103(x, y, z)));
        sky = Math.max(sky, world.method_8314(class_1944.field_9284, M.method_10103(x + 1, y, z)));
        sky = Math.max(sky, world.method_8314(class_1944.field_9284, M.method_10103(x - 1, y, z)));
        sky = Math.max(sky, world.method_8314(class_1944.field_9284, M.method_10103(x, y, z + 1)));
        sky = Math.max(sky, world.method_8314(class_1944.field_9284, M.method_10103(x, y, z - 1)));
        return sky >= MIN_SKY;
    }

    private static float[] scanBlocks(class_638 world, net.minecraft.class_2818 chunk, int cx, int cz) {
        // Only the band around the chunk's heightmap surface is scanned.
        class_2902 hm = chunk.method_12032(class_2902.class_2903.field_13197);
        int lo = Integer.MAX_VALUE, hi = Integer.MIN_VALUE;
        for (int z = 0; z < 16; z++) for (int x = 0; x < 16; x++) {
            int y = hm.method_12603(x, z);
            if (y < lo) lo = y;
            if (y > hi) hi = y;
        }
        // The band runs from 3 below the lowest surface to 6 above the highest.
        lo -= 3; hi += 6; // margin below and above the surface
        class_2826[] sections = chunk.method_12006();
        int bottom = world.method_32891();
        float[] out = NONE;
        int n = 0;
        for (int sy = lo >> 4; sy <= hi >> 4; sy++) {
            // Subtracting bottom turns a section y into an array index. Indexes outside the array
            // are skipped.
            int idx = sy - bottom;
            if (idx < 0 || idx >= sections.length) continue;
            class_2826 s = sections[idx];
            // Section predicate: only scan sections that actually hold a heat
            // source, so an ordinary section costs no per-block work.
            if (s == null || s.method_38292() || !s.method_19523(st -> kindOf(st) != null)) continue;
            // Clips the band to this section's 0-15 rows.
            int y0 = Math.max(0, lo - (sy << 4));
            int y1 = Math.min(15, hi - (sy << 4));
            for (int y = y0; y <= y1; y++) for (int z = 0; z < 16; z++) for (int x = 0; x < 16; x++) {
                float[] k = kindOf(s.method_12254(x, y, z));
                if (k == null) continue;
                int wx = (cx << 4) + x, wy = (sy << 4) + y, wz = (cz << 4) + z;
                // Grows by doubling, to at least eight records.
                if ((n + 1) * SF > out.length)
                    out = java.util.Arrays.copyOf(out, Math.max(SF * 8, out.length * 2));
                put(out, n++, wx, wy, wz, k);
            }
        }
        // Trimmed so the length is exactly n records. tickFurniture compares these arrays whole.
        return n * SF == out.length ? out : java.util.Arrays.copyOf(out, n * SF);
    }

    private static float[] scanFurniture(class_638 world, int cx, int cz) {
        // One-element arrays, because the lambda cannot assign enclosing locals.
        float[][] acc = {NONE};
        int[] n = {0};
        FurnitureCompat.forEachPiece(cx, cz, (typeId, packed) -> {
            // Pieces without a type id are ignored.
            if (typeId == null) return;
            float[] k = furnitureKind(typeId);
            if (k == null) return;
            int x = class_2338.method_10061(packed);
            int y = class_2338.method_10071(packed);
            int z = class_2338.method_10083(packed);
            if ((n[0] + 1) * SF > acc[0].length)
                acc[0] = java.util.Arrays.copyOf(acc[0], Math.max(SF * 8, acc[0].length * 2));
            put(acc[0], n[0]++, x, y, z, k);
        });
        return n[0] * SF == acc[0].length ? acc[0] : java.util.Arrays.copyOf(acc[0], n[0] * SF);
    }

    private static void put(float[] arr, int n, int x, int y, int z, float[] k) {
        int o = n * SF;
        // Stored at the block centre. key() floors it back to the block.
        arr[o] = x + 0.5f; arr[o + 1] = y + 0.5f; arr[o + 2] = z + 0.5f;
        arr[o + 3] = k[0]; arr[o + 4] = k[1];
    }

    private static boolean furnitureNear(int cx, int cz) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return false;
        int pcx = mc.field_1724.method_31477() >> 4;
        int pcz = mc.field_1724.method_31479() >> 4;
        // A square of chunks, up to 6 away on each axis: 13 by 13 in all.
        return Math.abs(cx - pcx) <= FURNITURE_CHUNKS && Math.abs(cz - pcz) <= FURNITURE_CHUNKS;
    }

    // ---- live transitions ------------------------------------------------

    /**
     * A block in a loaded chunk changed. Only acts when its heat kind changed:
     * a new source eases in, a source that went out cools down, and the snow
     * around it is marked for a rebuild.
     */
    public static void onBlockChanged(class_2338 pos, class_2680 oldState, class_2680 newState) {
        float[] ko = kindOf(oldState);
        float[] kn = kindOf(newState);
        // The kind arrays are shared constants, so identity compares kinds. A torch becoming a
        // wall torch keeps TORCH and does nothing. A torch becoming a lantern neither appears nor
        // cools, but still clears the scan and marks.
        if (ko == kn) return;

        // Block-source list for this chunk is stale; rebuild on next gather.
        ChunkHeat h = CHUNKS.get(class_1923.method_8331(pos.method_10263() >> 4, pos.method_10260() >> 4));
        // Only the block list is dropped. The furniture list stays as it is.
        if (h != null) h.blocks = null;

        long key = pos.method_10063();
        long now = class_156.method_658();
        if (kn != null) {
            // Only a change from no source to a source eases in.
            if (ko == null) appear(key, now);
        } else {
            cool(key, pos.method_10263() + 0.5f, pos.method_10264() + 0.5f, pos.method_10260() + 0.5f, ko, now);
        }
        float[] k = kn != null ? kn : ko;
        // Marks with the outer footprint of whichever kind is present.
        mark(pos.method_10263() + 0.5f, pos.method_10264() + 0.5f, pos.method_10260() + 0.5f, k[1]);
    }

    /** Forget a chunk's scan so it is redone on the next gather. */
    public static void forgetChunk(int cx, int cz) {
        CHUNKS.remove(class_1923.method_8331(cx, cz));
    }

    /** Begin a source's climb from cold. A source coming back mid-cool resumes
     *  from the strength it still had instead of from zero. */
    private static void appear(long key, long now) {
        float[] c = COOLING.remove(key);
        long cs = COOL_START.remove(key);
        // COOL_START.remove yields Long.MIN_VALUE when there is no entry, but cs is only read when
        // a cooling entry was found.
        float s0 = c == null ? 0f : c[5] * (1f - clamp01((now - cs) / (float) REFILL_MS));
        // The stored start is backdated by the strength still left, so the ramp picks up where the
        // cooling stopped. For example, with 0.4 left and MELT_MS of 20000, the start is now minus
        // 8000 and the strength reads 0.4 at once. Once MAX_TRANSIENT entries exist, no entry is
        // made and the source counts at full strength straight away.
        if (APPEAR.size() < MAX_TRANSIENT)
            APPEAR.put(key, now - (long) (s0 * MELT_MS));
    }

    /** {@link #appear}, but only within {@link #NEAR_APPEAR} of the player. */
    private static void appearNear(long key, long now) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return;
        double dx = class_2338.method_10061(key) + 0.5 - mc.field_1724.method_23317();
        double dz = class_2338.method_10083(key) + 0.5 - mc.field_1724.method_23321();
        // Squared distances avoid a square root. Beyond 48 blocks, a new source gets no APPEAR
        // entry and counts at full strength.
        if (dx * dx + dz * dz > NEAR_APPEAR * NEAR_APPEAR) return;
        appear(key, now);
    }

    private static void cool(long key, float x, float y, float z, float[] k, long now) {
        // No APPEAR entry means the source was already at full strength, so the residue starts
        // from 1.
        long t = APPEAR.remove(key);
        float s = t == Long.MIN_VALUE ? 1f : clamp01((now - t) / (float) MELT_MS);
        // Once MAX_TRANSIENT residues exist, a source that goes out vanishes with no fade.
        if (s <= 0f || COOLING.size() >= MAX_TRANSIENT) return;
        COOLING.put(key, new float[]{x, y, z, k[0], k[1], s});
        COOL_START.put(key, now);
    }

    /** Ask the renderer to rebuild the snow around a source. */
    private static void mark(float x, float y, float z, float outer) {
        // The rebuild box reaches one block past the footprint: 7 for a campfire. It spans 7
        // blocks up and down.
        int r = (int) Math.ceil(outer) + 1;
        int bx = (int) Math.floor(x), by = (int) Math.floor(y), bz = (int) Math.floor(z);
        SnowSurfaceRenderer.markBlocks(bx - r, by - 7, bz - r, bx + r, by + 7, bz + r, 5);
    }

    // ---- ticking ---------------------------------------------------------

    /** Once per client tick: expire transients, watch vents and furniture. */
    static void tick() {
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null) return;
        long now = class_156.method_658();

        // 0 marks no world seen yet. reset sets it back, so the next tick restarts the grace
        // period.
        if (joinMs == 0) joinMs = now; // first sight of a world

        // A teleport or respawn moves the player far in one tick; restart the
        // grace period so what is found there does not read as new sources.
        if (mc.field_1724 != null) {
            double px = mc.field_1724.method_23317(), pz = mc.field_1724.method_23321();
            // Distance here is X plus Z movement in one tick, above 64 blocks.
            if (!Double.isNaN(lastPx) && Math.abs(px - lastPx) + Math.abs(pz - lastPz) > TELEPORT)
                joinMs = now;
            lastPx = px; lastPz = pz;
        }

        // Vents are polled every 10 ticks.
        if (++ventTimer >= 10) {
            ventTimer = 0;
            tickVents(now);
        }
        // Furniture is polled at most once a second.
        if (now - furnitureCheckMs >= 1_000) {
            furnitureCheckMs = now;
            tickFurniture(mc.field_1687, now);
        }
        // Throttled, since snow only needs refreshing a few times across MELT_MS.
        if (now - markMs >= 500 && (!APPEAR.isEmpty() || !COOLING.isEmpty())) {
            markMs = now;
            tickTransients(now);
        }
    }

    private static long markMs;

    /**
     * Keep the snow around transient sources animating, and retire them once
     * they have fully appeared or fully cooled.
     */
    private static void tickTransients(long now) {
        for (var it = APPEAR.long2LongEntrySet().fastIterator(); it.hasNext(); ) {
            var e = it.next();
            class_2338 p = class_2338.method_10092(e.getLongKey());
            // APPEAR keeps no kind, so the widest footprint is marked.
            mark(p.method_10263() + 0.5f, p.method_10264() + 0.5f, p.method_10260() + 0.5f, MAX_OUTER);
            // Once removed, addAll finds no entry and uses full strength, so the ramp ends without
            // a jump.
            if (now - e.getLongValue() >= MELT_MS) it.remove();
        }
        for (var it = COOLING.long2ObjectEntrySet().fastIterator(); it.hasNext(); ) {
            var e = it.next();
            float[] c = e.getValue();
            mark(c[0], c[1], c[2], c[4]);
            // COOL_START is removed alongside COOLING so the two maps hold the same keys.
            if (now - COOL_START.get(e.getLongKey()) >= REFILL_MS) {
                COOL_START.remove(e.getLongKey());
                it.remove();
            }
        }
    }

    private static void tickVents(long now) {
        java.util.Collection<PlumeManager.Vent> list = PlumeManager.allVents();
        LongOpenHashSet keys = new LongOpenHashSet(list.size());
        // Sized for every vent, including ones that are not present. It is trimmed at the end.
        float[] arr = new float[list.size() * SF];
        int n = 0;
        for (PlumeManager.Vent v : list) {
            if (!v.present) continue;
            // The heat sits one block above the vent's own block.
            long key = class_2338.method_10064(v.x, v.y + 1, v.z);
            keys.add(key);
            put(arr, n++, v.x, v.y + 1, v.z, VENT);
        }
        // An unchanged set returns before anything is marked or cooled.
        if (keys.equals(ventKeys)) return;

        // Vents that appear or vanish after the grace period animate; within it
        // they just show their current state.
        boolean fresh = now - joinMs < GRACE_MS;
        for (long k : keys) {
            if (ventKeys.contains(k)) continue;
            // Within the grace period a new vent is marked but gets no APPEAR entry, so it shows
            // at full strength.
            if (!fresh) appearNear(k, now);
            class_2338 p = class_2338.method_10092(k);
            mark(p.method_10263() + 0.5f, p.method_10264() + 0.5f, p.method_10260() + 0.5f, VENT[1]);
        }
        for (long k : ventKeys) {
            if (keys.contains(k)) continue;
            // A vent that stops emitting fades its residue away over REFILL_MS.
            class_2338 p = class_2338.method_10092(k);
            // Removal cools here whether or not the grace period is running.
            cool(k, p.method_10263() + 0.5f, p.method_10264() + 0.5f, p.method_10260() + 0.5f, VENT, now);
            mark(p.method_10263() + 0.5f, p.method_10264() + 0.5f, p.method_10260() + 0.5f, VENT[1]);
        }
        ventKeys = keys;
        vents = n * SF == arr.length ? arr : java.util.Arrays.copyOf(arr, n * SF);
    }

    private static void tickFurniture(class_638 world, long now) {
        if (!FurnitureCompat.available()) return;
        int gen = FurnitureCompat.generation();
        // Furniture is re-read only when the compat generation changes.
        if (gen == furnitureGen) return;
        furnitureGen = gen;
        for (var e : CHUNKS.long2ObjectEntrySet()) {
            ChunkHeat h = e.getValue();
            if (h.furniture == null) continue;
            int cx = class_1923.method_8325(e.getLongKey());
            int cz = class_1923.method_8332(e.getLongKey());
            // Out-of-range chunks drop their furniture list, so it is read afresh if the player
            // returns.
            if (!furnitureNear(cx, cz)) { h.furniture = null; continue; }
            float[] before = h.furniture;
            float[] after = scanFurniture(world, cx, cz);
            // The comparison depends on order. A reordered list reaches diff, which finds nothing
            // new or gone.
            if (java.util.Arrays.equals(before, after)) continue;
            h.furniture = after;
            // Changes soon after the chunk's first furniture read or after joining
            // are loading, not a player acting, and get no melt-up.
            boolean fresh = now - h.furnitureSince < GRACE_MS || now - joinMs < GRACE_MS;
            diff(before, after, fresh, now);
        }
    }

    /** Appear the pieces that are new and cool the ones that are gone, and only
     *  those. */
    private static void diff(float[] before, float[] after, boolean fresh, long now) {
        LongOpenHashSet old = keys(before), cur = keys(after);
        for (int i = 0; i + SF <= after.length; i += SF) {
            long key = key(after, i);
            if (old.contains(key)) continue;
            if (!fresh) appearNear(key, now);
            mark(after[i], after[i + 1], after[i + 2], after[i + 4]);
        }
        for (int i = 0; i + SF <= before.length; i += SF) {
            long key = key(before, i);
            if (cur.contains(key)) continue;
            // cool() reads only inner and outer from its kind array.
            cool(key, before[i], before[i + 1], before[i + 2], new float[]{before[i + 3], before[i + 4]}, now);
            mark(before[i], before[i + 1], before[i + 2], before[i + 4]);
        }
    }

    private static LongOpenHashSet keys(float[] arr) {
        LongOpenHashSet s = new LongOpenHashSet(arr.length / SF + 1);
        for (int i = 0; i + SF <= arr.length; i += SF) s.add(key(arr, i));
        return s;
    }

    private static long key(float[] arr, int i) {
        // Floors the centre back to the block position used as the key.
        return class_2338.method_10064((int) Math.floor(arr[i]), (int) Math.floor(arr[i + 1]), (int) Math.floor(arr[i + 2]));
    }

    public static void reset() {
        CHUNKS.clear(); APPEAR.clear(); COOLING.clear(); COOL_START.clear();
        vents = NONE; ventKeys = new LongOpenHashSet(); furnitureGen = Integer.MIN_VALUE; joinMs = 0; lastPx = Double.NaN;
        lastPz = Double.NaN;
        ventTimer = 0; candN = 0;
    }

    private static float clamp01(float v) {
        return v < 0f ? 0f : v > 1f ? 1f : v;
    }
}
