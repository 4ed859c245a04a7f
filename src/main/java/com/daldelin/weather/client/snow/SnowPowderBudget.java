package com.daldelin.weather.client.snow;

/**
 * Бюджет частиц пороши на тик: общий потолок и отдельный потолок для шагов.
 */
final class SnowPowderBudget {

    /** Всего частиц за тик. */
    static final int TOTAL = 48;

    /** Из них — от шагов. */
    static final int WALKING = 16;

    /**
     * MIN_VALUE makes the first call reset the counters.
     */
    private int tick = Integer.MIN_VALUE;
    private int used;
    private int walking;

    /** Сколько частиц можно выпустить из запрошенных; счётчики сбрасываются с новым тиком. */
    int take(int now, int requested, boolean step, int quality) {
        if (now != tick) {
            tick = now;
            used = 0;
            walking = 0;
        }
        if (requested <= 0) return 0;
        // чем выше quality, тем меньше частиц; при quality >= 2 шаги не пылят
        int desired = quality >= 2 ? (step ? 0 : Math.min(2, requested))
                : quality == 1 ? (requested + 1) / 2 : requested;
        int allowed = Math.max(0, Math.min(desired, TOTAL - used));
        // Steps are capped by both the total left and the walking share left in this tick.
        if (step) allowed = Math.min(allowed, WALKING - walking);
        used += allowed;
        if (step) walking += allowed;
        return allowed;
    }
}
