/*
 * Keeps a keyed registry of client-side particle emitters and advances them once per tick() call.
 * put builds an emitter, records it in EMITTERS and, for dust/leaves and drips, in the WIND or
 * DRIPS lists that outside code reads to draw particles. Wind and drip emitters store particles in
 * their own float arrays, while steam emitters push puffs into a numbered PlumePuffSystem scene
 * slot. The static windTotal and dripTotal counters are shared by every emitter as global budgets,
 * so each spawn, kill and clear must adjust them. syncWorld runs before any stepping so particles
 * tied to a previous level are dropped first.
 */
package com.daldelin.weather.client.scene;

import com.daldelin.weather.client.DaldelinWeatherClient;
import com.daldelin.weather.client.WeatherManager;
import com.daldelin.weather.client.plume.PlumeManager;
import com.daldelin.weather.client.plume.PlumePuffSystem;
import com.daldelin.weather.client.rain.RainSplashParticleSystem;
import com.daldelin.weather.client.util.FastMath;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SplittableRandom;

import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_310;

/**
 * Client-side scene particle emitters: dust motes, falling leaves, drips and steam.
 *
 * <p>Dust and leaves ("wind") and drips keep their particles in flat float arrays
 * per emitter, capped in total at {@link #WIND_POOL} and {@link #DRIP_POOL}; steam
 * spawns puffs into {@link PlumePuffSystem} scene slots, with at most
 * {@link #STEAM_VENTS} vents at once. Each emitter draws from its own seeded
 * {@link SplittableRandom}. Drips resolve their ceiling and floor from block
 * collision shapes; steam bakes the local light into puff colour at spawn.
 */
public final class SceneEmitters {

    /**
     * Each wind emitter's array holds WIND_POOL particles, and windTotal is also capped at
     * WIND_POOL, so a single emitter can use the whole budget and starve the others.
     */
    public static final int WIND_POOL = 512;
    public static final int DRIP_POOL = 256;
    public static final int STEAM_VENTS = 32;

    // Wind per-particle floats: x y z vx vy vz age life scale prevX prevY prevZ type rot spin color
    public static final int WIND_PF = 16;
    // Drip per-particle floats: x y z vx vy vz age life scale prevX prevY prevZ
    public static final int DRIP_PF = 12;

    public enum Kind { DUST, LEAVES, DRIP, STEAM }

    /**
     * Insertion order decides which emitter steps first, so earlier emitters claim the shared wind
     * and drip budgets first. It also fixes the order of the describe() output.
     */
    private static final Map<Long, Emitter> EMITTERS = new LinkedHashMap<>();
    private static final List<WindEmitter> WIND = new ArrayList<>();
    private static final List<DripEmitter> DRIPS = new ArrayList<>();
    /**
     * Index 0 is never handed out because freeSteamSlot scans 1..STEAM_VENTS, so the array has
     * STEAM_VENTS + 1 entries.
     */
    private static final boolean[] STEAM_SLOTS = new boolean[STEAM_VENTS + 1];
    /**
     * Sum of live particles over all wind emitters. spawn, kill and clearParticles keep it equal
     * to the sum of their count fields.
     */
    private static int windTotal;
    private static int dripTotal;
    /**
     * Identity hash of the last level seen. It starts at 0, so the first syncWorld call always
     * counts as a change.
     */
    private static int worldId;
    /**
     * Nothing in this class resets it, clear() included, so the full-vents warning is logged at
     * most once.
     */
    private static boolean steamFullWarned;

    private SceneEmitters() {}

    // ------------------------------------------------------------- lifecycle

    /** Creates an emitter, replacing any existing one with the same key. */
    @SuppressWarnings("checkstyle:ParameterNumber")
    public static void put(long key, Kind kind, double x, double y, double z,
                           float nx, float ny, float nz, int sizePct, int powerPct,
                           int rgb, long seed, int prewarmTicks) {
        // A null kind returns before remove, so an existing emitter under this key survives.
        if (kind == null) return;
        // Removing first frees the old emitter's particles and steam slot, so replacing a steam
        // emitter still works when all STEAM_VENTS slots are taken.
        remove(key);
        // Example: sizePct 400 clamps to 250 and gives 2.5, and sizePct 10 clamps to 30 and gives
        // 0.3.
        float size = clamp(sizePct, 30, 250) / 100f;
        float power = clamp(powerPct, 10, 100) / 100f;
        Emitter e = switch (kind) {
            case DUST, LEAVES -> new WindEmitter(key, kind, x, y, z, nx, ny, nz, size, power, rgb, seed);
            case DRIP -> new DripEmitter(key, x, y, z, nx, ny, nz, size, power, seed);
            case STEAM -> {
                int slot = freeSteamSlot();
                if (slot < 0) {
                    if (!steamFullWarned) {
                        steamFullWarned = true;
                        DaldelinWeatherClient.LOGGER.warn(
                                "[DaldelinWeather] scene: steam vents full ({})", STEAM_VENTS);
                    }
                    // Nothing gets registered here, and because remove already ran, any previous
                    // emitter with this key is gone too.
                    yield null;
                }
                yield new SteamEmitter(key, slot, x, y, z, nx, ny, nz, size, power, seed);
            }
        };
        if (e == null) return;
        EMITTERS.put(key, e);
        if (e instanceof WindEmitter w) WIND.add(w);
        if (e instanceof DripEmitter d) DRIPS.add(d);
        if (prewarmTicks <= 0) return;
        class_310 mc = class_310.method_1551();
        if (mc == null || mc.field_1687 == null) return;
        // Recording the current level before prewarming matters. Without it, the next tick would
        // see a changed identity and wipe the particles just prewarmed.
        syncWorld(mc);
        if (e instanceof SteamEmitter s) {
            // A steam emitter only advances its puffs while its prewarming flag is set, so it
            // needs prewarm rather than bare step calls.
            s.prewarm(mc, prewarmTicks); // spawn + per-tick puff advance
        } else {
            // Example: prewarmTicks 40 runs 40 synchronous steps, aging, spawning and moving
            // particles as if 40 ticks had passed.
            for (int i = 0; i < prewarmTicks; i++) e.step(mc);
        }
    }

    /** Removes the emitter with the given key, if any. */
    public static void remove(long key) {
        Emitter e = EMITTERS.remove(key);
        if (e == null) return;
        // Clearing first subtracts this emitter's live particles from windTotal or dripTotal.
        // Otherwise dead particles would keep counting against the shared budget and block births
        // elsewhere.
        e.clearParticles();
        if (e instanceof WindEmitter w) WIND.remove(w);
        if (e instanceof DripEmitter d) DRIPS.remove(d);
        // Freeing the flag lets freeSteamSlot hand this slot to the next steam emitter.
        if (e instanceof SteamEmitter s) STEAM_SLOTS[s.slot] = false;
    }

    public static void clear() {
        for (Emitter e : EMITTERS.values()) e.clearParticles();
        EMITTERS.clear();
        WIND.clear();
        DRIPS.clear();
        // Every slot flag is released at once. PlumePuffSystem.clearScene() then empties all scene
        // puffs, not only the slots of registered emitters.
        Arrays.fill(STEAM_SLOTS, false);
        PlumePuffSystem.clearScene();
        windTotal = 0;
        dripTotal = 0;
    }

    public static boolean isEmpty() { return EMITTERS.isEmpty(); }

    // ------------------------------------------------------------------ tick

    public static void tick() {
        // With no emitters, the world check is skipped as well.
        if (EMITTERS.isEmpty()) return;
        class_310 mc = class_310.method_1551();
        if (mc == null || mc.field_1687 == null) return;
        syncWorld(mc);
        for (Emitter e : EMITTERS.values()) e.step(mc);
    }

    /** World-change guard: level identity changed → drop everything
     *  resolved against the old world. */
    private static void syncWorld(class_310 mc) {
        // A different level object gives a different identity hash in practice. Emitters
        // themselves are kept and only their particles and cached block data are reset.
        int id = System.identityHashCode(mc.field_1687);
        if (id == worldId) return;
        worldId = id;
        for (Emitter e : EMITTERS.values()) e.onNewWorld();
        PlumePuffSystem.clearScene();
    }

    // -------------------------------------------------------- render/lookup

    public static int particles() {
        return windTotal + dripTotal + PlumePuffSystem.sceneCount();
    }

    /**
     * These return the live internal lists, not copies, so callers see every later put and remove.
     */
    public static List<WindEmitter> wind() { return WIND; }
    public static List<DripEmitter> drips() { return DRIPS; }
    public static int windCount() { return windTotal; }
    public static int dripCount() { return dripTotal; }

    // ------------------------------------------------------------ diagnostics

    /** One-line state: emitter list + particle aggregates + a position/age hash. */
    public static String describe() {
        StringBuilder sb = new StringBuilder("emitters=").append(EMITTERS.size());
        // The start value and the multiplier in mix are the 64-bit FNV-1a offset basis and prime.
        // The bits of each particle's x, y, z and age are folded in one float at a time.
        long hash = 0xcbf29ce484222325L;
        long ages = 0;
        for (Emitter e : EMITTERS.values()) {
            // Example entry: key 7, DUST, size 1.5, power 0.6, 12 particles is written as " [7
            // DUST s150 p60 n12]".
            sb.append(" [").append(e.key).append(' ').append(e.kind())
                    .append(String.format(Locale.ROOT, " s%.0f p%.0f n%d]",
                            e.size * 100f, e.power * 100f, e.count()));
        }
        for (WindEmitter w : WIND) {
            for (int i = 0; i < w.count; i++) {
                int b = i * WIND_PF;
                hash = mix(hash, w.p[b], w.p[b + 1], w.p[b + 2], w.p[b + 6]);
                // Ages are summed as truncated whole ticks.
                ages += (long) w.p[b + 6];
            }
        }
        for (DripEmitter d : DRIPS) {
            for (int i = 0; i < d.count; i++) {
                int b = i * DRIP_PF;
                hash = mix(hash, d.p[b], d.p[b + 1], d.p[b + 2], d.p[b + 6]);
                ages += (long) d.p[b + 6];
            }
        }
        // Index 0 holds the steam puff hash and index 1 the steam age sum. The hash is folded in
        // with a factor of 31 after all wind and drip particles.
        long[] steam = PlumePuffSystem.sceneHashAges();
        hash = hash * 31L + steam[0];
        ages += steam[1];
        sb.append(" particles=").append(particles())
                .append(" ages=").append(ages)
                .append(" hash=").append(Long.toHexString(hash));
        return sb.toString();
    }

    private static long mix(long h, float a, float b, float c, float d) {
        h = (h ^ Float.floatToIntBits(a)) * 0x100000001b3L;
        h = (h ^ Float.floatToIntBits(b)) * 0x100000001b3L;
        h = (h ^ Float.floatToIntBits(c)) * 0x100000001b3L;
        h = (h ^ Float.floatToIntBits(d)) * 0x100000001b3L;
        return h;
    }

    // --------------------------------------------------------------- helpers

    private static int freeSteamSlot() {
        // Takes the lowest free slot and marks it used before returning it. When all STEAM_VENTS
        // slots are taken it returns -1.
        for (int s = 1; s <= STEAM_VENTS; s++) {
            if (!STEAM_SLOTS[s]) {
                STEAM_SLOTS[s] = true;
                return s;
            }
        }
        return -1;
    }

    private static int clamp(int v, int lo, int hi) { return Math.max(lo, Math.min(hi, v)); }

    // =========================================================== base emitter

    abstract static class Emitter {
        final long key;
        final double x;
        final double y;
        final double z;
        final float nx;
        final float ny;
        final float nz;
        final float size; // 0.3–2.5
        final float power; // 0.1–1.0
        final SplittableRandom rnd;
        /**
         * Starts at 0 for each new emitter.
         */
        float acc; // fractional births carried across ticks

        Emitter(long key, double x, double y, double z, float nx, float ny, float nz,
                float size, float power, long seed) {
            this.key = key;
            this.x = x;
            this.y = y;
            this.z = z;
            // The normal is stored unit-length, for example (0, 0, 2) becomes (0, 0, 1). A
            // near-zero vector falls back to straight up (0, 1, 0).
            float len = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
            this.nx = len > 1.0e-4f ? nx / len : 0f;
            this.ny = len > 1.0e-4f ? ny / len : 1f;
            this.nz = len > 1.0e-4f ? nz / len : 0f;
            this.size = size;
            this.power = power;
            this.rnd = new SplittableRandom(seed);
        }

        abstract Kind kind();

        abstract void step(class_310 mc);

        abstract int count();

        abstract void clearParticles();

        /** Drops particles after a level change. */
        void onNewWorld() {
            clearParticles();
        }

        /** Fractional spawn accumulator: returns this tick's integer births. */
        int births(float perTick) {
            // Example: perTick 0.3 accumulates 0.3, 0.6, 0.9, then 1.2, which yields 1 birth and
            // carries 0.2 forward.
            acc += perTick;
            int n = (int) acc;
            acc -= n;
            // The whole integer part is already taken out of acc, so births above 8 are lost. For
            // example, perTick 20 gives 8 births and discards 12.
            return Math.min(n, 8); // burst cap
        }
    }

    // ====================================================== wind (dust/leaf)

    public static final class WindEmitter extends Emitter {
        final Kind kind;
        /**
         * RGB is packed into one float as r*65536 + g*256 + b. For example, r=1, g=2, b=3 gives
         * 66051. Every value stays below 2^24, so float holds it exactly.
         */
        final float leafColor;
        final float[] p = new float[WIND_POOL * WIND_PF];
        int count;

        WindEmitter(long key, Kind kind, double x, double y, double z,
                    float nx, float ny, float nz, float size, float power, int rgb, long seed) {
            super(key, x, y, z, nx, ny, nz, size, power, seed);
            this.kind = kind;
            int r = (rgb >> 16) & 0xff;
            int g = (rgb >> 8) & 0xff;
            int b = rgb & 0xff;
            this.leafColor = r * 65536f + g * 256f + b;
        }

        @Override
        Kind kind() { return kind; }

        @Override
        int count() { return count; }

        /**
         * Returns the backing array, which stays full size. Only the first live()*WIND_PF floats
         * hold current particles, and their order changes as kill swaps particles in.
         */
        public float[] particles() { return p; }

        public int live() { return count; }

        @Override
        void clearParticles() {
            windTotal -= count;
            count = 0;
        }

        /**
         * Example: size 1.0 gives a radius of 2.0 for dust and 2.5 for leaves.
         */
        private float radius() {
            float base = kind == Kind.DUST ? 2.0f : 2.5f;
            return base * size;
        }

        @Override
        void step(class_310 mc) {
            float eff = WeatherManager.getEffectiveSpeed();
            float wx = WeatherManager.getWindDirX() * eff;
            float wz = WeatherManager.getWindDirZ() * eff;
            float r = radius();
            // Attractor at the facing offset.
            double cx = x + nx * r * 0.6;
            double cy = y + ny * r * 0.6;
            double cz = z + nz * r * 0.6;
            // Iterates backwards because kill moves the last particle into slot i. That particle
            // has already been stepped this tick, so none is skipped or moved twice.
            for (int i = count - 1; i >= 0; i--) {
                int b = i * WIND_PF;
                // The previous position is copied before any velocity or position change, so it
                // always holds the position from the last tick.
                p[b + 9] = p[b];
                p[b + 10] = p[b + 1];
                p[b + 11] = p[b + 2];
                p[b + 6] += 1;
                // An expired particle is removed before it moves. Its slot now holds an
                // already-stepped particle, so continue goes on to i-1.
                if (p[b + 6] >= p[b + 7]) {
                    kill(i);
                    continue;
                }
                float age = p[b + 6];
                // Slot 14 lies in [-1, 1], so the phase lies in [-10, 10]. The same value is the
                // leaf spin rate.
                float seedPhase = p[b + 14] * 10f;
                if (kind == Kind.DUST) {
                    // Wander + wind carry + gentle bob, pulled back once outside the sphere.
                    p[b + 3] = p[b + 3] * 0.96f
                            + (float) (rnd.nextDouble() - 0.5) * 0.0016f
                            + wx * 0.0006f;
                    p[b + 4] = p[b + 4] * 0.96f
                            + FastMath.sin(age * 0.07f + seedPhase) * 0.0004f;
                    p[b + 5] = p[b + 5] * 0.96f
                            + (float) (rnd.nextDouble() - 0.5) * 0.0016f
                            + wz * 0.0006f;
                    double dx = p[b] - cx;
                    double dy = p[b + 1] - cy;
                    double dz = p[b + 2] - cz;
                    double d2 = dx * dx + dy * dy + dz * dz;
                    // The pull is proportional to the offset. Example: a particle 3 blocks past
                    // the centre on x loses 0.006 of x velocity per tick.
                    if (d2 > r * r) {
                        p[b + 3] -= (float) (dx * 0.002);
                        p[b + 4] -= (float) (dy * 0.002);
                        p[b + 5] -= (float) (dz * 0.002);
                    }
                } else {
                    // Falling leaves: wind drive + swirl + faint drop, spin per phase.
                    float sway = FastMath.sin(age * 0.12f + seedPhase) * 0.020f;
                    // Leaf velocities are overwritten each tick, not damped like dust, so a leaf's
                    // motion depends only on wind, age and phase.
                    p[b + 3] = wx * 0.012f + sway;
                    p[b + 5] = wz * 0.012f
                            + FastMath.cos(age * 0.09f + seedPhase) * 0.012f;
                    // Example: at size 1.0 the fall speed is 0.028 plus or minus 0.004 blocks per
                    // tick.
                    p[b + 4] = -0.022f - 0.006f * size
                            + FastMath.sin(age * 0.06f + seedPhase) * 0.004f;
                    p[b + 13] += p[b + 14] * 0.08f;
                }
                p[b] += p[b + 3];
                p[b + 1] += p[b + 4];
                p[b + 2] += p[b + 5];
                // Leaves are removed once they sink below 0.05 above the source height, after
                // moving.
                if (kind == Kind.LEAVES && p[b + 1] < y + 0.05) kill(i);
            }
            // Births (fractional accumulator).
            float perTick = kind == Kind.DUST
                    ? 0.60f * power * size * size
                    : 0.25f * power * size;
            int n = births(perTick);
            // Births stop when either this emitter's array or the shared windTotal is full. The
            // remaining births are lost because births() has already used them up.
            for (int s = 0; s < n && count < WIND_POOL && windTotal < WIND_POOL; s++) {
                spawn(cx, cy, cz, r);
            }
        }

        private void spawn(double cx, double cy, double cz, float r) {
            int b = count * WIND_PF;
            double px;
            double py;
            double pz;
            float type;
            float scale;
            float life;
            if (kind == Kind.DUST) {
                // Uniform random in the attraction sphere (rejection sampling).
                double ux;
                double uy;
                double uz;
                double u2;
                // Each try keeps the point only if it falls inside the unit ball, which happens
                // about 52% of the time (π/6).
                do {
                    ux = rnd.nextDouble() * 2 - 1;
                    uy = rnd.nextDouble() * 2 - 1;
                    uz = rnd.nextDouble() * 2 - 1;
                    u2 = ux * ux + uy * uy + uz * uz;
                } while (u2 > 1.0);
                px = cx + ux * r;
                py = cy + uy * r;
                pz = cz + uz * r;
                type = 0f;
                // Scale grows ~sqrt(size).
                scale = (0.040f + rnd.nextFloat() * 0.040f) * (float) Math.sqrt(size);
                life = 100 + rnd.nextInt(101); // 100–200 ticks
            } else {
                double ang = rnd.nextDouble() * Math.PI * 2;
                // The square root spreads points evenly over the disc's area instead of bunching
                // them at the centre.
                double rad = Math.sqrt(rnd.nextDouble()) * r; // disc, area-uniform
                px = x + nx * 0.5 + Math.cos(ang) * rad;
                pz = z + nz * 0.5 + Math.sin(ang) * rad;
                // Leaves start 1.5 to 3.5 times size above the source and fall until they are
                // culled near y + 0.05 or reach their 400-tick life.
                py = y + (1.5 + rnd.nextDouble() * 2.0) * size; // above the source
                // nextInt(5) gives 0 to 4, so the type takes one of five values.
                type = 1f + rnd.nextInt(5) * 0.1f; // 1.0–1.4 variation
                scale = (0.12f + rnd.nextFloat() * 0.10f) * (0.8f + 0.2f * size);
                life = 400f;
            }
            p[b] = (float) px;
            p[b + 1] = (float) py;
            p[b + 2] = (float) pz;
            p[b + 3] = 0f;
            p[b + 4] = 0f;
            p[b + 5] = 0f;
            p[b + 6] = 0f;
            p[b + 7] = life;
            p[b + 8] = scale;
            p[b + 9] = (float) px;
            p[b + 10] = (float) py;
            p[b + 11] = (float) pz;
            p[b + 12] = type;
            // Initial rotation and spin. The spin lies in [-1, 1] and also feeds the motion phase.
            p[b + 13] = rnd.nextFloat() * 6.28f;
            p[b + 14] = (rnd.nextFloat() - 0.5f) * 2f;
            p[b + 15] = kind == Kind.LEAVES ? leafColor : 0f;
            count++;
            windTotal++;
        }

        /**
         * Swap-remove: the last particle overwrites slot i, so removal takes constant time but
         * particle order is not kept.
         */
        private void kill(int i) {
            if (i < count - 1) {
                System.arraycopy(p, (count - 1) * WIND_PF, p, i * WIND_PF, WIND_PF);
            }
            count--;
            windTotal--;
        }
    }

    // ============================================================ drip fall

    public static final class DripEmitter extends Emitter {
        /**
         * Velocity lost per tick downward. Drag is applied only to horizontal velocity.
         */
        private static final float GRAVITY = 0.025f;
        private static final float DRAG = 0.985f;
        private static final int SCAN_UP = 12; // ceiling scan range
        private static final int SCAN_DOWN = 32; // floor scan range

        final float[] p = new float[DRIP_POOL * DRIP_PF];
        int count;
        /**
         * Stays false until resolve succeeds, and onNewWorld resets it.
         */
        private boolean resolved;
        private double ceilY;
        private double floorY;

        DripEmitter(long key, double x, double y, double z, float nx, float ny, float nz,
                    float size, float power, long seed) {
            super(key, x, y, z, nx, ny, nz, size, power, seed);
        }

        @Override
        Kind kind() { return Kind.DRIP; }

        @Override
        int count() { return count; }

        public float[] particles() { return p; }

        public int live() { return count; }

        @Override
        void clearParticles() {
            dripTotal -= count;
            count = 0;
        }

        @Override
        void onNewWorld() {
            super.onNewWorld();
            resolved = false; // block picture changed — re-resolve lazily
        }

        /** Finds the ceiling the drops fall from (first collision shape above the
         *  source, unless it faces down) and the floor they land on (first shape
         *  top below the ceiling, else {@code SCAN_DOWN} below it). Returns false
         *  while the chunk is not loaded. */
        private boolean resolve(class_310 mc) {
            int bx = (int) Math.floor(x);
            int bz = (int) Math.floor(z);
            try {
                // Block coordinates shift right by 4 to give chunk coordinates. Any exception
                // counts as not loaded, so step retries on a later tick.
                if (!mc.field_1687.method_2935().method_12123(bx >> 4, bz >> 4)) return false; // retry when loaded
            } catch (Throwable t) {
                return false;
            }
            class_2338.class_2339 pos = new class_2338.class_2339();
            // A normal pointing mostly downward means the source already sits under a surface, so
            // no upward scan is done.
            if (ny < -0.5f) {
                ceilY = y - 0.02; // facing down: drip straight from the source
            } else {
                ceilY = y + 2.5; // default when no ceiling is found
                // The 0.01 nudge keeps a source at an exact block boundary, such as 64.0 stored as
                // 63.9999, in the intended block.
                int by = (int) Math.floor(y + 0.01);
                for (int k = 1; k <= SCAN_UP; k++) {
                    pos.method_10103(bx, by + k, bz);
                    class_265 sh = shape(mc, pos);
                    if (sh != null && !sh.method_1110()) {
                        // The ceiling is the block's integer Y plus the shape bound from
                        // method_1091 on that axis, less 0.02, so drops start just under the
                        // surface.
                        ceilY = by + k + sh.method_1091(class_2350.class_2351.field_11052) - 0.02;
                        break;
                    }
                }
            }
            // Used as the floor when no solid shape turns up in the downward scan.
            floorY = ceilY - SCAN_DOWN;
            // Example: ceilY 64.98 starts the scan at block 64.
            int start = (int) Math.floor(ceilY - 0.05);
            for (int k = 0; k <= SCAN_DOWN; k++) {
                pos.method_10103(bx, start - k, bz);
                class_265 sh = shape(mc, pos);
                if (sh != null && !sh.method_1110()) {
                    double top = (start - k) + sh.method_1105(class_2350.class_2351.field_11052);
                    // Skips the shape that forms the ceiling itself. Example: a down-facing source
                    // at y=70 gives ceilY 69.98 and start 69, and a full block there with top 70
                    // is not below 69.93, so the scan goes on.
                    if (top < ceilY - 0.05) {
                        floorY = top;
                        break;
                    }
                }
            }
            resolved = true;
            return true;
        }

        /**
         * Any exception returns null, which both scans treat as empty space.
         */
        private static class_265 shape(class_310 mc, class_2338 pos) {
            try {
                class_2680 st = mc.field_1687.method_8320(pos);
                return st.method_26220(mc.field_1687, pos);
            } catch (Throwable t) {
                return null;
            }
        }

        @Override
        void step(class_310 mc) {
            // Until the ceiling and floor are resolved, no particle moves or spawns.
            if (!resolved && !resolve(mc)) return;
            float windSpeed = WeatherManager.getWindSpeed();
            float wx = WeatherManager.getWindDirX() * windSpeed * 0.003f;
            float wz = WeatherManager.getWindDirZ() * windSpeed * 0.003f;
            // Advance + cull in one pass.
            int write = 0;
            for (int i = 0; i < count; i++) {
                int b = i * DRIP_PF;
                p[b + 6] += 1;
                p[b + 9] = p[b];
                p[b + 10] = p[b + 1];
                p[b + 11] = p[b + 2];
                p[b + 4] -= GRAVITY;
                p[b + 3] = p[b + 3] * DRAG + wx;
                p[b + 5] = p[b + 5] * DRAG + wz;
                p[b] += p[b + 3];
                p[b + 1] += p[b + 4];
                p[b + 2] += p[b + 5];
                boolean dead = p[b + 1] <= floorY || p[b + 6] >= p[b + 7];
                // Only drops that reach the floor splash. Drops that time out in the air vanish
                // silently.
                if (dead && p[b + 1] <= floorY) {
                    // Splash where the drop hits the floor.
                    RainSplashParticleSystem.spawn(p[b], floorY + 0.01, p[b + 2]);
                }
                if (!dead) {
                    if (write != i) System.arraycopy(p, b, p, write * DRIP_PF, DRIP_PF);
                    write++;
                } else {
                    // The live count is decremented per drop here, while count is rewritten in one
                    // step after the loop.
                    dripTotal--;
                }
            }
            count = write;
            // Births under the ceiling surface.
            int n = births(0.15f * power * size);
            float spread = 0.5f * size;
            float fall = (float) Math.max(0.5, ceilY - floorY);
            // Example: a fall of 4 gives sqrt(320) ≈ 17.9, times 1.5 ≈ 26.8, plus 20 ≈ 46.8 ticks.
            // The minimum fall of 0.5 gives about 29.5 ticks.
            float life = 20f + (float) Math.sqrt(2.0f * fall / GRAVITY) * 1.5f; // fall time to the floor + margin
            for (int s = 0; s < n && count < DRIP_POOL && dripTotal < DRIP_POOL; s++) {
                int b = count * DRIP_PF;
                float px = (float) (x + (rnd.nextDouble() - 0.5) * 2.0 * spread);
                float pz = (float) (z + (rnd.nextDouble() - 0.5) * 2.0 * spread);
                // Every drop starts at the resolved ceiling height, spread up to 0.5 times size on
                // x and z.
                float py = (float) ceilY;
                p[b] = px;
                p[b + 1] = py;
                p[b + 2] = pz;
                p[b + 3] = (rnd.nextFloat() - 0.5f) * 0.004f; // near-vertical; wind drifts
                p[b + 4] = -0.005f;
                p[b + 5] = (rnd.nextFloat() - 0.5f) * 0.004f;
                p[b + 6] = 0f;
                p[b + 7] = life;
                // Example: size 1 gives a scale of 0.06 to 0.12.
                p[b + 8] = (0.06f + rnd.nextFloat() * 0.06f) * (0.8f + 0.2f * size);
                p[b + 9] = px;
                p[b + 10] = py;
                p[b + 11] = pz;
                count++;
                dripTotal++;
            }
        }
    }

    // ================================================================= steam

    public static final class SteamEmitter extends Emitter {
        final int slot;
        /**
         * White light is used until the first sample arrives.
         */
        private float lr = 1f;
        private float lg = 1f;
        private float lb = 1f;
        /**
         * Starts at 0, so the first step samples light immediately.
         */
        private int lightTimer;
        private boolean prewarming;

        SteamEmitter(long key, int slot, double x, double y, double z,
                     float nx, float ny, float nz, float size, float power, long seed) {
            super(key, x, y, z, nx, ny, nz, size, power, seed);
            this.slot = slot;
        }

        @Override
        Kind kind() { return Kind.STEAM; }

        @Override
        int count() { return PlumePuffSystem.sceneCount(slot); }

        @Override
        void clearParticles() {
            PlumePuffSystem.clearScene(slot);
        }

        @Override
        void step(class_310 mc) {
            // Light sampled one block above the source, refreshed every 20 ticks,
            // baked into puff RGB at spawn.
            if (--lightTimer <= 0) {
                lightTimer = 20;
                float[] c = PlumeManager.lightAt(mc, (int) Math.floor(x),
                        (int) Math.floor(y) + 1, (int) Math.floor(z));
                // A null sample keeps the previous colour.
                if (c != null) {
                    lr = c[0];
                    lg = c[1];
                    lb = c[2];
                }
            }
            // Outside prewarm, this code does not advance the slot's puffs.
            if (prewarming) PlumePuffSystem.advanceScene(slot);
            int n = births((2.0f + 10.0f * power) / 20.0f); // ~3 / sec … ~12 / sec
            float r0 = 0.22f * size;
            for (int s = 0; s < n; s++) {
                // Mouth jitter.
                float ox = (rnd.nextFloat() - 0.5f) * r0;
                float oz = (rnd.nextFloat() - 0.5f) * r0;
                // Example: size 1 gives a rise of 0.051 to 0.069 blocks per tick.
                float rise = (0.9f + 0.3f * size) * (0.85f + rnd.nextFloat() * 0.3f) / 20.0f;
                // Example: size 1 gives a life of 90 ticks.
                float life = (3.0f + 1.5f * size) * 20.0f;
                // Starting alpha ranges from 0.325 at power 0.1 to 0.55 at power 1.
                float a0 = 0.30f + 0.25f * power;
                PlumePuffSystem.spawnScene(slot,
                        (float) (x + nx * 0.05) + ox,
                        (float) (y + ny * 0.05), // 0.05 along the normal
                        (float) (z + nz * 0.05) + oz,
                        r0, rise, life, a0, lr, lg, lb,
                        rnd.nextFloat() * 6.2831855f);
            }
        }

        /** Runs the given number of steps, advancing the scene puffs each tick. */
        void prewarm(class_310 mc, int ticks) {
            // The finally block clears the flag even if step throws. Otherwise later ordinary
            // steps would keep advancing the puffs themselves.
            prewarming = true;
            try {
                for (int i = 0; i < ticks; i++) step(mc);
            } finally {
                prewarming = false;
            }
        }
    }
}
