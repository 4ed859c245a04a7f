/*
 * Keeps a fixed pool of up to 200 footprint marks, fed by tick(), which ages out old or distant
 * marks and then runs every player in the world through processPlayer. processPlayer turns walked
 * ground distance into alternating left/right marks, reading the block at or below the heightmap
 * top to pick a snow or dirt type and a surface height, and addFootprint stores them. Marks live
 * as 8-float records in cpu; buildGpuData rewrites them into gpu in the per-instance layout the
 * renderer uploads. Per-player state is keyed by UUID and pruned every 100 ticks, and destroy
 * resets everything.
 */
package com.daldelin.weather.client.footprint;

import com.daldelin.weather.client.config.DaldelinWeatherConfig;
import com.daldelin.weather.client.util.HeightmapCache;

import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_2741;
import net.minecraft.class_310;
import net.minecraft.class_742;

/**
 * Tracks player footprints on snow and dirt surfaces.
 * Records footprint position on every player step; supports 200 concurrent marks.
 */
public final class FootprintManager {

    private FootprintManager() {}

    // ─── constants ────────────────────────────────────────────────────────────
    private static final int   PF        = 8;    // floats per footprint
    private static final int   MAX       = 200;  // max concurrent footprints

    // ─── CPU-side footprint data ──────────────────────────────────────────────
    // Layout per footprint (stride = PF):
    //  [0] worldX
    //  [1] worldY
    //  [2] worldZ
    //  [3] rotation (radians)
    //  [4] age
    //  [5] maxAge
    //  [6] type (0=snow, 1=dirt)
    //  [7] reserved
    private static final float[] cpu = new float[MAX * PF];
    // Flat buffer for GPU upload — same stride as cpu
    static final float[] gpu = new float[MAX * PF];
    /**
     * Number of live records; slots 0 to count-1 stay packed with no gaps, because compact moves
     * the last record into any freed slot.
     */
    private static int count = 0;

    // ─── movement thresholds ──────────────────────────────────────────────────
    /** Distance a player must walk between two footprints. */
    private static final float STEP_DIST = 0.6f;
    /** Distance beyond which footprints are culled. */
    private static final float CULL_DIST = 30f;
    /**
     * Sideways distance from the player's position to each foot, applied along the perpendicular
     * of the movement direction.
     */
    private static final float FOOT_OFFSET = 0.12f;

    // ─── footprint dimensions ─────────────────────────────────────────────────
    private static final float SCALE_X = 0.18f;
    /**
     * Both scales are fixed and written into every GPU record unchanged.
     */
    private static final float SCALE_Z = 0.28f;

    // ─── footprint lifetimes (in ticks) ───────────────────────────────────────
    private static final int SNOW_MAX_AGE = 600;   // 30 seconds
    private static final int DIRT_MAX_AGE = 300;   // 15 seconds

    // ─── block position reuse ─────────────────────────────────────────────────
    private static final class_2338.class_2339 mPos = new class_2338.class_2339();

    // ─── per-player tracking ──────────────────────────────────────────────────
    private static class PlayerFootState {
        /**
         * Position at the previous tick, used to measure this tick's horizontal movement.
         */
        float lastX, lastZ;
        /**
         * Ground distance walked since the last mark; reset to zero when airborne or when a mark
         * is placed.
         */
        float distAccum;
        /**
         * Starts false, so the first mark goes on the +FOOT_OFFSET side; it flips at every placed
         * step.
         */
        boolean leftFoot;
    }
    private static final HashMap<UUID, PlayerFootState> states = new HashMap<>();

    // ─── disconnected player cleanup ──────────────────────────────────────────
    private static final java.util.Set<UUID> cleanupSet = new java.util.HashSet<>();
    /** Tick counter for cleanup cadence. */
    private static int cleanupTimer = 0;

    // ─── block sets for footprint detection ───────────────────────────────────
    private static final java.util.Set<class_2248> SNOW_BLOCKS = new java.util.HashSet<>();
    private static final java.util.Set<class_2248> DIRT_BLOCKS = new java.util.HashSet<>();

    static {
        // Membership in these sets classifies the block under a step: SNOW_BLOCKS gives type 0,
        // DIRT_BLOCKS type 1, and any other block gives no mark unless one of the snow checks in
        // processPlayer matches.
        SNOW_BLOCKS.add(class_2246.field_10477);
        SNOW_BLOCKS.add(class_2246.field_10491);
        SNOW_BLOCKS.add(class_2246.field_27879);

        DIRT_BLOCKS.add(class_2246.field_10219);
        DIRT_BLOCKS.add(class_2246.field_10566);
        DIRT_BLOCKS.add(class_2246.field_10194);
        DIRT_BLOCKS.add(class_2246.field_10362);
        DIRT_BLOCKS.add(class_2246.field_37576);
        DIRT_BLOCKS.add(class_2246.field_10253);
        DIRT_BLOCKS.add(class_2246.field_10102);
        DIRT_BLOCKS.add(class_2246.field_10534);
        DIRT_BLOCKS.add(class_2246.field_10255);
        DIRT_BLOCKS.add(class_2246.field_10402);
        DIRT_BLOCKS.add(class_2246.field_10520);
        DIRT_BLOCKS.add(class_2246.field_28685);
    }

    // ─── tick update ──────────────────────────────────────────────────────────
    public static void tick() {
        class_310 mc = class_310.method_1551();
        // Without both fields nothing runs, and the cleanup timer and player states are left as
        // they are.
        if (mc.field_1687 == null || mc.field_1724 == null) return;

        if (!DaldelinWeatherConfig.footprints) {
            // Turning footprints off drops all live marks at once, so re-enabling starts empty,
            // while player states keep their last positions.
            count = 0;
            return;
        }

        // Culling distance is measured from the local player's X and Z only; height is ignored.
        double camX = mc.field_1724.method_23317();
        double camZ = mc.field_1724.method_23321();

        // Expire transient footprints and cull across dimension changes
        for (int i = count - 1; i >= 0; i--) {
            // Iterating from the end matters: compact(i) moves the last record into slot i, and
            // that record was already aged and checked in this pass, so each record is handled
            // exactly once.
            int b = i * PF;
            cpu[b + 4] += 1f; // age
            if (cpu[b + 4] >= cpu[b + 5]) { // expired (snow: 600, dirt: 300)
                compact(i);
            } else {
                // Distance cull (eliminates cross-dimension stale marks)
                double dx = cpu[b] - camX;
                double dz = cpu[b + 2] - camZ;
                // Example: a mark 20 blocks off in X and 25 in Z gives 400 + 625 = 1025, above
                // 900, so it is removed.
                if (dx * dx + dz * dz > 30.0 * 30.0) {
                    compact(i);
                }
            }
        }

        // Process footsteps of every player in the world
        List<class_742> players = mc.field_1687.method_18456();

        for (class_742 player : players) {
            processPlayer(player, mc);
        }

        // Clean up disconnected players — purge every 100 ticks
        if (++cleanupTimer >= 100) {
            cleanupTimer = 0;
            cleanupSet.clear();
            for (class_742 p : players) cleanupSet.add(p.method_5667());
            states.keySet().retainAll(cleanupSet);
        }
    }

    private static void processPlayer(class_742 player, class_310 mc) {
        UUID id = player.method_5667();
        PlayerFootState st = states.get(id);

        // First sighting only records the position and places no mark, so the first delta is never
        // measured from the zeroed default fields.
        if (st == null) {
            st = new PlayerFootState();
            st.lastX = (float) player.method_23317();
            st.lastZ = (float) player.method_23321();
            states.put(id, st);
            return;
        }

        float px = (float) player.method_23317();
        float pz = (float) player.method_23321();
        float dx = px - st.lastX;
        float dz = pz - st.lastZ;
        float movedSq = dx * dx + dz * dz;
        // The last position is updated before the ground check, so ticks spent in the air never
        // show up as one large jump once the player lands.
        st.lastX = px;
        st.lastZ = pz;

        if (!player.method_24828()) {
            // Leaving the ground discards partial distance, so the first mark after landing needs
            // a full STEP_DIST on the ground.
            st.distAccum = 0;
            return;
        }

        st.distAccum += (float) Math.sqrt(movedSq);
        // Example: walking 0.25 blocks per tick reaches 0.75 >= 0.6 on the third ground tick, a
        // mark is placed, and the extra 0.15 is discarded rather than carried over. The movedSq
        // check keeps the normalisation below from dividing by a near-zero length.
        if (st.distAccum >= STEP_DIST && movedSq > 1e-6f) {
            st.distAccum = 0;

            // Compute actual movement direction for footprint orientation
            float moved = (float) Math.sqrt(movedSq);
            float invLen = 1f / moved;
            float dirX = dx * invLen;
            float dirZ = dz * invLen;

            // Perpendicular vector for foot offset
            float perpX = dirZ;
            // A quarter turn of the direction gives the sideways axis: moving +X (dir 1,0) gives
            // perp (0,-1), so the +0.12 side puts the foot at pz - 0.12.
            float perpZ = -dirX;

            // Alternate left/right foot placement
            float side = st.leftFoot ? -FOOT_OFFSET : FOOT_OFFSET;
            st.leftFoot = !st.leftFoot;

            float footX = px + perpX * side;
            float footZ = pz + perpZ * side;

            // The column comes from the offset foot position, not the player's, so the two feet
            // can land on different columns.
            int topY = HeightmapCache.getTopY((int) Math.floor(footX), (int) Math.floor(footZ));

            // mPos is one shared mutable position; each method_10103 call overwrites it, and later
            // method_10264 reads return the Y set most recently.
            mPos.method_10103((int) Math.floor(footX), topY - 1, (int) Math.floor(footZ));

            // Y-level check — skip when player is >1.5 blocks off surface
            float feetY = (float) player.method_23318();
            // Returning here still uses up the step: distAccum was already reset and the foot side
            // flipped.
            if (Math.abs(feetY - topY) > 1.5f) return;

            class_2680 state = mc.field_1687.method_8320(mPos);
            class_2248 block = state.method_26204();

            int type = -1;
            // By default the mark sits 0.005 above topY; the layer branches replace this with the
            // block's Y plus layers/8.
            float surfY = topY + 0.005f;

            if (SNOW_BLOCKS.contains(block)) {
                type = 0;
                if (block == class_2246.field_10477 && state.method_28498(class_2741.field_12536)) {
                    int layers = state.method_11654(class_2741.field_12536);
                    // Example: 3 layers at block Y 64 gives 64 + 0.375 + 0.005 = 64.38.
                    surfY = mPos.method_10264() + layers * 0.125f + 0.005f;
                }
            } else if (state.method_28498(class_2741.field_12512) && state.method_11654(class_2741.field_12512)) {
                type = 0;
            } else if (DIRT_BLOCKS.contains(block)) {
                type = 1;
            }

            // Check one block above for snow layer (player might be between gaps)
            if (type < 0) {
                mPos.method_10103((int) Math.floor(footX), topY, (int) Math.floor(footZ));
                class_2680 aboveState = mc.field_1687.method_8320(mPos);
                class_2248 above = aboveState.method_26204();
                if (SNOW_BLOCKS.contains(above)) {
                    type = 0;
                    if (above == class_2246.field_10477 && aboveState.method_28498(class_2741.field_12536)) {
                        int layers = aboveState.method_11654(class_2741.field_12536);
                        surfY = mPos.method_10264() + layers * 0.125f + 0.005f;
                    } else {
                        surfY = topY + 0.005f;
                    }
                }
            }

            // Fallback: check one block above for snow layer (bottomed by dirt/grass under it)
            if (type == 0 && block != class_2246.field_10477 && block != class_2246.field_10491 && block != class_2246.field_27879) {
                mPos.method_10103((int) Math.floor(footX), topY, (int) Math.floor(footZ));
                class_2680 aboveState = mc.field_1687.method_8320(mPos);
                if (aboveState.method_26204() == class_2246.field_10477 && aboveState.method_28498(class_2741.field_12536)) {
                    int layers = aboveState.method_11654(class_2741.field_12536);
                    surfY = topY + layers * 0.125f + 0.005f;
                }
            }

            if (type < 0) return;

            // Orientation is player.method_36454() converted from degrees to radians; dirX and
            // dirZ only set the sideways offset.
            float rotation = (float) Math.toRadians(player.method_36454());
            int maxAge = type == 0 ? SNOW_MAX_AGE : DIRT_MAX_AGE;
            addFootprint(footX, surfY, footZ, rotation, maxAge, type);
        }
    }

    private static void addFootprint(float x, float y, float z, float rot, int maxAge, int type) {
        // With all 200 slots full, slot 0 is removed and the last record moves into it, so the
        // evicted mark is whichever one currently sits in slot 0.
        if (count >= MAX) {
            compact(0); // evict slot 0 to make room
        }
        int b = count * PF;
        cpu[b]     = x;
        cpu[b + 1] = y;
        cpu[b + 2] = z;
        cpu[b + 3] = rot;
        cpu[b + 4] = 0;
        cpu[b + 5] = maxAge;
        cpu[b + 6] = type;
        cpu[b + 7] = 0;
        count++;
    }

    /**
     * Removes a record by copying the last record over it, so order is not kept; when index is
     * already the last slot, only count shrinks.
     */
    private static void compact(int index) {
        if (index < count - 1) {
            System.arraycopy(cpu, (count - 1) * PF, cpu, index * PF, PF);
        }
        count--;
    }

    // ─── render data build ────────────────────────────────────────────────────
    public static int getCount() { return count; }

    /**
     * Rewrites every live record into gpu in the renderer's per-instance order: position,
     * rotation, age as a 0 to 1 fraction, type, then the two fixed scales. The reserved slot and
     * raw maxAge are dropped, and the return value is the number of instances written.
     */
    public static int buildGpuData() {
        int out = 0;
        for (int i = 0; i < count; i++) {
            int b = i * PF;
            gpu[out++] = cpu[b];                                          // worldX
            gpu[out++] = cpu[b + 1];                                      // worldY
            gpu[out++] = cpu[b + 2];                                      // worldZ
            gpu[out++] = cpu[b + 3];                                      // rotation (rad)
            // Example: age 150 of maxAge 300 gives 0.5; a maxAge of zero yields 1.0 instead of
            // dividing by zero.
            gpu[out++] = cpu[b + 5] > 0 ? cpu[b + 4] / cpu[b + 5] : 1.0f;// ageNorm
            gpu[out++] = cpu[b + 6];                                      // type
            gpu[out++] = SCALE_X;                                         // scaleX
            gpu[out++] = SCALE_Z;                                         // scaleZ
        }
        return count;
    }

    // ─── cleanup ──────────────────────────────────────────────────────────────
    public static void destroy() {
        // The arrays are kept; values left past count are never read, because every reader stops
        // at count.
        states.clear();
        cleanupSet.clear();
        count = 0;
        cleanupTimer = 0;
    }
}
