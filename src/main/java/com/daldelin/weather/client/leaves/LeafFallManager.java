package com.daldelin.weather.client.leaves;

import com.daldelin.weather.client.DaldelinWeatherClient;
import com.daldelin.weather.client.config.DaldelinWeatherConfig;
import com.daldelin.weather.client.render.WeatherRenderPipeline;
import com.daldelin.weather.client.season.SeasonState;

import java.util.ArrayList;
import java.util.SplittableRandom;

import net.minecraft.class_1058;
import net.minecraft.class_2338;
import net.minecraft.class_2397;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_2818;
import net.minecraft.class_2902;
import net.minecraft.class_310;
import net.minecraft.class_4066;
import net.minecraft.class_4184;
import net.minecraft.class_638;

/** Клиентский листопад: спавнит {@link FallingLeafParticle} из-под листвы вокруг камеры —
 *  днём летом и осенью, а также по серверной интенсивности LEAF_FALL. */
public final class LeafFallManager {

    /** Радиус спавна вокруг камеры, блок (круг внутри квадрата {@code 2·RADIUS+1}). */
    public static final int RADIUS = 24;

    /** Вероятность пробы на столбец за тик по сезону. */
    public static final double RATE_SUMMER = 0.0002;
    /**
     * The autumn rate is 6.25× the summer rate.
     */
    public static final double RATE_FALL   = 0.00125;

    /** Множитель {@link #RATE_FALL} при полной серверной интенсивности. */
    public static final double LEAF_FALL_BOOST = 2.0;

    /** Ночью сезонного листопада нет (13670 &lt; t &lt; 22812). */
    public static final long NIGHT_START = 13_670L;
    /**
     * Bounds are day ticks in 0..23999 and both are exclusive.
     */
    public static final long NIGHT_END   = 22_812L;

    /** Кап одновременных листьев. */
    public static final int MAX_LEAVES = 256;

    /** Режим частиц {@code DECREASED}: меньший кап и частота ×2/3. */
    public static final int  MAX_LEAVES_DECREASED = 160;
    public static final double DECREASED_MUL = 0.6666666666666666;

    /** Сколько слоёв листвы вниз проходит проба. */
    private static final int MAX_CANOPY_DEPTH = 8;

    /** Насколько листва может быть выше камеры, блок. */
    private static final int MAX_ABOVE = 40;
    /** Насколько низ листвы может быть ниже камеры, блок. */
    private static final int MAX_BELOW = 24;

    private static float serverIntensity;
    /**
     * Carrying the fraction lets rates below one probe per tick still spawn: summer's 0.48 probes
     * gives about one every other tick.
     */
    private static double probeCarry;          // дробный остаток проб между тиками
    private static int clock;                  // счётчик тиков, по нему отсеиваются зависшие листья

    private LeafFallManager() { }

    /** Серверная интенсивность листопада 0,0..1,0. */
    public static void setServerIntensity(float intensity) {
        // NaN and infinities become 0; other values are clamped to 0..1.
        serverIntensity = Float.isFinite(intensity) ? Math.max(0.0f, Math.min(1.0f, intensity)) : 0.0f;
    }

    public static boolean isServerActive() {
        return serverIntensity > 0.0f;
    }

    static int clock() { return clock; }

    /** Число живых листьев. */
    public static int liveCount() { return LIVE.size(); }

    /** Полный сброс состояния. */
    public static void reset() {
        serverIntensity = 0.0f;
        probeCarry = 0.0;
        // Unlike clear(), tracked leaves are dropped without method_3085, and clock keeps its
        // value.
        LIVE.clear();
        lastWorld = null;
        logSeason = null;
        logIntensity = -1.0f;
    }

    /** Мгновенно убирает все живые листья. */
    public static void clear() {
        int n = LIVE.size();
        for (int i = 0; i < n; i++) LIVE.get(i).method_3085();
        LIVE.clear();
        probeCarry = 0.0;
    }

    public static void tick() {
        class_310 mc = class_310.method_1551();
        if (mc == null) return;
        class_638 world = mc.field_1687;
        // clock advances only on ticks that pass these checks, so a skipped tick never counts
        // toward the stale-leaf test.
        if (world == null || mc.field_1724 == null || mc.field_1713 == null || mc.method_1493()) return;

        clock++;
        // On a world change tracking is dropped; the old leaves are not passed to method_3085.
        if (world != lastWorld) { LIVE.clear(); lastWorld = world; }

        /* убираем мёртвые листья и те, что больше 3 тиков не тикались */
        for (int i = LIVE.size() - 1; i >= 0; i--) {
            FallingLeafParticle p = LIVE.get(i);
            if (!p.method_3086() || clock - p.lastTick > 3) {
                int last = LIVE.size() - 1;
                // Swap-remove does not keep order; iterating backwards means the swapped-in entry
                // was already checked.
                LIVE.set(i, LIVE.get(last));
                LIVE.remove(last);
            }
        }

        if (!DaldelinWeatherConfig.leafFall || WeatherRenderPipeline.builderMode) {
            if (!LIVE.isEmpty()) clear();
            probeCarry = 0.0;
            return;
        }

        SeasonState.Season season = SeasonState.season();
        if (season == SeasonState.Season.NONE) { probeCarry = 0.0; return; }

        class_4066 mode = mc.field_1690.method_42475().method_41753();
        if (mode == class_4066.field_18199) { probeCarry = 0.0; return; }

        // floorMod keeps the day time in 0..23999 even for negative world time.
        long dayTime = Math.floorMod(world.method_8532(), 24000L);
        boolean night = dayTime > NIGHT_START && dayTime < NIGHT_END;
        double rate = night ? 0.0
                : (season == SeasonState.Season.SUMMER ? RATE_SUMMER
                : season == SeasonState.Season.FALL  ? RATE_FALL  : 0.0);
        // Server intensity adds on top of the season rate, even at night; at 1.0 it adds 0.0025
        // per column.
        rate += RATE_FALL * LEAF_FALL_BOOST * serverIntensity;
        if (mode == class_4066.field_18198) rate *= DECREASED_MUL;
        logState(season, night, rate);
        if (rate <= 0.0) { probeCarry = 0.0; return; }

        int cap = (mode == class_4066.field_18198) ? MAX_LEAVES_DECREASED : MAX_LEAVES;
        if (LIVE.size() >= cap) return;

        boolean large = season == SeasonState.Season.SUMMER;
        // Must equal 2·RADIUS + 1, as in logState. On an autumn day 0.00125 × 49² ≈ 3.0 probes per
        // tick.
        int prevSamples = 49;
        /* вероятность на столбец × число столбцов квадрата */
        probeCarry += rate * prevSamples * prevSamples;
        int probes = (int) probeCarry;
        probeCarry -= probes;
        if (probes <= 0) return;
        // Probes over 64 are discarded, not carried.
        if (probes > 64) probes = 64;

        class_4184 cam = mc.field_1773.method_19418();
        class_243 c = (cam != null && cam.method_19332()) ? cam.method_19326() : mc.field_1724.method_33571();
        int cx = (int) Math.floor(c.field_1352);
        int cz = (int) Math.floor(c.field_1350);
        for (int i = 0; i < probes && LIVE.size() < cap; i++) {
            int dx = RAND.nextInt(prevSamples) - RADIUS;
            int dz = RAND.nextInt(prevSamples) - RADIUS;
            // Rejected corner probes still use up this tick's count, so the effective rate is
            // lower by the corners' share.
            if (dx * dx + dz * dz > RADIUS * RADIUS) continue;   // круг вместо квадрата
            probe(mc, world, cx + dx, cz + dz, c.field_1351, large);
        }
    }

    /** Ищет листву у верха столбца, спускается по ней до {@link #MAX_CANOPY_DEPTH} слоёв и спавнит лист
     *  под нижним листовым блоком, если под ним воздух. */
    private static void probe(class_310 mc, class_638 world, int x, int z, double camY, boolean large) {
        class_2818 chunk = world.method_2935().method_21730(x >> 4, z >> 4);
        if (chunk == null) return;

        // Both the heightmap value and the block under it are tried as the top leaf block.
        int y = chunk.method_12005(class_2902.class_2903.field_13197, x, z);
        if (y <= world.method_31607()) return;
        if (y - camY > MAX_ABOVE) return;
        // Allows MAX_CANOPY_DEPTH extra here; the tighter MAX_BELOW is checked against the bottom
        // leaf before spawning.
        if (camY - y > MAX_BELOW + MAX_CANOPY_DEPTH) return;

        POS.method_10103(x, y, z);
        class_2680 leaf = chunk.method_8320(POS);
        if (!(leaf.method_26204() instanceof class_2397)) {
            POS.method_33098(--y);
            leaf = chunk.method_8320(POS);
            if (!(leaf.method_26204() instanceof class_2397)) return;
        }
        // If all eight layers below are leaves, nothing spawns.
        for (int i = 0; i < MAX_CANOPY_DEPTH; i++) {
            POS.method_33098(y - 1);
            class_2680 below = chunk.method_8320(POS);
            if (!(below.method_26204() instanceof class_2397)) {
                if (!below.method_26215()) return;   // под листвой не воздух
                if (camY - y > MAX_BELOW) return;
                POS.method_33098(y);
                spawn(mc, world, leaf, POS, large);
                return;
            }
            y--;
            leaf = below;
        }
    }

    private static void spawn(class_310 mc, class_638 world, class_2680 leaf, class_2338 pos, boolean large) {
        class_1058 sprite = mc.method_1541().method_3351().method_3339(leaf);
        if (sprite == null) return;
        int tint = mc.method_1505().method_1697(leaf, world, pos, 0);

        // The spawn point stays 0.15 away from the block edges, at 0.15..0.85 within the block.
        double x = pos.method_10263() + 0.15d + RAND.nextDouble() * 0.70d;
        double z = pos.method_10260() + 0.15d + RAND.nextDouble() * 0.70d;
        double y = pos.method_10264() - 0.06d;   // чуть ниже листового блока

        FallingLeafParticle p = new FallingLeafParticle(world, x, y, z, sprite, tint, large, RAND);
        mc.field_1713.method_3058(p);
        LIVE.add(p);
    }

    /* ── Состояние ───────────────────────────────────────────────────────────────── */

    private static final ArrayList<FallingLeafParticle> LIVE = new ArrayList<>(MAX_LEAVES);
    private static class_638 lastWorld;

    /* Диагностика: одна строка в лог при смене сезона, дня/ночи или серверной интенсивности. */
    private static SeasonState.Season logSeason;
    private static boolean logNight;
    private static float logIntensity = -1.0f;

    private static void logState(SeasonState.Season season, boolean night, double rate) {
        // Exact float comparison; the initial -1 forces the first log line.
        if (season == logSeason && night == logNight && serverIntensity == logIntensity) return;
        logSeason = season;
        logNight = night;
        logIntensity = serverIntensity;
        int prevSamples = 2 * RADIUS + 1;
        DaldelinWeatherClient.LOGGER.info("[DaldelinWeather] листопад: сезон {}, {}, LEAF_FALL {} — проб за тик {}",
                season, night ? "ночь" : "день",
                String.format("%.2f", serverIntensity),
                String.format("%.3f", rate * prevSamples * prevSamples));
    }

    /**
     * SplittableRandom is not thread-safe; it and POS are used only from tick().
     */
    private static final SplittableRandom RAND = new SplittableRandom();
    private static final class_2338.class_2339 POS = new class_2338.class_2339();
}
