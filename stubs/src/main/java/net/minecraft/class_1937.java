// Stand-in for Minecraft 1.21.1 World (intermediary class_1937): a small in-memory world, only what the mod uses.
package net.minecraft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class class_1937 implements class_1920 {
    public static final class_5321<class_1937> field_25179 = new class_5321<>("minecraft:overworld");
    private static final int BOTTOM = -64, HEIGHT = 384;

    public final class_5819 field_9229 = class_5819.method_43047();
    // Host side: flat terrain fills every y below surfaceY (bedrock, stone, dirt, grass at surfaceY - 1),
    // the one biome and the clock (ticks).
    public int surfaceY = 64;
    public final class_1959 biome;
    public long time, timeOfDay;

    private final class_6880<class_1959> biomeEntry;
    private final class_5455 registries = new class_5455();
    private final Map<Long, class_2680[]> sections = new HashMap<>();
    private final Map<Long, Integer> columnTop = new HashMap<>();
    private final Set<class_2338> emitters = new HashSet<>();

    protected class_1937(class_1959 biome) {
        this.biome = biome;
        biomeEntry = () -> biome;
        class_2378<class_1959> biomes = new class_2378<>();
        class_2378.method_10230(biomes, class_2960.method_60655("minecraft", "plains"), biome);
        registries.put(class_7924.field_41236, biomes);
    }

    public class_5321<class_1937> method_27983() { return field_25179; }
    public class_5455 method_30349() { return registries; }
    /**
     * Fixed at true, so this world always reports itself as the client side; the game's World
     * returns the side it was made for.
     */
    public boolean method_8608() { return true; }
    public int method_31607() { return BOTTOM; }
    public int method_32891() { return BOTTOM >> 4; }
    public int method_31597() { return BOTTOM + HEIGHT >> 4; }

    private class_2680 terrain(int y) {
        if (y == BOTTOM) return class_2246.field_9987.method_9564();
        if (y < surfaceY - 4) return class_2246.field_10340.method_9564();
        if (y < surfaceY - 1) return class_2246.field_10566.method_9564();
        return y == surfaceY - 1 ? class_2246.field_10219.method_9564() : class_2246.field_10124.method_9564();
    }

    @Override
    public class_2680 method_8320(class_2338 pos) {
        int x = pos.method_10263(), y = pos.method_10264(), z = pos.method_10260();
        if (y < BOTTOM || y >= BOTTOM + HEIGHT) return class_2246.field_10124.method_9564();
        class_2680[] s = sections.get(class_2338.method_10064(x >> 4, y >> 4, z >> 4));
        class_2680 st = s == null ? null : s[(y & 15) << 8 | (z & 15) << 4 | x & 15];
        return st != null ? st : terrain(y);
    }

    /** Stores a block state (flags are ignored); the heightmap and light follow from the stored blocks. */
    public boolean method_8652(class_2338 pos, class_2680 state, int flags) {
        int x = pos.method_10263(), y = pos.method_10264(), z = pos.method_10260();
        if (y < BOTTOM || y >= BOTTOM + HEIGHT) return false;
        sections.computeIfAbsent(class_2338.method_10064(x >> 4, y >> 4, z >> 4), k -> new class_2680[4096])
                [(y & 15) << 8 | (z & 15) << 4 | x & 15] = state;
        if (!state.method_26215()) columnTop.merge(class_1923.method_8331(x, z), y, Math::max);
        class_2338 p = new class_2338(x, y, z);
        if (state.luminance() > 0) emitters.add(p); else emitters.remove(p);
        return true;
    }

    /**
     * Builds a new chunk object on each call, where the game hands back the chunk that is already
     * loaded.
     */
    public class_2818 method_8497(int cx, int cz) { return new class_2818(this, new class_1923(cx, cz)); }

    /** First free y above the highest block of the column that matches the heightmap type. */
    public int method_8624(class_2902.class_2903 type, int x, int z) {
        class_2338.class_2339 p = new class_2338.class_2339();
        int top = Math.max(surfaceY - 1, columnTop.getOrDefault(class_1923.method_8331(x, z), BOTTOM));
        for (int y = top; y >= BOTTOM; y--) if (type.test(method_8320(p.method_10103(x, y, z)))) return y + 1;
        return BOTTOM;
    }

    /** Sky light is 15 from the heightmap down through air, one less under each leaf block, 0 under any other
     *  block; block light falls by one per block from each light block. */
    @Override public int method_8314(class_1944 type, class_2338 pos) {
        if (type == class_1944.field_9284) {
            int light = 15;
            class_2338.class_2339 p = new class_2338.class_2339();
            for (int y = method_8624(class_2902.class_2903.field_13197, pos.method_10263(), pos.method_10260()) - 1; y >= pos.method_10264() && light > 0; y--) {
                class_2680 st = method_8320(p.method_10103(pos.method_10263(), y, pos.method_10260()));
                if (st.method_26204() instanceof class_2397) light--;
                else if (!st.method_26215()) return 0;
            }
            return light;
        }
        // Block light here is the source's luminance minus the straight-axis distance, ignoring
        // any blocks in between; in the game light spreads around opaque blocks and is stopped by
        // them.
        int best = 0;
        for (class_2338 e : emitters) {
            int d = Math.abs(e.method_10263() - pos.method_10263()) + Math.abs(e.method_10264() - pos.method_10264())
                    + Math.abs(e.method_10260() - pos.method_10260());
            best = Math.max(best, method_8320(e).luminance() - d);
        }
        return best;
    }

    public int method_22339(class_2338 pos) { return Math.max(method_8314(class_1944.field_9284, pos), method_8314(class_1944.field_9282, pos)); }

    /**
     * Every position gets the same single biome, while the game's biome varies across the world.
     */
    public class_6880<class_1959> method_23753(class_2338 pos) { return biomeEntry; }
    @Override public int method_23752(class_2338 pos, class_6539 resolver) { return resolver.getColor(biome, pos.method_10263(), pos.method_10260()); }
    @Override public boolean hasBiomes() { return true; }
    @Override public class_6880<class_1959> getBiomeFabric(class_2338 pos) { return method_23753(pos); }

    public long method_8510() { return time; }
    public long method_8532() { return timeOfDay; }

    public float method_30274(float tickDelta) {
        double d = timeOfDay / 24000.0 - 0.25;
        d -= Math.floor(d);
        double e = 0.5 - Math.cos(d * Math.PI) / 2.0;
        return (float) (d * 2.0 + e) / 3.0f;
    }

    /** No vanilla rain falls here: the gradient stays 0. */
    public float method_8430(float tickDelta) { return 0; }

    /** Host side: one game tick of the clock. */
    public void tick() {
        time++;
        timeOfDay++;
    }

    /** Walks the blocks the line crosses, in order, and returns the first shape hit, or a miss at the end. */
    public class_239 method_17742(class_3959 ctx) {
        class_243 a = ctx.start, b = ctx.end;
        double[] o = {a.field_1352, a.field_1351, a.field_1350}, d = {b.field_1352 - o[0], b.field_1351 - o[1], b.field_1350 - o[2]};
        int[] c = new int[3], step = new int[3];
        double[] next = new double[3], delta = new double[3];
        for (int i = 0; i < 3; i++) {
            c[i] = class_3532.method_15357(o[i]);
            step[i] = d[i] > 0 ? 1 : d[i] < 0 ? -1 : 0;
            delta[i] = step[i] == 0 ? Double.MAX_VALUE : Math.abs(1 / d[i]);
            next[i] = step[i] == 0 ? Double.MAX_VALUE : ((step[i] > 0 ? c[i] + 1 : c[i]) - o[i]) / d[i];
        }
        while (true) {
            class_2338 p = new class_2338(c[0], c[1], c[2]);
            double best = Double.MAX_VALUE;
            for (class_238 box : ctx.shape(method_8320(p)).method_1090())
                best = Math.min(best, entry(box.method_989(c[0], c[1], c[2]), o, d));
            if (best <= 1)
                return new class_3965(new class_243(o[0] + d[0] * best, o[1] + d[1] * best, o[2] + d[2] * best), p, false);
            int i = next[0] < next[1] ? (next[0] < next[2] ? 0 : 2) : (next[1] < next[2] ? 1 : 2);
            if (next[i] > 1) return new class_3965(b, class_2338.method_49638(b), true);
            c[i] += step[i];
            next[i] += delta[i];
        }
    }

    /** Slab test: the fraction along the ray where it enters the box, or MAX_VALUE. */
    private static double entry(class_238 box, double[] o, double[] d) {
        double t0 = 0, t1 = 1;
        double[] min = {box.field_1323, box.field_1322, box.field_1321}, max = {box.field_1320, box.field_1325, box.field_1324};
        for (int i = 0; i < 3; i++) {
            if (d[i] == 0) { if (o[i] < min[i] || o[i] > max[i]) return Double.MAX_VALUE; continue; }
            double u0 = (min[i] - o[i]) / d[i], u1 = (max[i] - o[i]) / d[i];
            t0 = Math.max(t0, Math.min(u0, u1));
            t1 = Math.min(t1, Math.max(u0, u1));
        }
        return t0 <= t1 ? t0 : Double.MAX_VALUE;
    }

    /** Collision shapes, in world coordinates, of the blocks that the box overlaps. */
    public Iterable<class_265> method_20812(class_1297 entity, class_238 box) {
        // The entity argument is unused, so each block gives its plain collision shape; in the
        // game some blocks, such as scaffolding, shape their collision for the entity.
        List<class_265> out = new ArrayList<>();
        class_2338.class_2339 p = new class_2338.class_2339();
        for (int x = class_3532.method_15357(box.field_1323); x <= class_3532.method_15357(box.field_1320); x++)
            for (int y = class_3532.method_15357(box.field_1322); y <= class_3532.method_15357(box.field_1325); y++)
                for (int z = class_3532.method_15357(box.field_1321); z <= class_3532.method_15357(box.field_1324); z++) {
                    class_265 s = method_8320(p.method_10103(x, y, z)).method_26220(this, p).method_1096(x, y, z);
                    if (s.method_1090().stream().anyMatch(box::method_994)) out.add(s);
                }
        return out;
    }

    public void method_8486(double x, double y, double z, class_3414 sound, class_3419 category, float volume, float pitch, boolean useDistance) {
        // useDistance is ignored, so the sound plays at once; the game's client world delays
        // distant sounds when it is true.
        class_310.method_1551().method_1483().method_4873(new class_1109(sound.method_14833(), category, volume, pitch,
                field_9229, false, 0, class_1113.class_1114.field_5478, x, y, z, false));
    }

    public void method_8396(class_1657 source, class_2338 pos, class_3414 sound, class_3419 category, float volume, float pitch) {
        if (source == class_310.method_1551().field_1724)
            method_8486(pos.method_10263() + 0.5, pos.method_10264() + 0.5, pos.method_10260() + 0.5, sound, category, volume, pitch, false);
    }

    public void method_8406(class_2394 effect, double x, double y, double z, double vx, double vy, double vz) {
        class_310.method_1551().field_1713.method_3056(effect, x, y, z, vx, vy, vz);
    }
}
