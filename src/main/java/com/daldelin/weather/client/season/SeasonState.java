package com.daldelin.weather.client.season;

/**
 * Текущий сезон на клиенте: сезон, фаза и прогресс.
 *
 * <p>Поля {@code volatile}; {@link #revision()} увеличивается при каждом
 * изменении состояния, чтобы читатели могли заметить смену.
 */
public final class SeasonState {

    /** Сезон; {@code NONE} — сезона нет. */
    public enum Season {
        /**
         * The ordinals are 0..4, and SPRING..WINTER line up with the season numbers 1..4 used by
         * SeasonPalette.resolve.
         */
        NONE,
        SPRING,
        SUMMER,
        FALL,
        WINTER
    }

    private static volatile Season season = Season.NONE;
    private static volatile int phase;
    private static volatile float progress;
    private static volatile int revision;

    private SeasonState() {
    }

    public static Season season() {
        return season;
    }

    public static int phase() {
        return phase;
    }

    public static float progress() {
        return progress;
    }

    /** Активен ли сезон. */
    public static boolean active() {
        return season != Season.NONE;
    }

    /** Номер ревизии состояния; растёт при каждом изменении. */
    public static int revision() {
        return revision;
    }

    /** Записывает новое состояние; возвращает, изменилось ли оно. */
    public static boolean set(Season newSeason, int newPhase, float newProgress) {
        // Progress changes of 0.0001 or less do not count as a change.
        boolean changed = newSeason != season
                || newPhase != phase
                || Math.abs(newProgress - progress) > 0.0001f;
        // The fields are written even when nothing counted as changed, so a small progress drift
        // is stored without a new revision.
        season = newSeason;
        phase = newPhase;
        progress = newProgress;
        if (changed) {
            revision++;
        }
        return changed;
    }

    /** Сброс в состояние «без сезона». */
    public static void reset() {
        set(Season.NONE, 0, 0.0f);
    }
}
