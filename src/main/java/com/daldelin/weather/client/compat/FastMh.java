/*
 * Holds the switches and counters for the fast paths that use constant method handles. ON and
 * CHECK come from system properties that are read once at class load. fast() chooses between the
 * fast and generic paths, and tally records each comparison made in check mode. Mismatches are
 * counted per kind, only the first ten are logged, and a summary is logged every 4096 tallies.
 */
package com.daldelin.weather.client.compat;

import com.daldelin.weather.client.DaldelinWeatherClient;

public final class FastMh {

    private FastMh() {
    }

    /**
     * On by default: only the exact value "false" turns it off, and a missing property leaves it
     * on.
     */
    public static final boolean ON =
            !"false".equals(System.getProperty("votiveweather.snowFastMh"));

    /**
     * Needs ON as well as the property, which Boolean.getBoolean accepts only as "true" ignoring
     * case.
     */
    public static final boolean CHECK =
            ON && Boolean.getBoolean("votiveweather.snowFastMhCheck");

    public static boolean forceOld;

    public static boolean fast() {
        // forceOld matters only while CHECK is on, for example ON, CHECK and forceOld together
        // give false; without CHECK, fast() equals ON.
        return ON && (!CHECK || !forceOld);
    }

    /**
     * Indexes into NAMES, CHECKED and MISMATCHED, which each have three slots for these three
     * kinds.
     */
    public static final int SODIUM = 0;
    public static final int LDL = 1;
    public static final int MESH = 2;

    private static final String[] NAMES = {"готовность Sodium", "свет LDL", "сетка секции"};
    private static final long[] CHECKED = new long[3];
    private static final long[] MISMATCHED = new long[3];
    private static long total;
    private static long unchecked;
    private static long logged;

    public static void tally(int kind, boolean same, String what) {
        CHECKED[kind]++;
        if (!same) {
            MISMATCHED[kind]++;
            // logged counts mismatches across all kinds together, and the post-increment stops
            // logging after exactly ten.
            if (logged++ < 10L) {
                DaldelinWeatherClient.LOGGER.warn(
                        "[DaldelinWeather] самопроверка ручек-констант: расхождение, {}: {}",
                        NAMES[kind], what);
            }
        }
        // total counts every tally of any kind, so the summary appears at 4096, 8192 and so on.
        if (++total % 4096L == 0L) {
            report();
        }
    }

    /**
     * Counted apart from total, so skipped checks never bring the next summary closer.
     */
    public static void skipped() {
        unchecked++;
    }

    private static void report() {
        DaldelinWeatherClient.LOGGER.info(
                "[DaldelinWeather] самопроверка ручек-констант: сверено {} — {} {} (расхождений {}),"
                        + " {} {} ({}), {} {} ({}); сеток не сверено (огонь тает) {}",
                total,
                NAMES[SODIUM], CHECKED[SODIUM], MISMATCHED[SODIUM],
                NAMES[LDL], CHECKED[LDL], MISMATCHED[LDL],
                NAMES[MESH], CHECKED[MESH], MISMATCHED[MESH],
                unchecked);
    }
}
