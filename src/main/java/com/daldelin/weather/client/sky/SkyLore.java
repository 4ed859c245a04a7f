/*
 * Static sky data and calendar arithmetic for a 365-day year, with longitudes in degrees.
 * dayOfYear turns a month index and a 1-based day into a 0-based day by summing MONTH_DAYS.
 * sunLongitude maps that day linearly onto the circle. Constellation feeds its start and end dates
 * through both methods to get its span on the ecliptic. Stars are placed relative to their
 * constellation's centre, and planets relative to the moon through an Orbit function of the day.
 */
package com.daldelin.weather.client.sky;

/**
 * Данные неба: календарь, зодиакальные созвездия, планеты и параметры орбит.
 * Долготы — в градусах, год — 365 дней.
 */
public final class SkyLore {
    private SkyLore() {}

    /** Длины месяцев, месяц с индексом 0 — первый. */
    public static final int[] MONTH_DAYS = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};

    /** День года (с нуля) по индексу месяца и дню месяца (с единицы). */
    public static int dayOfYear(int monthIndex, int day) {
        int d = 0;
        // Sums the lengths of every month before monthIndex, so monthIndex must be 0..12 or the
        // array read throws.
        for (int i = 0; i < monthIndex; i++) {
            d += MONTH_DAYS[i];
        }
        // Example: monthIndex 2, day 1 gives 31 + 28 + 1 - 1 = 59.
        return d + day - 1;
    }

    /** Долгота солнца: равномерно 360° за год. */
    public static float sunLongitude(int dayOfYear) {
        // Day 0 gives 0° and day 364 about 359.0°; nothing wraps, so a day of 365 or more gives
        // 360° or above.
        return dayOfYear / 365.0F * 360.0F;
    }

    /** Звезда: смещение по долготе от центра созвездия и широта. */
    public record Star(String name, float dLon, float lat, int rgb, int size, boolean variable) {}

    /** Созвездие занимает участок эклиптики от даты начала до даты конца. */
    public record Constellation(String name, int startMonth, int startDay, int endMonth, int endDay, Star[] stars) {
        /**
         * Example: the first zodiac entry starts at month 11, day 3, which is day 336, so this
         * returns about 331.4°.
         */
        public float lon0() {
            return SkyLore.sunLongitude(SkyLore.dayOfYear(startMonth, startDay));
        }

        /** Долгота конца; при переходе через начало года может быть больше 360. */
        public float lon1() {
            int a = SkyLore.dayOfYear(startMonth, startDay);
            int b = SkyLore.dayOfYear(endMonth, endDay);
            // An end date earlier in the year than the start means the span crosses the year
            // boundary, so a full year is added to keep the end after the start.
            if (b < a) {
                b += 365;
            }
            // Example: an end at month 0, day 7 is day 6, which becomes 371 and about 365.9°; with
            // the start at 331.4° the width is about 34.5°.
            return b / 365.0F * 360.0F;
        }

        public float center() {
            // Not wrapped to 0..360; for a span crossing the year boundary the midpoint can lie
            // above 360.
            return (lon0() + lon1()) / 2.0F;
        }

        public float width() {
            // Never negative, because lon1 is pushed past lon0 when the span wraps; equal start
            // and end dates give 0.
            return lon1() - lon0();
        }
    }

    /** Смещение планеты по долготе относительно луны в заданный день. */
    public interface Orbit {
        /**
         * Returns degrees to add to the moon's longitude for the given day.
         */
        float offsetFromMoon(int day);
    }

    /**
     * Always builds a non-variable star; note the argument order (rgb, size, dLon, lat) differs
     * from the Star record's order.
     */
    private static Star s(String name, int rgb, int size, float dLon, float lat) {
        return new Star(name, dLon, lat, rgb, size, false);
    }

    /**
     * Entries are in calendar order and each starts the day after the previous one ends, the last
     * ending where the first begins, so together they cover every day of the year once. The sixth
     * entry's single star is the only one built directly with variable set to true.
     */
    public static final Constellation[] ZODIAC = {
            new Constellation("\u041c\u0430\u043d\u0442\u0438\u044f \u0424\u043b\u043e\u0440\u044d\u043d\u0434\u0430", 11, 3, 0, 7,
                    new Star[]{s("\u0424\u0438\u0431\u0443\u043b\u0430", 16770976, 2, -6.0F, 2.0F),
                            s("\u0421\u0430\u043d\u0433\u043b\u0435\u0441", 16743018, 2, 7.0F, -3.0F),
                            s("\u0410\u043d\u0442\u0440\u0435\u0441", 16769162, 3, -2.0F, -7.0F)}),
            new Constellation("\u041f\u0443\u0441\u0442\u044b\u043d\u043d\u0438\u043a", 0, 8, 1, 8,
                    new Star[]{s("\u0410\u0445\u0435\u043f\u0440\u0443\u0441", 16756848, 3, -11.0F, 1.0F),
                            s("\u041f\u0435\u0440\u0448\u0443\u043a", 10469631, 2, 11.0F, -1.0F)}),
            new Constellation("\u0420\u043e\u0437\u0430", 1, 9, 1, 28,
                    new Star[]{s("\u042d\u043b\u0438\u0437\u0430", 11061503, 3, -3.0F, 3.0F)}),
            new Constellation("\u041f\u043b\u0443\u0433", 2, 1, 2, 31,
                    new Star[]{s("\u041b\u0435\u043c\u0435\u0445", 16777215, 3, -9.0F, -3.0F),
                            s("\u0420\u0430\u043b\u044c\u043d\u0438\u043a", 16770976, 2, -1.0F, 1.0F),
                            s("\u041a\u043e\u043c", 16743018, 1, 7.0F, 5.0F)}),
            new Constellation("\u0418\u0441\u0442\u043e\u0447\u043d\u0438\u043a", 3, 1, 3, 28,
                    new Star[]{s("\u041a\u0435\u0440\u043f\u0448\u0443", 11061503, 2, -5.0F, 4.0F),
                            s("\u0423\u043d\u0448\u0443", 11061503, 2, 0.0F, 5.0F),
                            s("\u0410\u043f\u0440\u0435\u043d\u043a\u0443", 11061503, 2, 5.0F, 3.0F)}),
            new Constellation("\u041c\u0430\u0441\u043a\u0430 \u0421\u043c\u0435\u0440\u0442\u0438", 3, 29, 4, 29,
                    new Star[]{new Star("\u0421\u0430\u043a\u0448\u0438\u0430\u0440", 0.0F, 2.0F, 16734794, 3, true)}),
            new Constellation("\u0414\u0435\u0441\u043d\u0438\u0446\u0430", 4, 30, 5, 30,
                    new Star[]{s("\u041f\u0435\u0440\u0441\u0442", 16777215, 2, 9.0F, 4.0F),
                            s("\u0417\u0430\u043f\u044f\u0441\u0442\u044c\u0435", 16770976, 2, -8.0F, -2.0F)}),
            new Constellation("\u0414\u0440\u0430\u043a\u043e\u043d", 6, 1, 7, 2,
                    new Star[]{s("\u0418\u0435\u043d\u0442", 16743018, 2, -6.0F, 5.0F),
                            s("\u041e\u0444\u0435\u043b\u043b\u0430", 10469631, 2, -2.0F, 7.0F),
                            s("\u0410\u0440\u0431\u0438\u043d\u0430", 16769162, 2, 3.0F, 6.0F)}),
            new Constellation("\u041f\u0430\u043b\u0430\u0434\u0438\u043d", 7, 3, 8, 12,
                    new Star[]{s("\u0413\u0430\u043b\u0435\u0430", 16777215, 2, 0.0F, 9.0F),
                            s("\u041f\u0443\u043d\u043a\u0442\u0443\u043c", 15266047, 2, 14.0F, -6.0F),
                            s("\u041b\u043e\u0440\u0443\u043c", 16770976, 1, -4.0F, -2.0F),
                            s("\u042d\u043c\u0431\u043b\u0435\u043c\u0430", 16777215, 3, 0.0F, 1.0F)}),
            new Constellation("\u041f\u0440\u0435\u0441\u0442\u043e\u043b", 8, 13, 8, 30,
                    new Star[]{s("\u041c\u0430\u043b\u0438\u043a\u043e\u0441", 16774352, 3, 0.0F, 1.0F),
                            s("\u0422\u043e\u0440\u0438\u0443\u043c", 16777215, 1, 4.0F, 4.0F),
                            s("\u041e\u0441\u0442\u0440\u043e\u0432\u0438\u0443\u043c", 16743018, 2, -2.0F, -5.0F)}),
            new Constellation("\u0414\u0440\u0435\u0432\u043e", 9, 1, 9, 31,
                    new Star[]{s("\u0428\u0435\u043c\u044f\u043a\u043e\u0438\u0441", 16777215, 2, 6.0F, 6.0F),
                            s("\u0414\u0435\u043d\u0434\u0440\u0443\u043c", 16738906, 3, 0.0F, -3.0F)}),
            new Constellation("\u0413\u043e\u043d\u0435\u0446", 10, 1, 11, 2,
                    new Star[]{s("\u041f\u0435\u0447\u0430\u0442\u044c", 15266047, 2, -4.0F, 2.0F),
                            s("\u0421\u043a\u0440\u0438\u0436\u0430\u043b\u044c", 16770976, 1, 4.0F, -2.0F)})};

    public record Planet(String name, int rgb, int size, float lat, Orbit orbit) {}

    /**
     * The first orbit swings between 138° and 222° with a 224-day period, e.g. day 56 gives 180 +
     * 42 = 222. The others advance linearly from a start angle, e.g. the second at day 115 gives
     * 180 + 40 = 220.
     */
    public static final Planet[] PLANETS = {
            // колеблется вокруг точки напротив луны
            new Planet("\u0412\u0435\u0440\u0437\u0435\u043b\u043b", 16774358, 3, 2.0F,
                    d -> 180.0F + 42.0F * (float) Math.sin(6.283185307179586 * d / 224.0)),
            new Planet("\u0424\u0435\u0440\u0440\u043e\u0441", 16750190, 2, -3.0F,
                    d -> (d / 230.0F * 360.0F + 40.0F) % 360.0F),
            new Planet("\u0424\u043b\u043e\u0440\u043e\u043d", 16771262, 3, 1.0F,
                    d -> (d / 900.0F * 360.0F + 300.0F) % 360.0F),
            new Planet("\u041c\u0430\u0440\u0443\u043d", 10534655, 1, -1.0F,
                    d -> (d / 1500.0F * 360.0F + 110.0F) % 360.0F)};

    public static final float SEKTUR_TRAIL_DEG = 30.0F;
    public static final float SEKTUR_LAT_DEG = 8.0F;
    public static final float EMILSON_LAT_DEG = -12.0F;
    public static final float MOON_K = 20.0F;
    public static final float SEKTUR_K = 14.0F;
    public static final float EMILSON_K = 5.0F;

    /** Смещение Эмильсона по долготе: полный оборот за 76 дней. */
    public static float emilsonOffset(int dayOfYear) {
        // Example: day 0 gives 75° and day 19 gives 90 + 75 = 165°; the modulo keeps non-negative
        // days within 0..360.
        return (dayOfYear / 76.0F * 360.0F + 75.0F) % 360.0F;
    }
}
