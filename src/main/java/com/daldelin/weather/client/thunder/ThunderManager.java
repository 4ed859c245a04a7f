/*
 * Simulates client-side lightning by spawning jagged bolts on timers around the player, around
 * thunder markers from MarkerManager and along an active tornado funnel, then ageing them and
 * deriving a screen-flash intensity from the brightest bolt still alive. Every bolt is built the
 * same way: random control points go into the shared CTRL_BUF scratch array, subdivide copies them
 * into a new, denser array, and that array becomes a LightningBolt plus a few recursive branch
 * bolts that share its lifetime. Main bolts from generateBoltWithBranches also queue a delayed
 * thunder entry that tickPendingSounds releases. All state is static and every timer counts calls
 * to tick(), which the sound-delay formula treats as 20 per second.
 */
package com.daldelin.weather.client.thunder;

import com.daldelin.weather.client.cloud.CloudManager;
import com.daldelin.weather.client.marker.MarkerManager;
import com.daldelin.weather.client.tornado.TornadoManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SplittableRandom;

import net.minecraft.class_310;
import net.minecraft.class_3417;
import net.minecraft.class_3419;

/**
 * All members are static, so there is one shared set of bolts, queued sounds and timers for the
 * whole client.
 */
public class ThunderManager {

    /**
     * Gates only the timed global strikes in tick(); marker bolts and ageing still run while this
     * is false.
     */
    private static boolean enabled = false;
    private static boolean stormMode = false;
    /**
     * Recomputed on each tick() from the brightest surviving bolt and kept within 0..1.
     */
    private static float flashIntensity = 0f;

    /**
     * Every path that adds a bolt checks the list size first, so the list stays at or below this
     * many entries.
     */
    private static final int MAX_BOLTS = 128;
    private static final List<LightningBolt> bolts = new ArrayList<>();

    private static final int MAX_PENDING_SOUNDS = 64;
    private static final List<PendingThunder> pendingSounds = new ArrayList<>();

    private static int tickCounter = 0;
    /**
     * Only advances while enabled, so the first global strike comes 60 ticks after enabling; later
     * intervals are drawn at random.
     */
    private static int nextStrikeTick = 60;
    private static int tornadoBoltCD = 0;
    /**
     * Per-marker tick countdown keyed by markerKey; values can go below zero while the bolt list
     * is full.
     */
    private static final Map<Long, Integer> markerCooldowns = new HashMap<>();

    private static float getCloudMinY() { return CloudManager.getHeight(); }
    /**
     * Bolts start inside a 20-unit-thick layer above the cloud height and may end up to 10 units
     * outside it.
     */
    private static float getCloudMaxY() { return CloudManager.getHeight() + 20f; }

    private static final SplittableRandom RAND = new SplittableRandom();
    /**
     * Scratch space for control points shared by all generators; it is safe to reuse because
     * subdivide copies its contents into a fresh array before the next generator writes. The
     * largest fill is 41 points (123 floats), from a 40-segment main bolt.
     */
    private static final float[] CTRL_BUF = new float[128];

    /**
     * One renderable polyline: points holds pointCount xyz triples, the centre is the midpoint of
     * its endpoints (mid-funnel on the axis for tornado bolts), and tick() drops it once age
     * exceeds maxAge.
     */
    public static class LightningBolt {
        public final float[] points;
        public final int pointCount;
        public int age;
        public final int maxAge;
        public final boolean isBranch;
        public final float centerX, centerY, centerZ;

        LightningBolt(float[] points, int pointCount, int maxAge, boolean isBranch,
                       float centerX, float centerY, float centerZ) {
            this.points = points;
            this.pointCount = pointCount;
            this.maxAge = maxAge;
            this.isBranch = isBranch;
            this.centerX = centerX;
            this.centerY = centerY;
            this.centerZ = centerZ;
            this.age = 0;
        }

        /**
         * Gives a strobe of full, dim, bright, dim, half and dim for ages 0 to 6, followed by a
         * quadratic fade that starts from 0.3.
         */
        public float getAlpha() {
            if (age <= 1) return 1f;
            if (age == 2) return 0.15f;
            if (age == 3) return 0.85f;
            if (age == 4) return 0.1f;
            if (age == 5) return 0.5f;
            if (age == 6) return 0.08f;
            // Example with maxAge 16 and age 11: t = 5/10 = 0.5, fade = 0.5, alpha = 0.25 * 0.3 =
            // 0.075; at age == maxAge the result is 0.
            if (age < maxAge && maxAge > 6) {
                float t = (float) (age - 6) / (maxAge - 6);
                float fade = 1f - t;
                return Math.max(0f, fade * fade * 0.3f);
            }
            return 0f;
        }
    }

    /**
     * A thunder sound that waits ticksRemaining ticks and is then played at x,y,z with the given
     * volume.
     */
    private static class PendingThunder {
        int ticksRemaining;
        double x, y, z;
        float volume;
    }

    /**
     * Runs marker bolts first, then either just ages existing bolts (when disabled) or also
     * schedules global and tornado strikes; it finishes by counting down queued sounds.
     */
    public static void tick() {
        // Runs before the enabled check so that markers keep striking while global thunder is off.
        tickMarkerBolts();

        // In this path the flash is measured before ageing and without the storm boost, so visible
        // bolts fade out naturally after thunder is turned off.
        if (!enabled) {
            float maxAlpha = 0f;
            for (LightningBolt bolt : bolts) {
                float alpha = bolt.isBranch ? bolt.getAlpha() * 0.5f : bolt.getAlpha();
                maxAlpha = Math.max(maxAlpha, alpha);
            }
            flashIntensity = maxAlpha;
            // Snapping tiny values to zero lets isEnabled report false once nothing is visible.
            if (flashIntensity < 0.001f) flashIntensity = 0f;
            // Swap-with-last removal takes constant time; walking backwards means the element
            // moved into slot i has already been aged, so none is aged twice. Bolt order is not
            // preserved.
            for (int i = bolts.size() - 1; i >= 0; i--) {
                LightningBolt bolt = bolts.get(i);
                bolt.age++;
                if (bolt.age > bolt.maxAge) {
                    bolts.set(i, bolts.get(bolts.size() - 1));
                    bolts.remove(bolts.size() - 1);
                }
            }
            tickPendingSounds();
            return;
        }

        tickCounter++;
        // Storm mode waits 15 to 39 ticks between bursts, and normal mode waits 40 to 119 ticks
        // between single strikes.
        if (tickCounter >= nextStrikeTick) {
            if (stormMode) {
                triggerStormBurst();
                tickCounter = 0;
                nextStrikeTick = 15 + RAND.nextInt(25);
            } else {
                triggerStrike();
                tickCounter = 0;
                nextStrikeTick = 40 + RAND.nextInt(80);
            }
        }

        if (TornadoManager.isActive() && TornadoManager.getStage() >= 1) {
            // The cooldown starts at 0, so the first tick at stage 1 or above fires at once; after
            // that it waits 1800 to 2999 ticks, and only counts down while the tornado qualifies.
            if (--tornadoBoltCD <= 0) {
                triggerTornadoBolt();
                tornadoBoltCD = 1800 + RAND.nextInt(1200);
            }
        }

        for (int i = bolts.size() - 1; i >= 0; i--) {
            LightningBolt bolt = bolts.get(i);
            bolt.age++;
            if (bolt.age > bolt.maxAge) {
                bolts.set(i, bolts.get(bolts.size() - 1));
                bolts.remove(bolts.size() - 1);
            }
        }

        float maxAlpha = 0f;
        for (LightningBolt bolt : bolts) {
            float alpha = bolt.isBranch ? bolt.getAlpha() * 0.5f : bolt.getAlpha();
            maxAlpha = Math.max(maxAlpha, alpha);
        }
        // Example: a main bolt at age 3 gives 0.85, and storm mode raises that to 1.275, which the
        // next line clamps to 1.
        flashIntensity = stormMode ? maxAlpha * 1.5f : maxAlpha;
        flashIntensity = Math.min(flashIntensity, 1f);

        tickPendingSounds();
    }

    /**
     * Countdowns only advance while both mc fields are non-null; otherwise queued entries stay
     * frozen.
     */
    private static void tickPendingSounds() {
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null || mc.field_1724 == null) return;
        for (int i = pendingSounds.size() - 1; i >= 0; i--) {
            PendingThunder p = pendingSounds.get(i);
            p.ticksRemaining--;
            if (p.ticksRemaining <= 0) {
                // Plays the entry with its stored volume and a random factor between 0.8 and 1.2,
                // then removes it by swapping with the last entry.
                mc.field_1687.method_8486(p.x, p.y, p.z,
                    class_3417.field_14865,
                    class_3419.field_15252, p.volume, 0.8f + RAND.nextFloat() * 0.4f, false);
                pendingSounds.set(i, pendingSounds.get(pendingSounds.size() - 1));
                pendingSounds.remove(pendingSounds.size() - 1);
            }
        }
    }

    /**
     * XORs the bit pattern of x, widened to long, with the bit pattern of z shifted into the upper
     * 32 bits; markers at exactly the same x and z share one cooldown entry.
     */
    private static long markerKey(float x, float z) {
        return (long) Float.floatToIntBits(x) ^ ((long) Float.floatToIntBits(z) << 32);
    }

    /**
     * Counts calls to tickMarkerBolts that get past the empty-list and null checks; it drives
     * pruning every 100 such calls.
     */
    private static int markerPruneTick = 0;

    /**
     * Each in-range marker keeps its own cooldown, and a marker fires a strike or a burst when the
     * cooldown reaches zero and there is room in the bolt list.
     */
    private static void tickMarkerBolts() {
        List<MarkerManager.MarkerInfo> thunderMarkers = MarkerManager.getThunderMarkers();
        if (thunderMarkers.isEmpty()) return;

        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null || mc.field_1687 == null) return;

        // Drops cooldown entries whose key matches no current marker, so removed markers do not
        // pile up; the cost is the number of entries times the number of markers.
        if (++markerPruneTick >= 100) {
            markerPruneTick = 0;
            markerCooldowns.entrySet().removeIf(e -> {
                for (MarkerManager.MarkerInfo m : thunderMarkers) {
                    if (markerKey(m.x, m.z) == e.getKey()) return false;
                }
                return true;
            });
        }

        double playerX = mc.field_1724.method_23317();
        double playerZ = mc.field_1724.method_23321();
        // Example: if the chained call returns 12, the range is 12 * 16 + 200 = 392, so a marker
        // is skipped when its centre lies more than 392 + radius away horizontally.
        float maxDist = mc.field_1690.method_42503().method_41753() * 16f + 200f;

        for (MarkerManager.MarkerInfo marker : thunderMarkers) {
            double dx = marker.x - playerX;
            double dz = marker.z - playerZ;
            double dist = Math.sqrt(dx * dx + dz * dz);
            // The skip happens before the cooldown is written back, so an out-of-range marker's
            // countdown pauses.
            if (dist > maxDist + marker.radius) continue;

            long key = markerKey(marker.x, marker.z);
            int cd = markerCooldowns.getOrDefault(key, 0);
            // An untracked marker starts at 0 and therefore fires on its first in-range tick.
            // While the bolt list is full, cd keeps falling below zero until room frees up.
            if (--cd <= 0 && bolts.size() < MAX_BOLTS) {
                boolean isStorm = marker.effectType == 12;
                if (isStorm) {
                    triggerMarkerStormBurst(marker, playerX, playerZ);
                } else {
                    triggerMarkerStrike(marker, playerX, playerZ);
                }
                // Only the random part is divided by the rate, and the floor of 0.05 limits that
                // part to 20 times its base. Example: a burst marker with intensity 0.5 and a draw
                // of 20 gets 15 + 20 / 0.5 = 55 ticks; with intensity 2 it gets 15 + 10 = 25.
                float rate = Math.max(0.05f, marker.intensity);
                if (isStorm) {
                    cd = (int)(15 + RAND.nextInt(25) / rate);
                } else {
                    cd = (int)(40 + RAND.nextInt(80) / rate);
                }
            }
            markerCooldowns.put(key, cd);
        }
    }

    private static void triggerMarkerStrike(MarkerManager.MarkerInfo marker, double playerX, double playerZ) {
        double angle = RAND.nextDouble() * Math.PI * 2;
        // Taking the square root of a uniform value spreads start points evenly over the disc's
        // area instead of bunching them near the centre.
        double r = Math.sqrt(RAND.nextDouble()) * marker.radius;
        float startX = marker.x + (float)(Math.cos(angle) * r);
        float startZ = marker.z + (float)(Math.sin(angle) * r);
        float startY = getCloudMinY() + RAND.nextFloat() * (getCloudMaxY() - getCloudMinY());

        double boltAngle = RAND.nextDouble() * Math.PI * 2;
        // Bolts run mostly sideways: 100 to 220 units horizontally, ending within ±15 vertically
        // of the start, with the end clamped to 10 units beyond the cloud layer.
        double boltLength = 100 + RAND.nextDouble() * 120;
        float endX = startX + (float)(Math.cos(boltAngle) * boltLength);
        float endZ = startZ + (float)(Math.sin(boltAngle) * boltLength);
        float endY = startY + (RAND.nextFloat() - 0.5f) * 30f;
        endY = Math.max(getCloudMinY() - 10f, Math.min(getCloudMaxY() + 10f, endY));

        generateBoltWithBranches(startX, startY, startZ, endX, endY, endZ, playerX, playerZ);
    }

    private static void triggerMarkerStormBurst(MarkerManager.MarkerInfo marker, double playerX, double playerZ) {
        double clusterAngle = RAND.nextDouble() * Math.PI * 2;
        double r = Math.sqrt(RAND.nextDouble()) * marker.radius;
        float clusterX = marker.x + (float)(Math.cos(clusterAngle) * r);
        float clusterZ = marker.z + (float)(Math.sin(clusterAngle) * r);
        float clusterY = getCloudMinY() + RAND.nextFloat() * (getCloudMaxY() - getCloudMinY());

        // Each burst has 2 to 4 bolts, and the cap is checked before each one because branches
        // also add to the list.
        int burstCount = 2 + RAND.nextInt(3);
        for (int i = 0; i < burstCount; i++) {
            if (bolts.size() >= MAX_BOLTS) break;

            float startX = clusterX + (RAND.nextFloat() - 0.5f) * 30f;
            float startZ = clusterZ + (RAND.nextFloat() - 0.5f) * 30f;
            float startY = clusterY + (RAND.nextFloat() - 0.5f) * 10f;

            // Each heading stays within ±0.4π (±72°) of the cluster angle, so the bolts fan
            // outward in roughly one direction.
            double boltAngle = clusterAngle + (RAND.nextDouble() - 0.5) * Math.PI * 0.8;
            double boltLength = 100 + RAND.nextDouble() * 120;
            float endX = startX + (float)(Math.cos(boltAngle) * boltLength);
            float endZ = startZ + (float)(Math.sin(boltAngle) * boltLength);
            float endY = startY + (RAND.nextFloat() - 0.5f) * 30f;
            endY = Math.max(getCloudMinY() - 10f, Math.min(getCloudMaxY() + 10f, endY));

            generateBoltWithBranches(startX, startY, startZ, endX, endY, endZ, playerX, playerZ);
        }
    }

    /**
     * Does nothing when the list is full or either mc field is null; otherwise it starts a bolt 40
     * to 100 units from the player and under the cloud height.
     */
    public static void triggerStrike() {
        if (bolts.size() >= MAX_BOLTS) return;
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null || mc.field_1687 == null) return;

        double playerX = mc.field_1724.method_23317();
        double playerZ = mc.field_1724.method_23321();

        double angle = RAND.nextDouble() * Math.PI * 2;
        double dist = 40 + RAND.nextDouble() * 60;
        float startX = (float)(playerX + Math.cos(angle) * dist);
        float startZ = (float)(playerZ + Math.sin(angle) * dist);
        float startY = getCloudMinY() + RAND.nextFloat() * (getCloudMaxY() - getCloudMinY());

        // With probability equal to the tornado's lightning attraction, the start moves into a 40
        // × 40 square around the tornado while keeping its height.
        if (TornadoManager.isActive() && RAND.nextFloat() < TornadoManager.getLightningAttraction()) {
            startX = TornadoManager.getPosX() + (RAND.nextFloat() - 0.5f) * 40f;
            startZ = TornadoManager.getPosZ() + (RAND.nextFloat() - 0.5f) * 40f;
        }

        double boltAngle = RAND.nextDouble() * Math.PI * 2;
        double boltLength = 100 + RAND.nextDouble() * 120;
        float endX = startX + (float)(Math.cos(boltAngle) * boltLength);
        float endZ = startZ + (float)(Math.sin(boltAngle) * boltLength);
        float endY = startY + (RAND.nextFloat() - 0.5f) * 30f;
        endY = Math.max(getCloudMinY() - 10f, Math.min(getCloudMaxY() + 10f, endY));

        generateBoltWithBranches(startX, startY, startZ, endX, endY, endZ, playerX, playerZ);
    }

    /**
     * Same placement as triggerStrike, but it picks one cluster point and spawns 2 to 4 bolts from
     * it; it has no tornado pull.
     */
    public static void triggerStormBurst() {
        if (bolts.size() >= MAX_BOLTS) return;
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null || mc.field_1687 == null) return;

        double playerX = mc.field_1724.method_23317();
        double playerZ = mc.field_1724.method_23321();

        double clusterAngle = RAND.nextDouble() * Math.PI * 2;
        double clusterDist = 40 + RAND.nextDouble() * 60;
        float clusterX = (float)(playerX + Math.cos(clusterAngle) * clusterDist);
        float clusterZ = (float)(playerZ + Math.sin(clusterAngle) * clusterDist);
        float clusterY = getCloudMinY() + RAND.nextFloat() * (getCloudMaxY() - getCloudMinY());

        int burstCount = 2 + RAND.nextInt(3);
        for (int i = 0; i < burstCount; i++) {
            if (bolts.size() >= MAX_BOLTS) break;

            float startX = clusterX + (RAND.nextFloat() - 0.5f) * 30f;
            float startZ = clusterZ + (RAND.nextFloat() - 0.5f) * 30f;
            float startY = clusterY + (RAND.nextFloat() - 0.5f) * 10f;

            double boltAngle = clusterAngle + (RAND.nextDouble() - 0.5) * Math.PI * 0.8;
            double boltLength = 100 + RAND.nextDouble() * 120;
            float endX = startX + (float)(Math.cos(boltAngle) * boltLength);
            float endZ = startZ + (float)(Math.sin(boltAngle) * boltLength);
            float endY = startY + (RAND.nextFloat() - 0.5f) * 30f;
            endY = Math.max(getCloudMinY() - 10f, Math.min(getCloudMaxY() + 10f, endY));

            generateBoltWithBranches(startX, startY, startZ, endX, endY, endZ, playerX, playerZ);
        }
    }

    /**
     * Builds a bolt that spirals partway up the funnel wall and adds 1 to 2 branches; unlike the
     * other strikes, it queues no thunder sound.
     */
    private static void triggerTornadoBolt() {
        if (bolts.size() >= MAX_BOLTS) return;
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return;

        float torX = TornadoManager.getPosX();
        float torZ = TornadoManager.getPosZ();
        float baseY = TornadoManager.getFunnelBaseY();
        float topY = TornadoManager.getFunnelTopY();
        float baseR = TornadoManager.getBaseRadius();
        float topR = TornadoManager.getTopRadius();
        float height = topY - baseY;
        // Funnels shorter than 10 units get no bolt.
        if (height < 10f) return;

        // The bolt covers a slice of the funnel's height fraction that starts below 0.6 and spans
        // 0.15 to 0.3.
        float startT = RAND.nextFloat() * 0.6f;
        float endT = startT + 0.15f + RAND.nextFloat() * 0.15f;
        endT = Math.min(endT, 1f);

        // The bolt sweeps 0.2 to 0.7 of a full turn around the axis, using 8 to 13 segments.
        float turns = 0.2f + RAND.nextFloat() * 0.5f;
        float startAngle = RAND.nextFloat() * 6.283f;
        int segments = 8 + RAND.nextInt(6);

        for (int i = 0; i <= segments; i++) {
            float localT = (float) i / segments;
            float t = startT + (endT - startT) * localT;
            float angle = startAngle + localT * turns * 6.283f;
            float r = baseR + (topR - baseR) * t;
            // The radius is interpolated from base to top at height fraction t, then scaled by 0.7
            // to 1.5, so points sit on or around the funnel wall.
            float rOff = r * (0.7f + RAND.nextFloat() * 0.8f);
            float bx = torX + (float)Math.cos(angle) * rOff;
            float bz = torZ + (float)Math.sin(angle) * rOff;
            float by = baseY + height * t;
            // Endpoints keep their exact spiral positions; interior points get jitter that grows
            // with radius (4 + 0.3r horizontally, 60% of that vertically).
            if (i > 0 && i < segments) {
                float jitter = 4f + r * 0.3f;
                bx += (RAND.nextFloat() - 0.5f) * jitter;
                by += (RAND.nextFloat() - 0.5f) * jitter * 0.6f;
                bz += (RAND.nextFloat() - 0.5f) * jitter;
            }
            CTRL_BUF[i * 3] = bx;
            CTRL_BUF[i * 3 + 1] = by;
            CTRL_BUF[i * 3 + 2] = bz;
        }

        float[] points = subdivide(CTRL_BUF, segments + 1);
        // Matches the length of subdivide's output: for example, 10 segments give 11 control
        // points and 21 points.
        int pointCount = (segments + 1) * 2 - 1;

        float cx = torX, cy = (baseY + topY) * 0.5f, cz = torZ;
        // Lasts 10 to 17 ticks, which is shorter than the 16 to 27 ticks of ordinary bolts.
        int maxAge = 10 + RAND.nextInt(8);
        bolts.add(new LightningBolt(points, pointCount, maxAge, false, cx, cy, cz));

        int branchCount = 1 + RAND.nextInt(2);
        // The branch heading uses the angle halfway through the bolt's sweep.
        float dirX = (float)Math.cos(startAngle + turns * 3.14f);
        float dirZ = (float)Math.sin(startAngle + turns * 3.14f);
        for (int branch = 0; branch < branchCount; branch++) {
            generateBranch(points, pointCount - 1, dirX, dirZ, maxAge, 0);
        }
    }

    /**
     * Builds a main bolt from start to end and adds branches that share its lifetime. It then
     * queues a thunder sound if the queue has room.
     */
    private static void generateBoltWithBranches(float startX, float startY, float startZ,
                                                  float endX, float endY, float endZ,
                                                  double playerX, double playerZ) {
        float dirX = endX - startX;
        float dirZ = endZ - startZ;
        float dirLen = (float) Math.sqrt(dirX * dirX + dirZ * dirZ);
        if (dirLen < 1f) return;
        dirX /= dirLen;
        dirZ /= dirLen;

        // A horizontal unit vector at 90° to the bolt, used to push interior points sideways.
        float perpX = -dirZ;
        float perpZ = dirX;

        // Uses 25 to 40 segments; with at most 41 control points, the data fits in CTRL_BUF.
        int segments = 25 + RAND.nextInt(16);
        int ctrlLen = (segments + 1) * 3;

        for (int i = 0; i <= segments; i++) {
            float t = (float) i / segments;
            float bx = startX + (endX - startX) * t;
            float by = startY + (endY - startY) * t;
            float bz = startZ + (endZ - startZ) * t;

            if (i > 0 && i < segments) {
                // A tent weight that is 0 at the ends and 1 in the middle. Example at t = 0.25:
                // midFactor = 0.5, so the sideways spread is 9 (±4.5) and the vertical spread is
                // 6.5 (±3.25); endpoints stay fixed.
                float midFactor = 1f - Math.abs(2f * t - 1f);
                float deviation = 6f + 6f * midFactor;
                float perpDev = (RAND.nextFloat() - 0.5f) * deviation;
                bx += perpX * perpDev;
                bz += perpZ * perpDev;
                by += (RAND.nextFloat() - 0.5f) * (4f + 5f * midFactor);
            }

            CTRL_BUF[i * 3] = bx;
            CTRL_BUF[i * 3 + 1] = by;
            CTRL_BUF[i * 3 + 2] = bz;
        }

        // Example: 30 segments give 31 control points, which subdivide turns into 61 points.
        float[] points = subdivide(CTRL_BUF, segments + 1);
        int pointCount = (segments + 1) * 2 - 1;

        float cx = (startX + endX) * 0.5f;
        float cy = (startY + endY) * 0.5f;
        float cz = (startZ + endZ) * 0.5f;
        int maxAge = 16 + RAND.nextInt(12);

        bolts.add(new LightningBolt(points, pointCount, maxAge, false, cx, cy, cz));

        // Adds 2 to 4 first-level branches, each passing pointCount - 1 as the index of the last
        // point of the parent.
        int branchCount = 2 + RAND.nextInt(3);
        for (int b = 0; b < branchCount; b++) {
            generateBranch(points, pointCount - 1, dirX, dirZ, maxAge, 0);
        }

        if (pendingSounds.size() < MAX_PENDING_SOUNDS) {
            double soundX = (startX + endX) * 0.5;
            double soundZ = (startZ + endZ) * 0.5;
            double dx = soundX - playerX;
            double dz = soundZ - playerZ;
            double soundDist = Math.sqrt(dx * dx + dz * dz);
            // Thunder arrives later with distance (roughly the speed of sound, 20 ticks per second)
            int delayTicks = Math.max(1, (int)(soundDist / 340.0 * 20.0));
            // The volume falls by 0.03 per unit of distance from 3 down to a floor of 0.3: 50
            // units gives 1.5, and 90 or more gives 0.3. In the same way, 170 units gives a delay
            // of 10 ticks.
            float volume = (float) Math.max(0.3, 3.0 - soundDist * 0.03);
            PendingThunder pt = new PendingThunder();
            pt.ticksRemaining = delayTicks;
            pt.x = soundX;
            pt.y = cy;
            pt.z = soundZ;
            pt.volume = volume;
            pendingSounds.add(pt);
        }
    }

    /**
     * Grows one branch from an interior point of its parent and may recurse once; mainSegments is
     * the parent's last point index. The branch inherits parentMaxAge so it disappears together
     * with its parent.
     */
    private static void generateBranch(float[] mainPoints, int mainSegments,
                                        float mainDirX, float mainDirZ,
                                        int parentMaxAge, int depth) {
        if (depth >= 2 || bolts.size() >= MAX_BOLTS) return;

        float branchT = 0.2f + RAND.nextFloat() * 0.5f;
        // The branch point is clamped to avoid both endpoints. Example: a 61-point parent has
        // mainSegments 60, and branchT of 0.2 to 0.7 gives indices 12 to 42.
        int branchIdx = Math.max(1, Math.min(mainSegments - 1, (int)(branchT * mainSegments)));
        float bStartX = mainPoints[branchIdx * 3];
        float bStartY = mainPoints[branchIdx * 3 + 1];
        float bStartZ = mainPoints[branchIdx * 3 + 2];

        // Turns the branch 0.5236 to 0.5236 + π/6 radians (about 30° to 60°) to a random side,
        // applied through a 2D rotation of the parent's heading.
        double divergeAngle = (RAND.nextBoolean() ? 1 : -1) * (0.5235987755982988 + RAND.nextDouble() * 3.141592653589793 / 6);
        float branchDirX = (float)(mainDirX * Math.cos(divergeAngle) - mainDirZ * Math.sin(divergeAngle));
        float branchDirZ = (float)(mainDirX * Math.sin(divergeAngle) + mainDirZ * Math.cos(divergeAngle));

        // First-level branches are 20 to 50 units long with 5 to 9 segments, and sub-branches are
        // 5 to 15 units with 2 to 3 segments.
        float branchLength = depth == 0 ? (20f + RAND.nextFloat() * 30f) : (5f + RAND.nextFloat() * 10f);
        int branchSegs = depth == 0 ? (5 + RAND.nextInt(5)) : (2 + RAND.nextInt(2));
        float segLen = branchLength / branchSegs;

        float bx = bStartX, by = bStartY, bz = bStartZ;
        for (int i = 0; i <= branchSegs; i++) {
            CTRL_BUF[i * 3] = bx;
            CTRL_BUF[i * 3 + 1] = by;
            CTRL_BUF[i * 3 + 2] = bz;
            // Each step moves segLen along the heading, plus up to ±1.5 horizontal and ±2 vertical
            // jitter; the last point gets no further step.
            if (i < branchSegs) {
                bx += branchDirX * segLen + (RAND.nextFloat() - 0.5f) * 3f;
                bz += branchDirZ * segLen + (RAND.nextFloat() - 0.5f) * 3f;
                by += (RAND.nextFloat() - 0.5f) * 4f;
            }
        }

        // The parent's points are already a separate array, so overwriting CTRL_BUF here does not
        // disturb them.
        float[] branchPoints = subdivide(CTRL_BUF, branchSegs + 1);
        int branchPointCount = (branchSegs + 1) * 2 - 1;

        float bcx = (bStartX + bx) * 0.5f;
        float bcy = (bStartY + by) * 0.5f;
        float bcz = (bStartZ + bz) * 0.5f;
        // Its centre is the midpoint between the branch start and the final walked point.
        bolts.add(new LightningBolt(branchPoints, branchPointCount, parentMaxAge, true, bcx, bcy, bcz));

        // Only first-level branches try for sub-branches: 1 or 2 attempts, each with a 30% chance.
        // That, with the depth check at the top, caps nesting at two levels.
        if (depth < 1) {
            int subCount = 1 + RAND.nextInt(2);
            for (int s = 0; s < subCount; s++) {
                if (RAND.nextFloat() < 0.3f) {
                    generateBranch(branchPoints, branchPointCount - 1, branchDirX, branchDirZ, parentMaxAge, depth + 1);
                }
            }
        }
    }

    /**
     * Turns count control points into count * 2 - 1 points by placing a jittered midpoint between
     * each neighbouring pair. It reads only the first count * 3 floats, so stale data beyond that
     * in CTRL_BUF is ignored. Example: 3 points P0, P1, P2 become P0, m01, P1, m12, P2.
     */
    private static float[] subdivide(float[] pts, int count) {
        int newCount = count * 2 - 1;
        float[] result = new float[newCount * 3];
        for (int i = 0; i < count - 1; i++) {
            int srcA = i * 3;
            int srcB = (i + 1) * 3;
            int dstOrig = (i * 2) * 3;
            int dstMid = (i * 2 + 1) * 3;

            result[dstOrig] = pts[srcA];
            result[dstOrig + 1] = pts[srcA + 1];
            result[dstOrig + 2] = pts[srcA + 2];

            // Midpoints shift by up to ±0.75 in x and z and ±0.5 in y; the original points are
            // copied unchanged.
            result[dstMid] = (pts[srcA] + pts[srcB]) * 0.5f + (RAND.nextFloat() - 0.5f) * 1.5f;
            result[dstMid + 1] = (pts[srcA + 1] + pts[srcB + 1]) * 0.5f + (RAND.nextFloat() - 0.5f) * 1.0f;
            result[dstMid + 2] = (pts[srcA + 2] + pts[srcB + 2]) * 0.5f + (RAND.nextFloat() - 0.5f) * 1.5f;
        }
        // The loop writes only pairs, so the final control point is copied separately here.
        int lastSrc = (count - 1) * 3;
        int lastDst = (newCount - 1) * 3;
        result[lastDst] = pts[lastSrc];
        result[lastDst + 1] = pts[lastSrc + 1];
        result[lastDst + 2] = pts[lastSrc + 2];
        return result;
    }

    public static void setEnabled(boolean value) { enabled = value; }
    public static void setStormMode(boolean value) { stormMode = value; }
    /**
     * Returns true while anything is still visible or a thunder marker exists, not just when the
     * flag is set; isActivelyEnabled returns the flag alone.
     */
    public static boolean isEnabled() { return enabled || !bolts.isEmpty() || flashIntensity > 0.001f || MarkerManager.hasThunderMarkers(); }
    public static boolean isActivelyEnabled() { return enabled; }
    public static boolean isStormMode() { return stormMode; }
    public static float getFlashIntensity() { return flashIntensity; }
    /**
     * Returns the internal list that tick() modifies, not a snapshot.
     */
    public static List<LightningBolt> getBolts() { return bolts; }

    /**
     * Clears bolts, queued sounds and marker cooldowns and resets the flash and strike counter;
     * enabled, stormMode, nextStrikeTick, tornadoBoltCD, markerPruneTick and the lightmap flash
     * fields keep their values.
     */
    public static void destroy() {
        bolts.clear();
        pendingSounds.clear();
        markerCooldowns.clear();
        flashIntensity = 0f;
        tickCounter = 0;
    }

    /**
     * A one-shot flag with its value: setLightmapFlashPending raises it, consumeLightmapFlash
     * lowers it, and the value stays readable after that.
     */
    private static boolean lightmapFlashPending = false;
    private static float lightmapFlashValue = 0f;

    public static void setLightmapFlashPending(float intensity) {
        lightmapFlashPending = true;
        lightmapFlashValue = intensity;
    }

    /**
     * Returns true only once per call to setLightmapFlashPending.
     */
    public static boolean consumeLightmapFlash() {
        if (!lightmapFlashPending) return false;
        lightmapFlashPending = false;
        return true;
    }

    public static float getLightmapFlashValue() { return lightmapFlashValue; }

    /**
     * The flash colour is fixed at a slightly blue-tinted white.
     */
    public static float getFlashR() { return 0.85f; }
    public static float getFlashG() { return 0.88f; }
    public static float getFlashB() { return 1.0f; }
}
