package com.daldelin.weather.client.sky;

/**
 * Клиентское состояние небесных явлений. Снаружи задаются только цели, а текущие
 * значения ПЛАВНО (lerp) подтягиваются к ним на каждом клиентском тике.
 *
 * Цели приходят двумя путями:
 *  - [apply] — полный набор от сервера;
 *  - [applyLegacyBloodMoon] — только краснота.
 */
public final class CelestialState {
    private CelestialState() {}

    // ---- цели и текущие значения --------------------------------------------
    private static int   dayOfYear       = 0;        // день года 0..364
    private static float rednessTarget   = 0f;       // целевая краснота луны (кровавая луна)
    private static float redness         = 0f;       // текущая (плавная)
    private static boolean moonVisible   = true;
    private static float moonAlpha       = 1f;       // текущая
    private static int   sekturTint      = 0;        // 0..2, 0 — без оттенка
    private static float sekturTintTarget = 0f;
    private static float sekturTintStrength = 0f;
    private static int cycleDays = 27;
    private static boolean serverDriven = false;

    private static final float LERP_SPEED = 0.01f;

    /** Вызывается каждый клиентский тик: плавно подтягиваем текущие значения к целям. */
    public static void tick() {
        // Each tick closes 1% of the remaining gap, so values approach their targets without
        // reaching them: going from 0 toward 1 gives about 0.63 after 100 ticks (1 - 0.99^100).
        redness   = lerp(redness,   rednessTarget, LERP_SPEED);
        moonAlpha = lerp(moonAlpha, moonVisible ? 1f : 0f, LERP_SPEED);
        sekturTintStrength = lerp(sekturTintStrength, sekturTintTarget, LERP_SPEED);
    }

    /** Применить пакет от сервера (меняет только цели). Цикл принимается лишь 27 или 365 дней. */
    public static void apply(int doy, float red, boolean visible, int tint, float tintStrength, int cycle) {
        // Java % keeps the sign of the dividend, so the double modulo maps any input into 0..364.
        // For example, -1 becomes 364 and 400 becomes 35.
        dayOfYear = ((doy % 365) + 365) % 365;
        rednessTarget = clamp01(red);
        moonVisible = visible;
        int newTint = Math.max(0, Math.min(2, tint));
        if (newTint != 0) sekturTint = newTint;
        // With tint index 0 the strength target is forced to 0, so an old tint fades out instead
        // of vanishing at once.
        sekturTintTarget = newTint == 0 ? 0f : clamp01(tintStrength);
        // Any other cycle length is ignored and the previous one is kept.
        if (cycle == 27 || cycle == 365) cycleDays = cycle;
        serverDriven = true;
    }

    /** Упрощённый путь: задаёт только целевую красноту. */
    public static void applyLegacyBloodMoon(boolean on, float intensity) {
        // Leaves serverDriven and all other targets untouched.
        rednessTarget = on ? clamp01(intensity) : 0f;
    }

    /** Сброс (выход с сервера/мира). Длина цикла сохраняется. */
    public static void reset() {
        serverDriven = false;
        // Current values snap to defaults here with no fade.
        rednessTarget = 0f; redness = 0f;
        moonVisible = true; moonAlpha = 1f;
        sekturTint = 0; sekturTintTarget = 0f; sekturTintStrength = 0f;
        dayOfYear = 0;
    }

    public static boolean isServerDriven() { return serverDriven; }

    // ---- чтение (для оверлеев/неба) -----------------------------------------
    public static int   getDayOfYear()        { return dayOfYear; }
    public static float getRedness()          { return redness; }
    public static float getMoonAlpha()        { return moonAlpha; }
    public static int   getSekturTint()       { return sekturTint; }
    public static float getSekturTintStrength(){ return sekturTintStrength; }
    public static int   getCycleDays()        { return cycleDays; }

    /** Индекс фазы 0..7 из дня года и длины цикла. */
    public static int getMoonPhase() {
        // cycleDays is only ever 27 or 365, so this never divides by zero. Day 100 with a 27-day
        // cycle gives 19/27 ≈ 0.70, times 8 is 5.6, so phase 5.
        double frac = (double) (dayOfYear % cycleDays) / cycleDays;
        return ((int) Math.floor(frac * 8.0)) % 8;
    }

    /** Множитель RGB диска луны: белая, при красноте — багровеет. */
    public static float moonRed()   { return 1f; }
    /**
     * redness 1 gives green 0.18 and blue 0.14; redness 0.5 gives green 0.59.
     */
    public static float moonGreen() { return lerp(1f, 0.18f, redness); }
    public static float moonBlue()  { return lerp(1f, 0.14f, redness); }

    // ---- утилиты -------------------------------------------------------------
    private static float lerp(float a, float b, float t) { return a + (b - a) * t; }
    private static float clamp01(float v) { return Math.max(0f, Math.min(1f, v)); }
}
