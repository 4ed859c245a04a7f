package com.daldelin.weather.client.plume;

import com.daldelin.weather.client.blizzard.BlizzardManager;
import com.daldelin.weather.client.config.DaldelinWeatherConfig;
import com.daldelin.weather.client.rain.RainManager;
import com.daldelin.weather.client.util.BiomeCache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_1011;
import net.minecraft.class_1944;
import net.minecraft.class_2338;
import net.minecraft.class_2398;
import net.minecraft.class_310;

/**
 * Static client-side state with no locking; PlumeNetwork hands vent snapshots to setVents through
 * the client executor, so setVents, tick and the readers run on the client thread.
 */
public final class PlumeManager {

    private PlumeManager() { /* все API статическое */ }

    // ----- табличные константы -----
    private static final float[] TIER_DIST = {48f, 112f, 208f, 320f}; // границы сегментов 0,1,2,3
    /** 4й «дальний» сегмент исключён из распределения — управляется farMix. */
    public static final int TIER_FAR = 4;
    /**
     * Indexed like TIER_DIST and scaled by qLod in mixFor, then floored at MIX_FLOOR. Tier 3 at
     * quality 0.2 gives 0.24 × 0.6 = 0.144.
     */
    private static final float[] TIER_RATE = {1.0f, 0.6f, 0.38f, 0.24f}; // доля частиц: 0,1,2,3
    private static final float MIX_FLOOR = 0.14f;  // нижний предел доли частиц сегмента
    /**
     * The blend band is centred on the last TIER_DIST bound. At quality 1, farMix goes from 0 at
     * 280 to 1 at 360 horizontal blocks.
     */
    private static final float FAR_BLEND = 40f;    // полуширина перехода к дальнему сегменту
    /**
     * dMax = min(render distance × 16 + 100, 512) × quality. For example, 12 chunks gives 292, and
     * 32 chunks gives 612, capped to 512; at quality 0.2 that becomes 102.4.
     */
    private static final float HARD_MAX_DIST = 512f; // потолок дальности отсечки

    // ----- плавное появление / исчезновение -----
    private static final float FADE_IN_STEP = 0.0625f;  // ~16 тиков до полной
    /**
     * Fade-in takes 1 / 0.0625 = 16 ticks and fade-out from 1 takes 80 ticks. A vent that leaves
     * mid-fade-in takes proportionally less time to vanish.
     */
    private static final float FADE_OUT_STEP = 0.0125f; // медленно, ~80 тиков

    // ----- свет -----
    private static final int LIGHT_REFRESH_TICKS = 20;

    // ----- устойчивость к отвалившемуся S2C -----
    /** Если пакет не приходил столько мс — считаем трубы пропавшими (дым исчезнет, не «замаячит» бесконечно). */
    private static final long STALE_MILLIS = 8000L;

    // ----- legacy-путь (если дым в конфиге выключен) -----
    private static final double LEGACY_RADIUS = 48.0;
    /**
     * A vent within LEGACY_RADIUS puffs once every 10 ticks.
     */
    private static final int LEGACY_PERIOD = 10;

    // -------------------- состояние --------------------

    /** Трубы. {@code present=true}, пока сервер шлёт их в снапшоте; иначе — затухают и удаляются. */
    public static final class Vent {
        public final int x, y, z;
        public final int logs;
        public final boolean bread;
        public final float seed;     // фаза дрейфа
        public final float ember;    // «уголёк коптит»: 0.06 (0.10 с хлебом) + 0.05*logs

        // --- динамика ---
        public boolean present = true;  // обновляется setVents() из снапшота; false → гасим
        public float fade = 0f;         // 0..1 интенсивность
        public int tier = 0;            // СЕГМЕНТ 0..TIER_FAR, -1 — дальше отсечки
        public float distSq = 0f;       // квадрат расстояния до игрока
        public float spawnAcc = 0f;     // накопитель спавна
        public float mix = 1f;          // доля генерируемых частиц сегмента
        public float farMix = 0f;       // 0..1 доля «дальнего» сегмента (FAR_BLEND)

        public float lr = 1f, lg = 1f, lb = 1f; // освещённость над трубой (RGB из лайтмапы)
        public int legacyTimer = 0;     // таймер legacy-пуфов

        Vent(int x, int y, int z, int logs, boolean bread) {
            this.x = x;
            this.y = y;
            this.z = z;
            // Logs are clamped to 1..4, so the base* values stay in fixed ranges; baseRate, for
            // example, runs from 3.5 to 8.0.
            this.logs = Math.max(1, Math.min(4, logs));
            this.bread = bread;
            // Int multiplications wrap. The result depends only on the coordinates, so a recreated
            // Vent at the same block keeps the same seed.
            int h = (x * 73856093) ^ (y * 19349663) ^ (z * 83492791);
            // Masking the sign bit gives 0..2^31−1, dividing by 2^31 gives [0, 1), and the result
            // is a phase in [0, 2π).
            this.seed = ((h & 0x7fffffff) / 2147483648f) * (float) (Math.PI * 2.0);
            this.ember = (bread ? 0.10f : 0.06f) + 0.05f * this.logs;
        }

        /**
         * With logs=1: rate 3.5, life 10, rise 1.34, r0 0.35, alpha 0.22. With logs=4: rate 8,
         * life 13, rise 2.06, r0 0.5, alpha 0.34.
         */
        public float baseRate()  { return 2.0f + 1.5f * logs; }
        public float baseLife()  { return 9.0f + logs; }
        public float baseRise()  { return 1.1f + 0.24f * logs; }
        public float baseR0()    { return 0.30f + 0.05f * logs; }
        public float baseAlpha() { return 0.18f + 0.04f * logs; }

        /** Центр столба дыма: чуть выше верха блока. */
        public float x0() { return x + 0.5f; }
        public float y0() { return y + 1.05f; }
        public float z0() { return z + 0.5f; }
    }

    /**
     * VENTS holds every known vent, keyed by packKey. ORDERED is rebuilt each tick and holds only
     * vents that passed culling while smoke is on.
     */
    private static final Map<Long, Vent> VENTS = new HashMap<>();
    private static final List<Vent> ORDERED = new ArrayList<>();

    private static float rain = 0f;
    private static float cold = 0f;
    private static float dMax = 356f;
    private static int lightTimer = 0;

    private static int coldTimer = 0;
    /** Кэш БИОМНОГО холода, обновляется раз в 20 тиков. */
    private static float biomeCold = 0f;

    /** Момент последнего пакета (мс). Для определения устаревшего снапшота. */
    private static long lastPacketAt = 0L;

    // -------------------- приём с сервера --------------------

    /** Целых на запись {x,y,z,flags}. */
    public static final int VENT_STRIDE = 4;

    /**
     * Принимает снапшот труб от S2C. {@code data} — плоский {@code {x,y,z,flags}} ×{@code count},
     * где {@code flags}: биты 0..2 — число поленьев 1..4; бит 3 — на трубе хлеб.
     * <ul>
     *   <li>Новая труба → стартует с {@code fade=0} и естественно «вырастает» в tick.</li>
     *   <li>Существующая с тем же logs/bread → обновляет только {@code present=true}.</li>
     *   <li>logs/bread изменились → пересоздаём (сброс накопителей, {@code fade} и свет переносим).</li>
     *   <li>Отсутствующие с прошлого раза → {@code present=false} (затухание в tick).</li>
     * </ul>
     */
    public static void setVents(int[] data, int count) {
        // This is stamped even for count 0, so an empty snapshot counts as fresh and all vents
        // simply fade out.
        lastPacketAt = System.currentTimeMillis();

        // помечаем всё «давно не видели», ниже кто пришёл — обратно present=true
        for (Vent v : VENTS.values()) {
            // Every vent is marked absent first; the loop below flips back only those listed in
            // this snapshot.
            v.present = false;
        }
        for (int i = 0; i < count; i++) {
            int o = i * VENT_STRIDE;
            int x = data[o], y = data[o + 1], z = data[o + 2];
            int flags = data[o + 3];
            // Bits 0..2 can be 0..7, and the value is clamped to 1..4 as in the Vent constructor.
            // Flags 0 and 1 therefore compare equal to an existing logs=1 vent.
            int logs = Math.max(1, Math.min(4, flags & 0x07));
            boolean bread = (flags & 0x08) != 0;
            long key = packKey(x, y, z);
            Vent existing = VENTS.get(key);
            // The same object is kept so spawnAcc, tier, mix and legacyTimer carry over between
            // snapshots.
            if (existing != null && existing.logs == logs && existing.bread == bread) {
                existing.present = true;
                continue;
            }
            // The replacement starts with present=true and zeroed accumulators. Fade and light are
            // copied so the column does not pop or flash.
            Vent fresh = new Vent(x, y, z, logs, bread);
            if (existing != null) {
                fresh.fade = existing.fade;
                fresh.lr = existing.lr;
                fresh.lg = existing.lg;
                fresh.lb = existing.lb;
            }
            VENTS.put(key, fresh);
        }
    }

    /** Ключ из координат. X/Z — 26 бит, Y — 12 бит. */
    public static long packKey(int x, int y, int z) {
        // Layout: x in bits 38..63, z in bits 12..37, y in bits 0..11. Twenty-six bits hold
        // ±33,554,432, which covers the ±30,000,000 that PlumeNetwork admits.
        return (((long) (x & 0x3FFFFFF)) << 38)
                | (((long) (z & 0x3FFFFFF)) << 12)
                | ((long) (y & 0xFFF));
    }

    // -------------------- тик --------------------

    public static void tick() {
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null || mc.field_1724 == null) {
            // Without a world or player nothing is drawn, but VENTS is kept for when they return.
            ORDERED.clear();
            return;
        }

        // ORDERED is cleared before the empty check so renderers never see last tick's vents.
        ORDERED.clear();
        if (VENTS.isEmpty()) {
            return;
        }

        // Снапшоты давно не приходят → помечаем все трубы не-present,
        // они затухнут и удалятся через fade-out.
        if (lastPacketAt != 0L && System.currentTimeMillis() - lastPacketAt > STALE_MILLIS) {
            // A lastPacketAt of 0 means no packet since reset, and then this check is skipped.
            // While stale, vents are re-marked absent every tick, so only a new packet revives
            // them.
            for (Vent v : VENTS.values()) v.present = false;
        }

        boolean on = DaldelinWeatherConfig.chimneySmoke;
        // Quality is clamped to 0.2..1, so qLod is 0.6..1.0 and tier bounds shrink to at most 60
        // %.
        float quality = Math.max(0.2f, Math.min(1.0f, DaldelinWeatherConfig.chimneySmokeQuality));
        float qLod = 0.5f + 0.5f * quality;

        // дальность отсечки: рендер-дистанция, но не дальше потолка, с поправкой на качество
        float viewMax = mc.field_1690.method_42503().method_41753() * 16.0f + 100.0f;
        dMax = Math.min(viewMax, HARD_MAX_DIST) * quality;

        rain = RainManager.isEnabled() ? clamp01(RainManager.getIntensity()) : 0f;

        // холод = max(биомный, метель). Биомный кэшируется на 20 тиков.
        if (--coldTimer <= 0) {
            coldTimer = 20;
            try {
                float temp = BiomeCache.get(mc.field_1687, mc.field_1724.method_24515()).comp_349()
                        .method_8712();
                // A temperature of 0.4 or more gives 0, 0.2 gives 0.5, and 0 or below gives 1.
                biomeCold = clamp01(1.0f - temp / 0.4f);
            } catch (Throwable ignored) {
                // After a failure, biome cold stays 0 until the next 20-tick refresh.
                biomeCold = 0f;
            }
        }
        float blizzard = BlizzardManager.isEnabled()
                ? clamp01(BlizzardManager.getIntensity()) : 0f;
        cold = Math.max(blizzard, biomeCold);

        // свет — реже (раз в 20 тиков): дорог и меняется медленно
        boolean refreshLight = --lightTimer <= 0;
        if (refreshLight) {
            lightTimer = LIGHT_REFRESH_TICKS;
        }

        double camX = mc.field_1724.method_23317();
        double camY = mc.field_1724.method_23320();
        double camZ = mc.field_1724.method_23321();

        var it = VENTS.values().iterator();
        while (it.hasNext()) {
            Vent v = it.next();

            // плавное появление/исчезновение — даже когда дым выключен
            if (v.present) {
                v.fade = Math.min(1.0f, v.fade + FADE_IN_STEP);
            } else {
                v.fade -= FADE_OUT_STEP;
                if (v.fade <= 0f) {
                    // Removal goes through the iterator to avoid ConcurrentModificationException.
                    // Apart from reset, this is the only place vents leave the map.
                    it.remove();
                    continue;
                }
            }

            double dx = v.x0() - camX, dy = v.y0() - camY, dz = v.z0() - camZ;
            v.distSq = (float) (dx * dx + dy * dy + dz * dz);

            if (!on) {
                // On the legacy path the vent never enters ORDERED, and tier, mix and light are
                // not updated.
                legacyPuff(mc, v);
                continue;
            }

            // cull + тир — по ГОРИЗОНТАЛИ
            float horiz = (float) Math.sqrt(dx * dx + dz * dz);
            if (horiz > dMax) {
                v.tier = -1;
                v.farMix = 0f;
                // A culled vent keeps its last mix and light.
                continue; // тяжёлый путь не дёргаем
            }
            // Переходный дальний буфер: сегмент считается от скорректированных границ,
            // а при farMix==1 ⇒ tier=TIER_FAR.
            int tier = TIER_FAR;
            // At quality 1, horiz 150 gives tier 2. Past 320 the loop finds no bound and tier
            // stays TIER_FAR.
            for (int i = 0; i < TIER_DIST.length; i++) {
                if (horiz < TIER_DIST[i] * qLod) {
                    tier = i;
                    break;
                }
            }
            float far0 = TIER_DIST[TIER_DIST.length - 1] * qLod - FAR_BLEND;
            float far1 = TIER_DIST[TIER_DIST.length - 1] * qLod + FAR_BLEND;
            // At quality 1, horiz 300 gives (300 − 280) / 80 = 0.25.
            v.farMix = clamp01((horiz - far0) / Math.max(far1 - far0, 1f));
            // TIER_FAR is used only once the blend is essentially complete. Between 320 and about
            // 360 blocks the vent stays at tier 3.
            v.tier = v.farMix >= 0.999f ? TIER_FAR : Math.min(tier, TIER_DIST.length - 1);
            // mixFor clamps TIER_FAR to the last TIER_RATE index, so tier 4 gets the same mix as
            // tier 3.
            v.mix = mixFor(v.tier, qLod);

            if (refreshLight) {
                // Only vents that pass culling are resampled. A vent entering range keeps light up
                // to 20 ticks old, or the initial white.
                sampleVentLight(mc, v);
            }

            ORDERED.add(v);
        }
    }

    private static float mixFor(int tier, float qLod) {
        int t = Math.max(0, Math.min(TIER_RATE.length - 1, tier));
        float m = TIER_RATE[t] * qLod;
        return Math.max(MIX_FLOOR, Math.min(1.0f, m));
    }

    /** Редкие ванильные пуфы дыма, когда дым в конфиге выключен. */
    private static void legacyPuff(class_310 mc, Vent v) {
        // This compares 3D squared distance against 48².
        if (v.distSq > LEGACY_RADIUS * LEGACY_RADIUS) {
            return;
        }
        // legacyTimer starts at 0, so the first in-range tick puffs at once. It counts down only
        // while the vent is in range.
        if (--v.legacyTimer > 0) {
            return;
        }
        v.legacyTimer = LEGACY_PERIOD;
        try {
            // There is ±0.1 block of horizontal jitter and an upward speed of 0.07.
            mc.field_1687.method_8406(
                    class_2398.field_17430,
                    v.x0() + (mc.field_1687.field_9229.method_43058() - 0.5d) * 0.2d,
                    v.y0(),
                    v.z0() + (mc.field_1687.field_9229.method_43058() - 0.5d) * 0.2d,
                    0.0d, 0.07d, 0.0d);
        } catch (Throwable ignored) { /* legacy-пуф — best effort */ }
    }

    private static void sampleVentLight(class_310 mc, Vent v) {
        // Samples the cell above the vent; a null result keeps the previous colour.
        float[] c = lightAt(mc, v.x, v.y + 1, v.z);
        if (c == null) {
            return;
        }
        v.lr = c[0];
        v.lg = c[1];
        v.lb = c[2];
    }

    /**
     * RGB освещённость ячейки из лайтмапы по уровням block и sky.
     *
     * @return null, если чтение света из загруженного чанка сорвалось (кадр пропускаем).
     *         Если нет картинки лайтмапы — нейтральный белый.
     */
    public static float[] lightAt(class_310 mc, int x, int y, int z) {
        // Свет читаем ТОЛЬКО из загруженного чанка; иначе берём block=0, sky=15,
        // чтобы трубу не гасить.
        int bl = 0, sl = 15;
        boolean loaded;
        try {
            // An arithmetic shift gives the chunk coordinate for negatives too: −1 >> 4 = −1.
            loaded = mc.field_1687.method_2935().method_12123(x >> 4, z >> 4);
        } catch (Throwable t) {
            loaded = false;
        }
        if (loaded) {
            class_2338 pos = new class_2338(x, y, z);
            try {
                bl = mc.field_1687.method_8314(class_1944.field_9282, pos);
                sl = mc.field_1687.method_8314(class_1944.field_9284, pos);
            } catch (Throwable t) {
                return null; // чанк исчез между чеком и чтением — кадр, не цвет
            }
        }
        class_1011 img = lightmapImage(mc);
        if (img == null) return new float[]{1f, 1f, 1f}; // лайтмапы нет → нейтральный (не чёрный)
        // ABGR: R в битах 0-7, G 8-15, B 16-23
        int c = img.method_4315(bl, sl);
        // Each channel byte is divided by 255, giving 0..1.
        float r = ((c >> 0) & 0xFF) / 255f;
        float g = ((c >> 8) & 0xFF) / 255f;
        float b = ((c >> 16) & 0xFF) / 255f;
        return new float[]{r, g, b};
    }

    /** Картинка лайтмапы текущего кадра; null, если недоступна. */
    static class_1011 lightmapImage(class_310 mc) {
        try {
            // Any failure here falls back to neutral white in lightAt.
            return mc.field_1773.method_22974().field_4133;
        } catch (Throwable t) {
            return null;
        }
    }

    /** Загружен ли чанк с блоком (x, z); при ошибке — false. */
    static boolean chunkLoadedAt(class_310 mc, int x, int z) {
        try {
            return mc.field_1687.method_2935().method_12123(x >> 4, z >> 4);
        } catch (Throwable ignored) {
            return false;
        }
    }

    // -------------------- доступ извне --------------------

    public static List<Vent> visibleVents() {
        // This is the live list, not a copy. It is cleared and refilled every tick, so it must not
        // be held across ticks or modified.
        return ORDERED;
    }

    /** Все трубы, в т.ч. затухающие и отсечённые по дальности. */
    public static Collection<Vent> allVents() {
        // A read-only view of the live map, including fading and culled vents.
        return Collections.unmodifiableCollection(VENTS.values());
    }

    public static boolean hasVents() {
        return !VENTS.isEmpty();
    }

    public static float getRain() {
        return rain;
    }

    public static float getCold() {
        return cold;
    }

    public static float getMaxDistance() {
        return dMax;
    }

    /**
     * Zeroing lastPacketAt disables the stale check until the next packet. dMax keeps its last
     * value.
     */
    public static void reset() {
        VENTS.clear();
        ORDERED.clear();
        rain = 0f;
        cold = 0f;
        lightTimer = 0;
        coldTimer = 0;
        biomeCold = 0f;
        lastPacketAt = 0L;
    }

    private static float clamp01(float v) {
        // NaN would pass both comparisons below unchanged, so it maps to 0 explicitly.
        if (Float.isNaN(v)) {
            return 0f;
        }
        return v < 0f ? 0f : (v > 1f ? 1f : v);
    }
}
