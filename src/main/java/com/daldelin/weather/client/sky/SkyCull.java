/*
 * Decides once per sky pass whether off-screen celestial bodies may be skipped, then tests each
 * body's quad against the view frustum. beginSky() runs the gate: with a shader pack active, the
 * pack name must be whitelisted, its folder fingerprint must match, and the world must be the
 * overworld; without a pack, both vanilla position_tex programs and their core shader resources
 * must be unmodified. For each body, begin() returns a token and may close the built buffer; the
 * caller must skip drawing on SKIP and pass the token to end(). All state is static and touched
 * only from the render thread. Counters feed periodic log summaries, and the CHECK mode verifies
 * skips with GL occlusion queries.
 */
package com.daldelin.weather.client.sky;

import com.mojang.blaze3d.systems.RenderSystem;
import com.daldelin.weather.client.DaldelinWeatherClient;
import com.daldelin.weather.client.compat.IrisCompat;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;

import net.minecraft.class_1937;
import net.minecraft.class_286;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3268;
import net.minecraft.class_5944;
import net.minecraft.class_757;
import net.minecraft.class_9801;

import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.lwjgl.opengl.GL15;
import org.lwjgl.system.MemoryUtil;

/**
 * Отсечение небесных тел — солнца, Мангунса, Сектура и Эмилсона, — чей квад
 * целиком лежит за гранью экрана.
 *
 * Самопроверка: CHECK (-Dvotiveweather.skyCullCheck=true) сверяет решение
 * запросами GL_SAMPLES_PASSED — отсечённое тело не должно дать ни одного сэмпла.
 */
public final class SkyCull {

    private SkyCull() {}

    /**
     * Culling is on unless the property is exactly "false"; CHECK can only be true when ON is.
     */
    public static final boolean ON = !"false".equals(System.getProperty("votiveweather.skyCull"));
    public static final boolean CHECK = ON && Boolean.getBoolean("votiveweather.skyCullCheck");
    public static final boolean TIME = Boolean.getBoolean("votiveweather.skyCullTime");

    /**
     * Body indices 0..3 index the four-slot arrays culled, drawn, BODY and Time.ns, so callers
     * must stay in that range.
     */
    public static final int SUN = 0;
    public static final int MANGUNS = 1;
    public static final int SEKTUR = 2;
    public static final int EMILSON = 3;
    private static final String[] BODY = {"солнце", "Мангунс", "Сектур", "Эмилсон"};

    /**
     * Tokens from begin(): SKIP means the buffer is already closed and must not be drawn, and only
     * DRAW_QUERIED leaves an open query for end() to close.
     */
    public static final int DRAW = 0;
    public static final int SKIP = 1;
    public static final int DRAW_QUERIED = 2;

    /**
     * Белый список шейдерпаков: имя и отпечатки проверенных версий. Отпечаток
     * не сошёлся — отсечение под паком выключено.
     */
    private static final String[][] PACKS = {
            {"TAA Project", "983dc6f6126a4bf8"},
            {"Tea", "e417d7ffdea409b1"},
            {"BSL", "ae1e53915d7d4258"},
            {"Insanity", "51451a97ef6e0b1f"},
            {"Complementary", "fe8665caa2f4a50a"},
            {"Spooklementary", "b9307e67111f8294"},
            {"AstraLex", "52eda17e17a90732"},
            {"Sildurs Vibrant", "39723fa47b3a9f51"},
    };

    /**
     * Нижняя граница запаса отбора; иначе запас — 4 пикселя от меньшей
     * стороны окна.
     */
    private static final float MIN_MARGIN = 0.01f;
    // Абсолютная добавка к запасу грани.
    private static final float ABS_EPS = .001f;
    // Вершина считается за зрителем, только если w заметно меньше нуля.
    private static final float W_EPS = .001f;

    /**
     * allowed is recomputed each pass by decide(); failed latches true on the first exception and
     * nothing in this class clears it.
     */
    private static boolean allowed = false;
    private static float margin = MIN_MARGIN;
    private static boolean failed = false;

    /** Имя текущего пака. */
    private static String packName = null;
    /** Слабая ссылка на объект текущего пака: объект сменился — пак сверяется заново. */
    private static java.lang.ref.WeakReference<Object> packRef = null;
    /**
     * Values 2 and 7 are reused directly as gate keys in gate(), so they must stay in step with
     * the log switch there.
     */
    private static int packState = 2;       // 1 — сверен, 2 — не в белом списке, 7 — не сверен
    private static String packWhy = "";     // пояснение к состоянию пака — в строку лога
    /**
     * The last program instances seen, compared by identity so the class and resource check reruns
     * only when the instances change.
     */
    private static class_5944 vanTex, vanTexColor;
    /**
     * Без шейдерпака: программы position_tex и position_tex_color ванильного
     * класса и их шейдеры не подменены чужим пакетом ресурсов.
     */
    private static boolean vanillaOk = false;
    private static String vanillaWhy = "";

    /** Последнее записанное в лог состояние — в лог только при смене. */
    private static String gateLogged = null;

    /**
     * Shared scratch matrix and vector; this is only sound single-threaded, which is why begin()
     * returns DRAW off the render thread before touching them.
     */
    private static final Matrix4f M = new Matrix4f();
    private static final Vector4f V = new Vector4f();
    /** Границы последнего квада в NDC и минимальный w — для отчёта CHECK. */
    private static float lastMinX, lastMaxX, lastMinY, lastMaxY, lastMinW;

    /** Отсечено / нарисовано, по телам — в сводку. */
    private static final long[] culled = new long[4];
    private static final long[] drawn = new long[4];
    /**
     * Bodies drawn without a test because the buffer had the wrong layout or format (notQuad) or a
     * different shader program was bound (otherProgram).
     */
    private static long notQuad = 0, otherProgram = 0;
    /**
     * Сводка: после первых 2048 проходов и дальше раз в 30 минут; время
     * сверяется каждые 1024 прохода.
     */
    private static final long EARLY_PASSES = 2048;
    /**
     * 30 min × 60 s × 10^9 ns = 1.8·10^12 ns.
     */
    private static final long SUMMARY_NS = 30L * 60 * 1_000_000_000L;
    /**
     * summaryPasses holds allowedPasses as of the last summary, so destroy() logs only when passes
     * have been added since.
     */
    private static long allowedPasses = 0, summaryPasses = 0, nextSummaryNs = 0;
    private static boolean wrapWarned = false;

    /**
     * Начало прохода неба: решить, разрешено ли отсечение в этом проходе.
     */
    public static void beginSky() {
        // Time.pass() may log and reset its totals; it returns a fresh timestamp so the cost of
        // logging is not counted as gate time.
        long t0 = TIME ? Time.pass() : 0;
        decide();
        if (TIME) Time.gateNs += System.nanoTime() - t0;
    }

    private static void decide() {
        // After a failure the gate is never consulted again.
        if (!ON || failed) { allowed = false; return; }
        try {
            // Finished queries are collected before the gate runs, so results are gathered even in
            // passes where culling turns out disallowed.
            if (CHECK) Check.poll();
            allowed = gate();
            if (allowed) {
                var w = class_310.method_1551().method_22683();
                int size = Math.min(w.method_4489(), w.method_4506());
                // Example: a 1920×1080 window gives size 1080 and 4/1080 ≈ 0.0037, so the floor of
                // 0.01 applies; a 200-pixel side gives 0.02. A zero size gives margin 1, which
                // needs a vertex well past twice the edge before it counts as outside.
                margin = size > 0 ? Math.max(MIN_MARGIN, 4f / size) : 1f;
                countPass();
            }
        } catch (Throwable t) {
            // Any throwable, including one from the GL queries or the window lookup, disables
            // culling until restart.
            fail("решение", t);
        }
    }

    /** Ключ последнего записанного состояния гейта и имя пака при нём. */
    private static int gateKey = -1;
    private static String gateKeyName = null;

    // Состояние Iris запоминается по объекту конвейера: тот же конвейер —
    // состояние и имя пака берутся из запомненного.
    private static final WeakReference<Object> NO_KEY = new WeakReference<>(null);
    /**
     * NO_KEY.get() is null and the cache test requires a non-null pipeline, so NO_KEY never
     * produces a cache hit.
     */
    private static WeakReference<Object> irisKey = NO_KEY;
    private static int irisSt = 0;
    private static String irisName = null;
    private static long gatePasses = 0;
    private static long packRetryAt = 0;    // номер прохода, с которого сверить пак снова
    private static int packRetries = 0;     // попытки дочитать папку пака
    private static final long PACK_RETRY_PASSES = 1200;
    private static final int PACK_RETRY_MAX = 3;

    /**
     * Returns whether this pass may cull, computes a numeric state key, and logs a line only when
     * that key, the pack name or the message text changes.
     */
    private static boolean gate() {
        gatePasses++;
        String name = null;
        Object pip = IrisCompat.pipelineObject();
        int st;
        // Cache hit: the same pipeline object reuses the stored state and name without asking
        // IrisCompat again.
        if (pip != null && pip == irisKey.get()) { st = irisSt; name = irisName; }
        else {
            st = IrisCompat.shaderPackState();  // 1 — пак, -1 — неизвестно, иначе без пака
            if (st == 1) {
                name = IrisCompat.getActiveShaderPackName();
                Object pk = IrisCompat.currentPackObject();
                // сменилось имя или объект пака — сверить заново
                if (!name.equals(packName) || pk != (packRef == null ? null : packRef.get())) {
                    packName = name;
                    packRef = pk == null ? null : new java.lang.ref.WeakReference<>(pk);
                    // A new pack gets a fresh retry budget and no pending retry.
                    packRetries = 0;
                    packRetryAt = 0;
                    packState = verifyPack(name, pk);
                    // gateKey = -1 forces the logging block below to rebuild the message, because
                    // the key alone may not have changed.
                    gateKey = -1;
                }
            }
            // The result is cached per pipeline object, including the unknown state -1, until a
            // different pipeline object appears.
            irisKey = pip == null ? NO_KEY : new WeakReference<>(pip); irisSt = st; irisName = name;
        }
        boolean run;
        int key;
        // Keys: 1–3 and 7 come from the pack path, 4 and 5 from the vanilla path, and 6 means the
        // pack state is unknown. Each key selects one message in the switch below.
        if (st == -1) { run = false; key = 6; }
        else if (st == 1) {
            // A retry scheduled by verifyPack() fires on the first pass at or after packRetryAt,
            // and resetting to 0 makes it one-shot.
            if (packRetryAt != 0 && gatePasses >= packRetryAt) {
                packRetryAt = 0;
                packState = verifyPack(packName, packRef == null ? null : packRef.get());
                gateKey = -1;
            }
            var world = class_310.method_1551().field_1687;
            boolean overworld = world != null && class_1937.field_25179.equals(world.method_27983());
            run = packState == 1 && overworld;
            // A pack state of 2 or 7 becomes the key as is; a verified pack yields key 1 in the
            // overworld and 3 elsewhere.
            key = packState != 1 ? packState : (overworld ? 1 : 3);
        } else {
            var posTex = class_757.method_34542();
            var posTexColor = class_757.method_34543();
            if (posTex != vanTex || posTexColor != vanTexColor) {
                vanTex = posTex; vanTexColor = posTexColor;
                String why;
                // Checks run in order: not yet created, then an exact-class test (a subclass also
                // fails), then the resource origin of both programs.
                if (posTex == null || posTexColor == null)
                    why = "ванильные программы не готовы";
                else if (posTex.getClass() != class_5944.class
                        || posTexColor.getClass() != class_5944.class)
                    why = "программы не ванильного класса: "
                            + posTex.getClass().getName() + ", " + posTexColor.getClass().getName();
                else why = coreOwner("position_tex");
                // The second program's resources are checked only when the first check found
                // nothing.
                if (why == null) why = coreOwner("position_tex_color");
                vanillaOk = why == null;
                vanillaWhy = why == null ? "" : why;
                gateKey = -1;
            }
            run = vanillaOk;
            key = vanillaOk ? 4 : 5;
        }
        // в лог — только при смене состояния
        if (key != gateKey || !Objects.equals(name, gateKeyName)) {
            gateKey = key; gateKeyName = name;
            String state = switch (key) {
                case 1 -> "включено, пак '" + name + "' (" + packWhy + ")";
                case 2 -> "выключено: пак '" + name + "' не в белом списке";
                case 3 -> "выключено: не верхний мир (пак '" + name + "')";
                case 4 -> "включено, без шейдерпака";
                case 6 -> "выключено: состояние шейдерпака неизвестно (IrisApi не ответил или нет его класса при моде iris/optifabric)";
                case 7 -> "выключено: содержимое пака '" + name + "' не сверено (" + packWhy + ")";
                default -> "выключено без шейдерпака: " + vanillaWhy;
            };
            // The string comparison also suppresses repeats. A retry bumping "1 of 3" to "2 of 3"
            // changes packWhy, so the new line is logged because gateKey was reset.
            if (!state.equals(gateLogged)) {
                gateLogged = state;
                DaldelinWeatherClient.LOGGER.info("[DaldelinWeather] отсечение тел неба за кадром: {}{}", state,
                        CHECK ? " (самопроверка GL_SAMPLES_PASSED)" : "");
            }
        }
        return run;
    }

    /** Последняя пара «пак|отпечаток», о несовпадении которой уже предупредили. */
    private static String mismatchWarned = null;

    /**
     * Returns 1 when verified, 2 when the name is not whitelisted and 7 when not verified, and
     * writes the reason into packWhy for the log line.
     */
    private static int verifyPack(String name, Object pk) {
        String[] prints = null;
        // Names match case-insensitively, and the first matching row wins.
        for (String[] p : PACKS)
            if (p[0].equalsIgnoreCase(name)) { prints = p; break; }
        if (prints == null) { packWhy = ""; return 2; }
        // A missing pack object gives 7 at once, with no retry scheduled.
        if (pk == null) { packWhy = "Iris.getCurrentPack() пуст или недоступен"; return 7; }
        String have;
        try {
            Path dir = IrisCompat.getShaderpacksDirectory().resolve(name);
            // Packs without a shaders/ folder (e.g. zipped) give 7 permanently, with no retry.
            if (!Files.isDirectory(dir.resolve("shaders"))) { packWhy = "не папка с shaders/ (zip?)"; return 7; }
            have = SkyPackPrint.of(dir);
        } catch (RuntimeException e) {
            // A runtime exception while fingerprinting is treated like an unreadable folder.
            have = null;
        }
        if (have == null) {
            // папка не прочитана — повторить через PACK_RETRY_PASSES проходов, не больше PACK_RETRY_MAX раз
            if (packRetries < PACK_RETRY_MAX) {
                packRetries++;
                packRetryAt = gatePasses + PACK_RETRY_PASSES;
                packWhy = "папка пака не прочитана, повтор " + packRetries + " из " + PACK_RETRY_MAX;
                return 7;
            }
            packWhy = "папка пака не прочитана после " + PACK_RETRY_MAX + " повторов";
            DaldelinWeatherClient.LOGGER.warn("[DaldelinWeather] отсечение тел неба под паком '{}' выключено: " +
                    "папку пака не удалось прочитать {} раз подряд (до перезагрузки пака)",
                    name, PACK_RETRY_MAX + 1);
            return 7;
        }
        // Entries from index 1 onward are accepted fingerprints, and the comparison is exact and
        // case-sensitive.
        for (int i = 1; i < prints.length; i++) if (prints[i].equals(have)) {
            packWhy = "отпечаток " + have;
            return 1;
        }
        packWhy = "отпечаток " + have + ", проверены: " + String.join(", ", Arrays.copyOfRange(prints, 1, prints.length));
        // The single remembered key warns once per pack/fingerprint pair, but an alternating pair
        // of mismatches would warn again each time.
        String key = name + "|" + have;
        if (!key.equals(mismatchWarned)) {
            mismatchWarned = key;
            DaldelinWeatherClient.LOGGER.warn("[DaldelinWeather] отсечение тел неба под паком '{}' выключено: " +
                    "содержимое пака изменилось (отпечаток {}, проверены: {}). " +
                    "Вернуть: проверить замыкание gbuffers_skytextured новой версии и " +
                    "внести отпечаток в SkyCull.PACKS " +
                    "(java -cp build/classes/java/main com.daldelin.weather.client.sky.SkyPackPrint <shaderpacks> \"{}\")",
                    name, have, String.join(", ", Arrays.copyOfRange(prints, 1, prints.length)), name);
        }
        return 7;
    }

    /** Чей пакет даёт shaders/core/<имя>: null — ванильный, иначе причина отказа. */
    private static String coreOwner(String name) {
        // Both the .json and the .vsh must resolve and come from the built-in pack; the first
        // failure is returned as the reason.
        for (String ext : new String[] {".json", ".vsh"}) {
            var res = class_310.method_1551().method_1478()
                    .method_14486(class_2960.method_60656("shaders/core/" + name + ext));
            if (res.isEmpty()) return "нет shaders/core/" + name + ext;
            // ресурс из встроенного пакета (class_3268) считается ванильным
            String source = res.get().method_45304() instanceof class_3268
                    ? "vanilla" : res.get().method_14480();
            if (!"vanilla".equals(source))
                return name + ext + " из пакета '" + source + "'";
        }
        return null;
    }

    /**
     * Tests one body's built quad. It returns DRAW when culling is not allowed or the test throws,
     * and SKIP after closing the buffer. Under CHECK it returns DRAW_QUERIED when a query was
     * opened, even for bodies judged outside.
     */
    public static int begin(class_9801 built, int body) {
        if (!allowed || !RenderSystem.isOnRenderThread()) return DRAW;
        boolean out;
        try {
            out = outside(built);
        } catch (Throwable t) {
            fail("тест квада", t);
            return DRAW;           // при сбое тело рисуется как обычно
        }
        // Under CHECK a body judged outside is still drawn inside a query, so a nonzero sample
        // count exposes a wrong skip.
        if (out) {
            culled[body]++;
            if (CHECK) return Check.begin(body, true) ? DRAW_QUERIED : DRAW;
            built.close();                  // освободить буфер квада
            class_286.method_43436();       // сбросить состояние рисовальщика буферов
            return SKIP;
        }
        drawn[body]++;
        // Bodies that are drawn serve as controls under CHECK, showing that the queries do
        // register samples.
        return CHECK && Check.begin(body, false) ? DRAW_QUERIED : DRAW;
    }

    /**
     * Must be called after the draw with the token from begin(); DRAW and SKIP tokens do nothing
     * here.
     */
    public static void end(int token) {
        if (token == DRAW_QUERIED) Check.end();
    }

    /** Отметка времени — только при TIME. */
    public static long t0() { return TIME ? System.nanoTime() : 0; }

    /**
     * t0 comes from t0(), and the elapsed time accumulates per body for the per-minute TIME
     * report.
     */
    public static void t1(int body, long t0) {
        if (TIME) Time.ns[body] += System.nanoTime() - t0;
    }

    /** true — тело лежит целиком за гранью экрана. */
    static boolean outside(class_9801 built) {
        var layout = built.method_60822();
        // Only the one accepted mode with a count of 4 goes on; any other layout counts in notQuad
        // and is drawn.
        if (layout.comp_752() != class_293.class_5596.field_27382 || layout.comp_750() != 4)
            { notQuad++; return false; }
        var format = layout.comp_749();
        // Two vertex formats are accepted, and each must match its own program at the next check.
        if (format != class_290.field_1585 && format != class_290.field_1575)
            { notQuad++; return false; }
        var prog = RenderSystem.getShader();
        if (prog == null || prog != (format == class_290.field_1585
                ? class_757.method_34542() : class_757.method_34543()))
            { otherProgram++; return false; }
        // Position is read as three floats at offsets 0, 4 and 8 of each vertex, so the buffer
        // must hold four full strides.
        int stride = format.method_1362();
        ByteBuffer buf = built.method_60818();
        if (buf.remaining() < stride * 4) { notQuad++; return false; }
        long addr = MemoryUtil.memAddress(buf);
        // M = projection × modelview, so each vertex position goes straight to clip space.
        M.set(RenderSystem.getProjectionMatrix()).mul(RenderSystem.getModelViewMatrix());
        return outside(M, addr, stride, margin);
    }

    /** Все четыре вершины лежат за одной гранью пирамиды видимости (с запасом). */
    static boolean outside(Matrix4f pTimesM, long addr, int stride, float margin) {
        // Cohen–Sutherland style outcodes: the quad is outside only if all four vertices share at
        // least one bit, meaning they lie beyond the same plane.
        int common = 0b11111;   // бит на грань +x,-x,+y,-y,w<0
        float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE;
        float minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        float minW = Float.MAX_VALUE;
        for (int i = 0; i < 4; i++) {
            long a = addr + (long) i * stride;
            pTimesM.transform(MemoryUtil.memGetFloat(a), MemoryUtil.memGetFloat(a + 4),
                    MemoryUtil.memGetFloat(a + 8), 1f, V);
            float x = V.x, y = V.y, w = V.w;
            // запас грани в clip-координатах
            float a2 = margin * Math.abs(w) + ABS_EPS;
            int code = 0;
            if (x - w > a2) code |= 1;
            if (-x - w > a2) code |= 2;
            if (y - w > a2) code |= 4;
            if (-y - w > a2) code |= 8;
            // A vertex counts as behind the viewer only if w < −0.001.
            if (w < -W_EPS) code |= 16;
            common &= code;
            if (CHECK) {
                // границы в NDC — для отчёта самопроверки
                float iw = w != 0 ? 1f / w : 0f;
                minX = Math.min(minX, x * iw); maxX = Math.max(maxX, x * iw);
                minY = Math.min(minY, y * iw); maxY = Math.max(maxY, y * iw);
                minW = Math.min(minW, w);
            } else if (common == 0) return false;   // общей грани уже нет — отсечь нельзя
        }
        if (CHECK) {
            lastMinX = minX; lastMaxX = maxX; lastMinY = minY; lastMaxY = maxY; lastMinW = minW;
        }
        return common != 0;
    }

    /** Считает проходы с отсечением и вовремя пишет сводку. */
    private static void countPass() {
        // The log fires once at pass 2048. Every 1024th pass reads the clock: pass 1024 arms a
        // 30-minute deadline, the 2048 summary re-arms it, and later multiples log once it is
        // reached. The subtraction compare stays correct across nanoTime wraparound.
        long n = ++allowedPasses;
        if (n == EARLY_PASSES) summary("первые 2048 проходов неба");
        else if ((n & 1023) == 0) {
            long now = System.nanoTime();
            if (nextSummaryNs == 0) nextSummaryNs = now + SUMMARY_NS;
            else if (now - nextSummaryNs >= 0) summary("30 мин");
        }
    }

    private static void summary(String when) {
        summaryPasses = allowedPasses;
        nextSummaryNs = System.nanoTime() + SUMMARY_NS;
        DaldelinWeatherClient.LOGGER.info("[DaldelinWeather] отсечение тел неба ({}): проходов неба с отсечением {} " +
                        "с запуска; отсечено/нарисовано: солнце {}/{}, Мангунс {}/{}, Сектур {}/{}, " +
                        "Эмилсон {}/{}; не квад/не тот формат {}; чужая программа {}; {}",
                when, allowedPasses,
                culled[0], drawn[0], culled[1], drawn[1], culled[2], drawn[2], culled[3], drawn[3],
                notQuad, otherProgram, gateLogged);
        // Сектур и Эмилсон проверялись, а солнце и Мангунс ни разу — предупредить один раз.
        long own = culled[2] + drawn[2] + culled[3] + drawn[3];
        if (!wrapWarned && own > 0 && culled[0] + drawn[0] == 0 && culled[1] + drawn[1] == 0) {
            wrapWarned = true;
            DaldelinWeatherClient.LOGGER.warn("[DaldelinWeather] отсечение тел неба: Сектур и Эмилсон прошли тест {} раз, " +
                    "а солнце и Мангунс — ни разу: обёртка renderSky (cullSun/cullMoon, " +
                    "require = 0), видимо, не применилась — отсекаются только луны Кеменлада",
                    own);
        }
    }

    /**
     * Disables culling for the rest of the session; the exception's type and message are logged
     * without a stack trace.
     */
    private static void fail(String where, Throwable t) {
        failed = true; allowed = false;
        DaldelinWeatherClient.LOGGER.warn("[DaldelinWeather] отсечение тел неба выключено до перезапуска ({}): {}", where, t.toString());
    }

    /** Выход из мира: итоговая сводка и освобождение запросов самопроверки. */
    public static void destroy() {
        // Culling is switched off until the next beginSky() recomputes it.
        allowed = false;
        if (allowedPasses > summaryPasses) summary("выход из мира");
        if (CHECK) Check.destroy();
    }

    /**
     * Замер времени гейта и тел (TIME): сводка раз в минуту.
     */
    private static final class Time {
        static final long[] ns = new long[4];
        static long gateNs;
        private static long passes, startNs;

        /** Отмечает проход неба; возвращает момент начала замера гейта. */
        static long pass() {
            // Accumulates over a 60-second window. The first pass past it logs per-pass averages
            // in microseconds and starts a new window; for example, 3600 passes with gateNs = 7.2
            // ms show a gate cost of 2.00 µs.
            long now = System.nanoTime();
            if (startNs == 0) startNs = now;
            passes++;
            if (now - startNs < 60_000_000_000L) return now;
            // Floored at 1 so the averages never divide by zero.
            double per = Math.max(1, passes);
            long sum = gateNs + ns[0] + ns[1] + ns[2] + ns[3];
            DaldelinWeatherClient.LOGGER.info(String.format(Locale.ROOT,
                    "[DaldelinWeather] время тел неба за %.0f с: проходов неба %d; на проход, мкс: " +
                            "решение %.2f, солнце %.2f, Мангунс %.2f, Сектур %.2f, Эмилсон %.2f, всего %.2f; отсечение %s",
                    (now - startNs) / 1e9, passes,
                    gateNs / per / 1e3, ns[0] / per / 1e3, ns[1] / per / 1e3,
                    ns[2] / per / 1e3, ns[3] / per / 1e3, sum / per / 1e3,
                    !ON ? "выключено флагом" : failed ? "выключено сбоем"
                            : CHECK ? "самопроверка (замер искажён)" : String.valueOf(gateLogged)));
            Arrays.fill(ns, 0L);
            gateNs = 0; passes = 0; startNs = now;
            return System.nanoTime();
        }
    }

    /**
     * Самопроверка: на каждое проверяемое тело — запрос GL_SAMPLES_PASSED из
     * кольца в 32 слота. Отсечённое тело не должно дать ни одного сэмпла.
     */
    private static final class Check {

        /**
         * 32 query slots are reused in a ring, so up to 32 results can be in flight at once.
         */
        private static final int RING = 32;
        private static int[] ids;
        private static final int[] slotBody = new int[RING];
        private static final boolean[] slotCulled = new boolean[RING];
        private static final boolean[] pending = new boolean[RING];
        private static final float[][] slotBox = new float[RING][5];
        private static final String[] slotPack = new String[RING];
        private static final float[] slotMargin = new float[RING];
        private static int head = 0;
        private static int active = -1;

        private static long checked, culledChecked, mismatches, noQuery, logged;
        private static final long[] controls = new long[4];
        private static final long[] controlsWithSamples = new long[4];

        /** true — запрос поставлен, парный end() обязателен. */
        static boolean begin(int body, boolean culledNow) {
            // Query names are created lazily on first use, which needs the GL context of the
            // render thread; after destroy() they are created again.
            if (ids == null) {
                ids = new int[RING];
                GL15.glGenQueries(ids);
            }
            // слот ещё занят несобранным запросом — пропустить замер
            int slot = head;
            // If the next slot's previous result is not ready yet, this body goes unmeasured and
            // head stays put, so the slot is retried next time.
            if (pending[slot]) {
                if (!collect(slot)) { noQuery++; return false; }
            }
            // уже идёт чужой запрос GL_SAMPLES_PASSED — не вкладывать свой
            if (GL15.glGetQueryi(GL15.GL_SAMPLES_PASSED, GL15.GL_CURRENT_QUERY) != 0) {
                noQuery++;
                return false;
            }
            slotBody[slot] = body;
            slotCulled[slot] = culledNow;
            var box = slotBox[slot];
            // outside() has just run for this body inside begin(), so the last* bounds snapshot
            // belongs to it.
            box[0] = lastMinX; box[1] = lastMaxX; box[2] = lastMinY; box[3] = lastMaxY; box[4] = lastMinW;
            slotPack[slot] = gateLogged;
            slotMargin[slot] = margin;
            GL15.glBeginQuery(GL15.GL_SAMPLES_PASSED, ids[slot]);
            active = slot;
            pending[slot] = true;
            head = (head + 1) % RING;
            return true;
        }

        static void end() {
            // A no-op when begin() did not open a query.
            if (active < 0) return;
            GL15.glEndQuery(GL15.GL_SAMPLES_PASSED);
            active = -1;
        }

        static void poll() {
            if (ids == null) return;
            // The active slot is skipped because its query is still open.
            for (int i = 0; i < RING; i++)
                if (pending[i] && i != active) collect(i);
        }

        /** true — результат собран, слот свободен. */
        private static boolean collect(int slot) {
            // Polls availability first, so collecting never stalls waiting for the GPU.
            if (GL15.glGetQueryObjecti(ids[slot], GL15.GL_QUERY_RESULT_AVAILABLE) == 0) return false;
            int samples = GL15.glGetQueryObjecti(ids[slot], GL15.GL_QUERY_RESULT);
            pending[slot] = false;
            checked++;
            if (slotCulled[slot]) {
                culledChecked++;
                if (samples != 0) {
                    mismatches++;
                    // Only the first ten mismatches are logged in detail; all of them are counted.
                    if (logged++ < 10) {
                        var box = slotBox[slot];
                        DaldelinWeatherClient.LOGGER.warn("[DaldelinWeather] самопроверка отсечения неба: РАСХОЖДЕНИЕ — {} отсечён, " +
                                        "а дал {} сэмплов; NDC x {}..{}, y {}..{}, min w {}; запас {}; решение: {}",
                                BODY[slotBody[slot]], samples, box[0], box[1], box[2], box[3], box[4], slotMargin[slot], slotPack[slot]);
                    }
                }
            } else {
                controls[slotBody[slot]]++;
                if (samples != 0) controlsWithSamples[slotBody[slot]]++;
            }
            // A full report is written every 4096 collected results.
            if (checked % 4096 == 0) report();
            return true;
        }

        private static void report() {
            DaldelinWeatherClient.LOGGER.info("[DaldelinWeather] самопроверка отсечения неба: сверено {} (отсечённых {}), " +
                    "расхождений {}; контрольных с сэмплами/контрольных: солнце {}/{}, Мангунс {}/{}, " +
                    "Сектур {}/{}, Эмилсон {}/{}; без запроса {}; отсечено/нарисовано с запуска: " +
                    "солнце {}/{}, Мангунс {}/{}, Сектур {}/{}, Эмилсон {}/{}; не квад/не тот формат {}; " +
                    "чужая программа {}; {}",
                    checked, culledChecked, mismatches,
                    controlsWithSamples[0], controls[0], controlsWithSamples[1], controls[1],
                    controlsWithSamples[2], controls[2], controlsWithSamples[3], controls[3],
                    noQuery,
                    culled[0], drawn[0], culled[1], drawn[1], culled[2], drawn[2], culled[3], drawn[3],
                    notQuad, otherProgram, gateLogged);
        }

        static void destroy() {
            // An open query is ended before its name is deleted. Pending results are dropped, not
            // collected.
            if (active >= 0) end();     // закрыть незавершённый запрос
            if (ids != null) { GL15.glDeleteQueries(ids); ids = null; }
            Arrays.fill(pending, false);
            head = 0;
        }
    }
}
