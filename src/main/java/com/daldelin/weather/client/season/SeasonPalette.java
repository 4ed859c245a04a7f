package com.daldelin.weather.client.season;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.daldelin.weather.client.DaldelinWeatherClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Палитра сезонов: настраиваемые цвета биомов по сезону и фазе.
 *
 * <p>Три слоя, из которых по сезону и фазе строится итоговый набор цветов;
 * значение {@link #NONE} означает «оставить цвет по умолчанию»:
 * <ol>
 *   <li><b>Сезонный override</b> ({@code biomes}): цвета неба/воды/травы/тумана
 *       по сезону, опционально — перекрытия по фазам;</li>
 *   <li><b>Подмеш</b> ({@code adjustments}): правила вида
 *       {@code out = C·w + base·(1−w)} по сезону и фазам;</li>
 *   <li><b>Разброс оттенка крон</b> ({@code foliageVariety}): детерминированный
 *       выбор одного из вариантов окраски листвы по позиции в мире — по сетке
 *       {@code cell} блоков либо по чанкам ({@code patterns}).</li>
 * </ol>
 * Фаза задана целым 0..4 (см. {@link #PHASE_NAMES}).
 */
public final class SeasonPalette {

    /** Каналы цвета внутри {@link Fields#color}: небо, вода, туман воды, трава, туман. */
    public static final int SKY = 0, WATER = 1, WATER_FOG = 2, GRASS = 3, FOG = 4;
    /** Число цветовых каналов (без листвы). */
    static final int CHANNELS = 5;
    /** Цель подмеша и бит {@link Fields#setMask} для листвы. */
    static final int FOLIAGE = 5;

    /** Номер бита {@link Fields#setMask}: задан {@code snow}. */
    static final int SNOW_BIT = 6;
    /** Номер бита {@link Fields#setMask}: задан {@code grassMap}. */
    static final int GRASS_MAP_BIT = 7;
    /** Номер бита {@link Fields#setMask}: задан {@code foliageMap}. */
    static final int FOLIAGE_MAP_BIT = 8;
    /** Номер бита {@link Fields#setMask}: задан {@code grassModifier}. */
    static final int GRASS_MOD_BIT = 9;

    /** Значение канала «не задано» (логика по умолчанию). */
    public static final int NONE = -1;

    /**
     * Order must match SKY..FOG, because fields() uses the same index for the JSON key, the color
     * slot and the setMask bit.
     */
    private static final String[] CHANNEL_KEYS =
            {"sky", "water", "waterFog", "grass", "fog"};
    /**
     * The array index is the phase number; phaseIndex matches these names ignoring case.
     */
    private static final String[] PHASE_NAMES =
            {"START", "EARLY", "MIDDLE", "LATE", "END"};

    /** Версия схемы из поля {@code v} (по умолчанию 1). */
    final int version;
    /** id биома → сезон (индекс 0..3) → записи сезона; {@code null} — сезон не задан. */
    final Map<String, SeasonEntry[]> biomes;
    /** Правила подмеша в порядке записи в JSON. */
    final List<Adjustment> adjustments;
    /** Параметры разброса оттенка листвы. */
    final Variety variety;
    /** Ошибки парсинга (некорректные записи пропущены, файл всё же загружен). */
    final int errors;
    /** Всего фазовых записей. */
    final int phaseOverrides;

    /** Набор значений слоя; незаданные поля — {@link #NONE}/{@code null}. */
    static final class Fields {
        /** Цвет RGB либо {@link #NONE}; каналы — {@link #SKY}..{@link #FOG}. */
        final int[] color = {NONE, NONE, NONE, NONE, NONE};
        /** Допустимые цвета листвы либо {@code null}. */
        int[] foliage;
        /** Крона в снегу. */
        boolean snow;
        /** Климатические параметры карты травы (два числа) либо {@code null}. */
        float[] grassMap;
        /** Климатические параметры карты листвы (два числа) либо {@code null}. */
        float[] foliageMap;
        /** Модификатор травы (в нижнем регистре) либо {@code null}. */
        String grassModifier;
        /** Биты «что задано в JSON явно»: каналы 0..4, листва и {@code *_BIT}. */
        int setMask;

        /**
         * color and foliage are copied because resolve mixes adjustments into them in place. The
         * grassMap and foliageMap arrays stay shared, and nothing in this class writes into them
         * after parsing.
         */
        Fields copy() {
            Fields f = new Fields();
            System.arraycopy(color, 0, f.color, 0, CHANNELS);
            f.foliage = foliage == null ? null : foliage.clone();
            f.snow = snow;
            f.grassMap = grassMap;
            f.foliageMap = foliageMap;
            f.grassModifier = grassModifier;
            f.setMask = setMask;
            return f;
        }

        /** Поверх: значения, помеченные в {@code p.setMask}, перекрывают текущие;
         *  заданная трава перекрывает и карту, и модификатор травы, заданная
         *  листва — и карту листвы. */
        void overlay(Fields p) {
            // Channel bits 0..4 equal the channel indices. A channel marked set but holding NONE
            // still overrides, which puts that channel back to default logic.
            for (int c = 0; c < CHANNELS; c++) {
                if ((p.setMask & (1 << c)) != 0) {
                    color[c] = p.color[c];
                }
            }
            // An explicit grass color also replaces the map and modifier, even with null, so a
            // phase grass color is never combined with the season's grassMap.
            if ((p.setMask & (1 << GRASS)) != 0) {
                grassMap = p.grassMap;
                grassModifier = p.grassModifier;
            } else {
                if ((p.setMask & (1 << GRASS_MAP_BIT)) != 0) grassMap = p.grassMap;
                if ((p.setMask & (1 << GRASS_MOD_BIT)) != 0) grassModifier = p.grassModifier;
            }
            // The clone keeps resolve's in-place foliage mixing away from the parsed phase record.
            if ((p.setMask & (1 << FOLIAGE)) != 0) {
                foliage = p.foliage == null ? null : p.foliage.clone();
                foliageMap = p.foliageMap;
            } else if ((p.setMask & (1 << FOLIAGE_MAP_BIT)) != 0) {
                foliageMap = p.foliageMap;
            }
            if ((p.setMask & (1 << SNOW_BIT)) != 0) {
                snow = p.snow;
            }
        }
    }

    static final class SeasonEntry {
        final Fields base;
        /** null-записи = фаза наследует базу сезона. */
        final Fields[] phases = new Fields[5];

        SeasonEntry(Fields base) {
            this.base = base;
        }
    }

    static final class Adjustment {
        final int season;
        /** Бит на фазу (бит i включает фазу i). */
        final int phaseMask;
        final int target;
        final int color;
        final double weight;
        /** true — правило не применяется, если у фазы есть своя запись. */
        final boolean baked;

        Adjustment(int season, int phaseMask, int target, int color, double weight, boolean baked) {
            this.season = season;
            this.phaseMask = phaseMask;
            this.target = target;
            this.color = color;
            this.weight = weight;
            this.baked = baked;
        }
    }

    public static final class Variety {
        /** Хэш по сетке {@code cell}. */
        static final int CELL = 0;
        /** Вариант по чанку 16×16 (первый {@code nextInt(bound)} от сида чанка),
         *  затем — паттерн этой позиции. */
        static final int RS_CHUNK = 1;
        /** Всегда нулевой вариант. */
        static final int FIRST = 2;

        final int mode;
        final String name;
        final int cell;
        final long salt;
        final int bound;
        /** Доля ячеек 4×4, где вариант чанка заменяется вариантом из хэша ячейки.
         *  0 = выключено. */
        final double speckle;
        /** {@code speckle·2^24}, предвычислен. */
        private final int speckleThreshold;
        /** Паттерны вариантов (цифры 0..9) либо {@code null}. */
        final byte[][] patterns;
        /** Период индекса в паттерне. */
        final int wrap;
        /** Высота Y, по которой берётся срез паттерна. */
        final int sliceY;
        /** Смещение среза в паттерне; {@code -1} — пока не привязано
         *  {@link #forWorld к высоте мира} (→ варианты по чанку). */
        private final int sliceBase;

        Variety(int mode, String name, int cell, long salt, int bound, double speckle,
                byte[][] patterns, int wrap, int sliceY, int sliceBase) {
            this.mode = mode;
            this.name = name;
            // cell, bound and wrap are kept at 1 or more, so floorDiv, nextInt and % never divide
            // by zero.
            this.cell = Math.max(1, cell);
            this.salt = salt;
            this.bound = Math.max(1, bound);
            this.speckle = Math.max(0, Math.min(1, speckle));
            // The threshold is compared with the low 24 bits of a hash. Speckle 0.024 gives
            // round(0.024·16777216) = 402653.
            this.speckleThreshold = (int) Math.round(this.speckle * (1 << 24));
            this.patterns = patterns;
            this.wrap = Math.max(1, wrap);
            this.sliceY = sliceY;
            this.sliceBase = sliceBase;
        }

        /** Привязка Y-среза к низу мира: смещение считается от {@code bottomY}. */
        Variety forWorld(int bottomY) {
            // Blocks above the world bottom. Each 16-block section takes 64 entries and each
            // 4-block layer takes 4. With sliceY 72 and bottomY -64: sect = 136, base = 8·64 + 2·4
            // = 520.
            int sect = Math.max(0, sliceY - bottomY);
            int base = (sect >> 4) * 64 + ((sect & 15) >> 2) * 4;
            return new Variety(mode, name, cell, salt, bound, speckle, patterns, wrap,
                    sliceY, base);
        }

        /** Используются ли паттерны при выборе варианта. */
        boolean usesPatterns() {
            // Same condition as the pattern branch of index(), apart from the per-variant k <
            // patterns.length check.
            return mode == RS_CHUNK && patterns != null && sliceBase >= 0;
        }

        /** Детерминированный индекс варианта 0..{@code n-1} для позиции. */
        int index(int x, int z, int n) {
            switch (mode) {
                case RS_CHUNK -> {
                    // Arithmetic shift floors negative coordinates, so x = -1 lies in chunk -1.
                    int cx = x >> 4;
                    int cz = z >> 4;
                    // Вариант чанка: первый nextInt(bound) от сида, собранного из координат чанка.
                    int k = rsFirstNextInt(cx + ((long) cz << 32), bound);
                    if (patterns != null && sliceBase >= 0 && k < patterns.length) {
                        // Позиция в паттерне: срез по Y плюс ячейка 4×4 внутри чанка.
                        int i = (sliceBase + ((x >> 2) & 3) * 16 + ((z >> 2) & 3)) % wrap;
                        byte[] p = patterns[k];
                        // A pattern shorter than i falls back to the chunk's own variant k.
                        int v = i < p.length ? p[i] : k;
                        // n must be positive. Digits at or above the color count wrap around, so
                        // digit 7 with n = 5 gives 2.
                        return v < n ? v : v % n;
                    }
                    // Speckle is used only when patterns are not used.
                    int i = k < n ? k : k % n;
                    if (speckleThreshold > 0) {
                        int s = speckle(x >> 2, z >> 2, cx, cz, n);
                        if (s >= 0) {
                            i = s;
                        }
                    }
                    return i;
                }
                case FIRST -> {
                    return 0;
                }
                default -> {
                    // floorDiv keeps cells the same size on both sides of zero: x = -1 with cell
                    // 16 gives -1, not 0.
                    long h = mix64(Math.floorDiv(x, cell) * 0x9E3779B97F4A7C15L
                            + Math.floorDiv(z, cell) * 0xC2B2AE3D27D4EB4FL
                            + salt);
                    // Dropping the sign bit keeps the remainder in 0..n-1.
                    return (int) ((h >>> 1) % n);
                }
            }
        }

        /** Проверяет ячейки 4×4 в окрестности 3×3 внутри того же чанка; при хэше ниже
         *  порога возвращает вариант из хэша. {@code -1} — обычный выбор. */
        private int speckle(int qx, int qz, int cx, int cz, int n) {
            // The scan order is fixed and the first hit wins, so reordering the loops changes
            // which variant appears.
            for (int dz = -1; dz <= 1; dz++) {
                for (int dx = -1; dx <= 1; dx++) {
                    int sx = qx + dx;
                    int sz = qz + dz;
                    // A 4×4 cell index shifted by 2 is its chunk coordinate. Neighbours in another
                    // chunk are skipped, so speckles never cross a chunk border.
                    if ((sx >> 2) != cx || (sz >> 2) != cz) continue;
                    long h = mix64(sx * -3335678366873096957L
                            + sz * -6068174398545744893L + salt + 25214903917L);
                    // Each of up to nine cells passes with chance of about speckle, so a position
                    // is hit more often than speckle alone.
                    if ((int) (h & 0xFFFFFFL) < speckleThreshold) {
                        // Masking to 31 bits keeps the remainder non-negative.
                        return (int) (((h >>> 32) & 0x7FFFFFFFL) % n);
                    }
                }
            }
            return -1;
        }
    }

    private SeasonPalette(int version, Map<String, SeasonEntry[]> biomes,
            List<Adjustment> adjustments, Variety variety, int errors, int phaseOverrides) {
        this.version = version;
        this.biomes = biomes;
        this.adjustments = adjustments;
        this.variety = variety;
        this.errors = errors;
        this.phaseOverrides = phaseOverrides;
    }

    /** Сколько биомов настроено палитрой. */
    public int biomeCount() {
        return biomes.size();
    }

    /**
     * Слои сезон+фаза+подмеши для биома, либо {@code null} (палитра не настраивает
     * этот биом в этом сезоне). Значения {@code out.color[c] != NONE} поверх;
     * каналы-NONE — логика по умолчанию.
     *
     * @param season 1..4 (spring..winter)
     * @param phase  0..4 ({@link #PHASE_NAMES}); вне диапазона — без фазового слоя
     */
    Fields resolve(String biomeId, int season, int phase) {
        SeasonEntry[] entries = biomes.get(biomeId);
        // Season 0 (none) and anything outside 1..4 yields no palette; entries are indexed by
        // season - 1.
        if (entries == null || season < 1 || season > 4) {
            return null;
        }
        SeasonEntry se = entries[season - 1];
        if (se == null) {
            return null;
        }
        // A copy, so adjustments never change the parsed entry.
        Fields out = se.base.copy();
        boolean phaseEntry = phase >= 0 && phase < 5 && se.phases[phase] != null;
        if (phaseEntry) {
            out.overlay(se.phases[phase]);
        }
        // Подмеши поверх сезонного/фазного результата, порядок = запись в JSON;
        // baked-правила пропускаются, если у фазы есть своя запись.
        for (Adjustment a : adjustments) {
            if (a.season != 0 && a.season != season) continue;
            if (((a.phaseMask >> phase) & 1) == 0) continue;
            // A baked rule is meant to be already part of a phase's own record, so it is skipped
            // there.
            if (a.baked && phaseEntry) continue;
            if (a.target == FOLIAGE) {
                // A rule only tints values the palette itself set. A null foliage or a NONE
                // channel stays untouched.
                if (out.foliage == null) continue;
                for (int i = 0; i < out.foliage.length; i++) {
                    out.foliage[i] = rsMix(a.color, out.foliage[i], a.weight);
                }
            } else if (out.color[a.target] != NONE) {
                out.color[a.target] = rsMix(a.color, out.color[a.target], a.weight);
            }
        }
        return out;
    }

    /** Парсит текст палитры; испорченные записи пропускаются (счёт в {@link #errors}). */
    public static SeasonPalette parse(String json) {
        // Invalid JSON or a non-object root throws out of parse. Only bad entries inside are
        // counted.
        JsonObject root = JsonParser.parseString(json).getAsJsonObject();
        // A one-element array, so the helpers can add to one shared counter.
        int[] errors = {0};

        int version = root.has("v") && root.get("v").isJsonPrimitive()
                ? root.get("v").getAsInt() : 1;

        Map<String, SeasonEntry[]> biomes = new HashMap<>();
        int phaseOverrides = 0;
        JsonElement bEl = root.get("biomes");
        if (bEl != null && bEl.isJsonObject()) {
            for (Map.Entry<String, JsonElement> be : bEl.getAsJsonObject().entrySet()) {
                if (!be.getValue().isJsonObject()) continue;
                // Keys that normalize to the same id, like "Plains" and "minecraft:plains",
                // collide; the later one in the file replaces the earlier.
                String id = normalizeId(be.getKey());
                SeasonEntry[] seasons = new SeasonEntry[4];
                boolean any = false;
                for (Map.Entry<String, JsonElement> se : be.getValue().getAsJsonObject().entrySet()) {
                    int s = seasonIndex(se.getKey());
                    // seasonIndex gives 0 for "any", but season wildcards are accepted only in
                    // adjustments, so they are dropped here.
                    if (s < 1 || !se.getValue().isJsonObject()) continue;
                    JsonObject so = se.getValue().getAsJsonObject();
                    SeasonEntry entry = new SeasonEntry(fields(so, errors));
                    JsonElement ph = so.get("phases");
                    if (ph != null && !ph.isJsonNull()) {
                        phaseOverrides += phases(ph, entry.phases, errors);
                    }
                    seasons[s - 1] = entry;
                    any = true;
                }
                // A biome with no valid season is not stored, so resolve returns null for it.
                if (any) {
                    biomes.put(id, seasons);
                }
            }
        }

        List<Adjustment> adjustments = new ArrayList<>();
        JsonElement aEl = root.get("adjustments");
        if (aEl != null && aEl.isJsonArray()) {
            for (JsonElement ae : aEl.getAsJsonArray()) {
                // A non-object item throws and counts as an error. A rule rejected by adjustment()
                // returns null and is not counted.
                try {
                    Adjustment a = adjustment(ae.getAsJsonObject());
                    if (a != null) {
                        adjustments.add(a);
                    }
                } catch (RuntimeException ex) {
                    errors[0]++;
                }
            }
        }

        Variety variety = variety(root.get("foliageVariety"), errors);
        return new SeasonPalette(version, biomes, List.copyOf(adjustments), variety,
                errors[0], phaseOverrides);
    }

    // ---- разбор ----

    private static Fields fields(JsonObject o, int[] errors) {
        Fields f = new Fields();
        for (int c = 0; c < CHANNELS; c++) {
            if (o.has(CHANNEL_KEYS[c])) {
                // The bit is set before parsing. An unparsable color still counts as set with
                // NONE, and so resets the channel in overlay.
                f.setMask |= 1 << c;
                try {
                    f.color[c] = color(o.get(CHANNEL_KEYS[c]));
                } catch (RuntimeException ex) {
                    errors[0]++;
                }
            }
        }
        if (o.has("foliage")) {
            f.setMask |= 1 << FOLIAGE;
            try {
                f.foliage = foliage(o.get("foliage"));
            } catch (RuntimeException ex) {
                errors[0]++;
            }
        }
        if (o.has("snow")) {
            f.setMask |= 1 << SNOW_BIT;
            JsonElement s = o.get("snow");
            // Any non-primitive value gives false, but the bit is still set and still overrides.
            f.snow = s != null && s.isJsonPrimitive() && s.getAsBoolean();
        }
        // Климатические параметры карт: пара чисел либо null.
        if (o.has("grassMap")) {
            f.setMask |= 1 << GRASS_MAP_BIT;
            f.grassMap = climate(o.get("grassMap"), errors);
        }
        if (o.has("foliageMap")) {
            f.setMask |= 1 << FOLIAGE_MAP_BIT;
            f.foliageMap = climate(o.get("foliageMap"), errors);
        }
        if (o.has("grassModifier")) {
            f.setMask |= 1 << GRASS_MOD_BIT;
            JsonElement m = o.get("grassModifier");
            f.grassModifier = m == null || !m.isJsonPrimitive()
                    ? null : m.getAsString().trim().toLowerCase(Locale.ROOT);
        }
        return f;
    }

    /** Массив климата из двух чисел либо {@code null}. */
    private static float[] climate(JsonElement e, int[] errors) {
        if (e == null || e.isJsonNull()) return null;
        try {
            JsonArray a = e.getAsJsonArray();
            // Elements after the second are ignored.
            if (a.size() < 2) throw new IllegalArgumentException("климат " + e);
            return new float[]{a.get(0).getAsFloat(), a.get(1).getAsFloat()};
        } catch (RuntimeException ex) {
            errors[0]++;
            return null;
        }
    }

    /** {@code phases} как массив из 5 объектов либо объект с ключами имён/чисел. */
    private static int phases(JsonElement ph, Fields[] out, int[] errors) {
        int n = 0;
        if (ph.isJsonArray()) {
            JsonArray a = ph.getAsJsonArray();
            // Items past the fifth and non-object items are dropped without counting an error.
            for (int i = 0; i < Math.min(5, a.size()); i++) {
                if (a.get(i).isJsonObject()) {
                    out[i] = fields(a.get(i).getAsJsonObject(), errors);
                    n++;
                }
            }
        } else if (ph.isJsonObject()) {
            for (Map.Entry<String, JsonElement> e : ph.getAsJsonObject().entrySet()) {
                int i = phaseIndex(e.getKey());
                if (i >= 0 && e.getValue().isJsonObject()) {
                    // The same phase given by name and by number is parsed twice: the later one
                    // wins, and both count in n.
                    out[i] = fields(e.getValue().getAsJsonObject(), errors);
                    n++;
                } else {
                    errors[0]++;
                }
            }
        }
        return n;
    }

    /** {@code null} — запись пропускается (неизвестный сезон/цель, нет цвета, вес ≤ 0). */
    private static Adjustment adjustment(JsonObject o) {
        int season = 0; // 0 — любой сезон
        JsonElement s = o.get("season");
        if (s != null && !s.isJsonNull()) {
            // A number is taken as is, with 0 meaning any season; an unknown name gives -1 and the
            // rule is dropped.
            season = s.getAsJsonPrimitive().isNumber() ? s.getAsInt() : seasonIndex(s.getAsString());
            if (season < 0 || season > 4) return null;
        }
        int mask = 0b11111;
        JsonElement p = o.get("phases");
        if (p != null && p.isJsonArray()) {
            mask = 0;
            for (JsonElement pe : p.getAsJsonArray()) {
                int i = pe.getAsJsonPrimitive().isNumber() ? pe.getAsInt() : phaseIndex(pe.getAsString());
                if (i >= 0 && i < 5) {
                    mask |= 1 << i;
                }
            }
        }
        int target = FOLIAGE;
        JsonElement t = o.get("target");
        if (t != null && !t.isJsonNull()) {
            target = target(t.getAsString());
            if (target < 0) return null;
        }
        int color = color(o.get("color"));
        if (color == NONE) return null;
        // A missing weight is 0. The negated test also rejects NaN, and the weight is capped at 1.
        double weight = o.has("weight") ? o.get("weight").getAsDouble() : 0;
        if (!(weight > 0)) return null;
        boolean baked = o.has("baked") && o.get("baked").isJsonPrimitive()
                && o.get("baked").getAsBoolean();
        return new Adjustment(season, mask, target, color, Math.min(1, weight), baked);
    }

    private static Variety variety(JsonElement el, int[] errors) {
        String mode = "cell";
        JsonObject o = el != null && el.isJsonObject() ? el.getAsJsonObject() : new JsonObject();
        if (o.has("mode") && o.get("mode").isJsonPrimitive()) {
            mode = o.get("mode").getAsString();
        }
        String key = mode.toLowerCase(Locale.ROOT).replace('_', '-');
        int m;
        switch (key) {
            case "cell" -> m = Variety.CELL;
            case "rs-chunk", "rschunk", "rs", "chunk", "chunk-random", "chunkrandom",
                    "java-random", "javarandom", "rs-fall", "realisticseasons" -> m = Variety.RS_CHUNK;
            case "first", "none", "single" -> m = Variety.FIRST;
            default -> {
                errors[0]++;
                DaldelinWeatherClient.LOGGER.warn(
                        "[DaldelinWeather] сезоны: неизвестный способ разброса листвы «{}» — беру cell", mode);
                m = Variety.CELL;
            }
        }
        int cell = o.has("cell") ? o.get("cell").getAsInt() : 16;
        long salt = o.has("salt") ? o.get("salt").getAsLong() : 0;
        int bound = o.has("bound") ? o.get("bound").getAsInt() : 5;
        // Only RS_CHUNK gets a default speckle; the other modes default to none.
        double speckle = o.has("speckle") ? o.get("speckle").getAsDouble() : m == Variety.RS_CHUNK ? 0.024 : 0;

        byte[][] patterns = null;
        int wrap = o.has("wrap") ? o.get("wrap").getAsInt() : 1024;
        if (o.has("patterns") && o.get("patterns").isJsonArray()) {
            try {
                JsonArray a = o.getAsJsonArray("patterns");
                byte[][] p = new byte[a.size()][];
                for (int i = 0; i < p.length; i++) {
                    String s = a.get(i).getAsString();
                    p[i] = new byte[s.length()];
                    for (int j = 0; j < s.length(); j++) {
                        int d = s.charAt(j) - '0';
                        if (d < 0 || d > 9) {
                            throw new IllegalArgumentException("узор: «" + s.charAt(j) + "»");
                        }
                        p[i][j] = (byte) d;
                    }
                }
                // Fewer rows than bound would leave some chunk variants without a pattern, so such
                // a set is rejected as a whole.
                if (p.length >= bound) {
                    patterns = p;
                } else {
                    errors[0]++;
                }
            } catch (RuntimeException ex) {
                errors[0]++;
            }
        }
        int sliceY = o.has("sliceY") ? o.get("sliceY").getAsInt() : 72;
        // sliceBase -1 disables patterns until forWorld binds the slice to a world height.
        return new Variety(m, mode, cell, salt, bound, speckle, patterns, wrap, sliceY, -1);
    }

    // ---- парсинг значений ----

    /** {@code "plains"} → {@code minecraft:plains}. */
    private static String normalizeId(String id) {
        String s = id.trim().toLowerCase(Locale.ROOT);
        // "Plains" becomes "minecraft:plains"; ids with a namespace keep it, only lowercased.
        return s.indexOf(':') < 0 ? "minecraft:" + s : s;
    }

    static int seasonIndex(String key) {
        return switch (key.trim().toLowerCase(Locale.ROOT)) {
            case "spring" -> 1;
            case "summer" -> 2;
            case "fall", "autumn" -> 3;
            case "winter" -> 4;
            case "any", "*", "all" -> 0;
            default -> -1;
        };
    }

    private static int phaseIndex(String key) {
        String k = key.trim();
        for (int i = 0; i < PHASE_NAMES.length; i++) {
            if (PHASE_NAMES[i].equalsIgnoreCase(k)) {
                return i;
            }
        }
        try {
            int i = Integer.parseInt(k);
            return i >= 0 && i < 5 ? i : -1;
        } catch (NumberFormatException ex) {
            return -1;
        }
    }

    private static int target(String key) {
        return switch (key.trim().toLowerCase(Locale.ROOT).replace("_", "")) {
            case "foliage", "tree", "treecolor", "leaves" -> FOLIAGE;
            case "grass", "grasscolor" -> GRASS;
            case "sky", "skycolor" -> SKY;
            case "water", "watercolor" -> WATER;
            case "waterfog", "waterfogcolor" -> WATER_FOG;
            case "fog", "fogcolor" -> FOG;
            default -> -1;
        };
    }

    /**
     * JSON-значение цвета: число (берутся младшие 24 бита) или строка
     * {@code "#RRGGBB"}/{@code "0xRRGGBB"}/{@code "RRGGBB"}.
     * {@code "NONE"}/{@code "null"}/пустая строка/{@code null} → {@link #NONE} («не задано»).
     */
    static int color(JsonElement e) {
        if (e == null || e.isJsonNull()) {
            return NONE;
        }
        JsonPrimitive p = e.getAsJsonPrimitive();
        if (p.isNumber()) {
            // The number -1 gives 0xFFFFFF, not NONE; only null and the listed strings mean "not
            // set".
            return p.getAsInt() & 0xFFFFFF;
        }
        String s = p.getAsString().trim();
        if (s.isEmpty() || s.equalsIgnoreCase("NONE") || s.equalsIgnoreCase("null")) {
            return NONE;
        }
        if (s.startsWith("#")) {
            s = s.substring(1);
        } else if (s.startsWith("0x") || s.startsWith("0X")) {
            s = s.substring(2);
        }
        // Shorter strings are read as they are, so "FFF" becomes 0x000FFF.
        if (s.length() > 6) {
            throw new IllegalArgumentException("цвет " + p);
        }
        return Integer.parseInt(s, 16) & 0xFFFFFF;
    }

    /**
     * Цвета листвы из поля {@code foliage}. Возвращает массив заданных цветов либо
     * {@code null}, если после отбрасывания {@link #NONE} не осталось ни одного.
     *
     * <ul>
     *   <li>массив ({@code ["#rrggbb",…]}) — все цвета массива;</li>
     *   <li>строка с запятыми ({@code "#rrggbb,#…"}) — цвета через запятую;</li>
     *   <li>отдельное значение — одиночный цвет.</li>
     * </ul>
     */
    static int[] foliage(JsonElement e) {
        if (e == null || e.isJsonNull()) {
            return null;
        }
        List<Integer> out = new ArrayList<>();
        if (e.isJsonArray()) {
            for (JsonElement c : e.getAsJsonArray()) {
                int v = color(c);
                if (v != NONE) {
                    out.add(v);
                }
            }
        } else if (e.getAsJsonPrimitive().isString()) {
            // Empty parts such as a trailing comma turn into NONE and are dropped.
            for (String part : e.getAsString().split(",")) {
                int v = color(new JsonPrimitive(part));
                if (v != NONE) {
                    out.add(v);
                }
            }
        } else {
            int v = color(e);
            if (v != NONE) {
                out.add(v);
            }
        }
        if (out.isEmpty()) {
            return null;
        }
        int[] a = new int[out.size()];
        for (int i = 0; i < a.length; i++) {
            a[i] = out.get(i);
        }
        return a;
    }

    // ---- математика ----

    /**
     * Подмес {@code color} с весом {@code weight} к {@code base} по каналам RGB
     * (float-коэффициенты, округление половины вверх).
     */
    static int rsMix(int color, int base, double weight) {
        return mixChannel((color >> 16) & 0xFF, (base >> 16) & 0xFF, weight) << 16
                | mixChannel((color >> 8) & 0xFF, (base >> 8) & 0xFF, weight) << 8
                | mixChannel(color & 0xFF, base & 0xFF, weight);
    }

    private static int mixChannel(int c1, int c2, double w1) {
        float a = c1 / 255f;
        float b = c2 / 255f;
        // The math runs in float. Switching to double could move the rounding by one unit. With
        // 255 over 0 at weight 0.5: 127.5 + 0.5 gives 128.
        float v = (float) (w1 * a + (1 - w1) * b);
        int r = (int) (v * 255.0f + 0.5);
        return Math.max(0, Math.min(255, r));
    }

    /**
     * Первый {@code new java.util.Random(seed).nextInt(bound)}, вычисленный без
     * создания объекта:
     *
     * <pre>
     * Random r = new Random(seed);
     * return r.nextInt(bound);
     * </pre>
     */
    static int rsFirstNextInt(long seed, int bound) {
        long m = 0x5DEECE66DL;
        long mask = 0xFFFFFFFFFFFFL;
        // Same seed scrambling as the Random constructor: xor with the multiplier, kept to 48
        // bits.
        long s = (seed ^ m) & mask;
        s = (s * m + 11L) & mask;
        // The top 31 of the 48 state bits, as next(31).
        int r = (int) (s >>> 17);
        int m2 = bound - 1;
        // For a power-of-two bound the result is the high bits of bound·r; bound 1 always gives 0.
        // bound must be positive.
        if ((bound & m2) == 0) {
            return (int) ((long) bound * r >> 31);
        }
        // The draw is taken again while u - r + (bound - 1) overflows, so the result has no bias
        // toward small values.
        for (int u = r; u - (r = u % bound) + m2 < 0; u = (int) (s >>> 17)) {
            s = (s * m + 11L) & mask;
        }
        return r;
    }

    /** Перемешивание 64-битного значения в равномерный хэш. */
    static long mix64(long z) {
        // Fixed xor-shift and multiply rounds. Variant placement depends on this output staying
        // the same across runs.
        z = (z ^ (z >>> 33)) * 0xFF51AFD7ED558CCDL;
        z = (z ^ (z >>> 33)) * -4265267296055464877L;
        return z ^ (z >>> 33);
    }
}
