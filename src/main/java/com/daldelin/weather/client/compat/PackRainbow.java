package com.daldelin.weather.client.compat;

import com.daldelin.weather.client.DaldelinWeatherClient;
import com.daldelin.weather.client.rainbow.RainbowManager;

/**
 * Радуга шейдер-пака: пока пак рисует свою радугу, плавно подменяем для Iris силу дождя и
 * влажность.
 */
public final class PackRainbow {
    private static float share;
    /** Доля силы дождя, остающаяся при полной радуге пака. */
    private static final float RAIN_KEEP = 0.15f;
    private static boolean hookLogged;

    private PackRainbow() { }

    /** Тик клиента: доля растёт или падает на 0.02 за тик в пределах [0, 1]. */
    public static void tick() {
        boolean onPack = RainbowManager.isActivelyEnabled() && IrisCompat.packDrawsOwnRainbow();
        // At 0.02 per tick, a full fade in or out takes 50 ticks.
        share = Math.min(1f, Math.max(0f, share + (onPack ? 0.02f : -0.02f)));
    }

    /** Подмена {@code rainStrength}. */
    public static float rainStrength(float orig) {
        // 0.85 is 1 − RAIN_KEEP, so at full share rain is scaled to 0.15. An orig of 0.8 with
        // share 0.5 gives 0.46.
        return share <= 0f ? orig : orig * (1f - 0.85f * share);
    }

    /** Подмена {@code wetness}: не ниже текущей доли. */
    public static float wetness(float orig) {
        return share <= 0f ? orig : Math.max(orig, share);
    }

    /** Один раз пишет в лог, что подмена встала. */
    public static void hooked() {
        if (hookLogged) {
            return;
        }
        hookLogged = true;
        DaldelinWeatherClient.LOGGER.info("[DaldelinWeather] радуга пака: подмена wetness/rainStrength Iris встала");
    }
}
