package com.daldelin.weather.client.wind;

import com.daldelin.weather.client.WeatherManager;
import com.daldelin.weather.client.config.DaldelinWeatherConfig;
import com.daldelin.weather.client.scene.SceneControl;
import com.daldelin.weather.client.util.HeightmapCache;

import net.minecraft.class_1109;
import net.minecraft.class_1113;
import net.minecraft.class_310;
import net.minecraft.class_3414;
import net.minecraft.class_3419;
import net.minecraft.class_3532;

/**
 * Двухслойный кроссфейд звука ветра по эффективной скорости и силе густа из
 * {@link WeatherManager}.
 *
 * <p>Два зацикленных слоя:
 * <ul>
 *   <li>BASE — свист среднего ветра; громкость растёт с эффективной скоростью.</li>
 *   <li>STRONG — вой сильного ветра; включается в полосе кроссфейда и полностью
 *       звучит только у верха скорости.</li>
 * </ul>
 * Густ — разовый порыв, проигрывается отдельным звуком, когда сила густа резко растёт.
 *
 * <p>Слой, чья громкость ниже {@code PLAY_THRESHOLD}, затухает до нуля и снимается.
 * Под крышей громкость плавно опускается до {@code SHELTER}, на высоте — растёт.
 */
public final class WindSoundManager {

    // Порог слышимости по эффективной скорости: ниже START — тишина,
    // до FULL — линейный фейд-ин.
    private static final float START = 0.25f;
    private static final float FULL = 1.0f;

    // Полоса кроссфейда BASE→STRONG по эффективной скорости.
    private static final float MIX_LO = 0.8f;
    private static final float MIX_HI = 2.0f;
    // Floor keeps BASE audible through the crossfade, like two winds mixing.
    // Пол держит BASE слышимым сквозь кроссфейд, как два ветра смешиваются.
    private static final float A_FLOOR = 0.35f;

    // Loudness tracks speed continuously after audibility: a strong flat wind
    // isn't quiet just because it sits above the breeze/storm crossfade band.
    // 0.55 at audibility rises to full loudness around 2.0 speed.
    // Громкость следует скорости непрерывно после слышимости: сильный ровный ветер
    // не тихий лишь потому, что стоит выше полосы кроссфейда.
    // 0.55 у слышимости → полная громкость к ~2.0.
    private static final float LOUD_MIN = 0.55f;
    private static final float VOL_A = 1.0f;
    private static final float VOL_B = 1.0f;

    private static final float GUST_VOL = 0.85f;

    // Множитель громкости под крышей (игрок ниже верхнего блока колонки).
    private static final float SHELTER = 0.3f;

    // Надбавка громкости на высоте: до +HEIGHT_BOOST между HEIGHT_BASE и HEIGHT_TOP.
    private static final float HEIGHT_BOOST = 0.5f;
    private static final int HEIGHT_BASE = 64;
    private static final int HEIGHT_TOP = 256;

    // Питч STRONG-слоя растёт со скоростью: от PITCH_MIN на PITCH_SPAN.
    private static final float PITCH_MIN = 0.92f;
    private static final float PITCH_SPAN = 0.16f;

    // Громкость ниже этого порога считается тишиной.
    private static final float PLAY_THRESHOLD = 0.01f;

    /** Минимальный прирост силы густа за тик, запускающий порыв. */
    private static final float GUST_TRIGGER = 0.05f;
    /** Скорость сглаживания множителя укрытия за тик. */
    private static final float SHELTER_LERP = 0.05f;
    /** Тики после запуска слоя, в течение которых он не проверяется на воспроизведение. */
    private static final int PLAY_GRACE = 20;

    private static WindLoopSound base;   // medium wind
    private static WindLoopSound strong; // high-wind howl
    private static int baseAge, strongAge;
    private static float prevGust;

    private WindSoundManager() {}

    private static float shelterMul = 1.0f;

    public static void tick() {
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null || mc.field_1724 == null || !DaldelinWeatherConfig.windSounds
                || SceneControl.windSoundsSuppressed()) {
            // This also runs every tick while the world is gone or sounds are off. With both
            // layers null it only resets state.
            stopAll();
            return;
        }

        float eff = WeatherManager.getEffectiveSpeed();

        // Укрытие и высота игрока.
        int px = class_3532.method_15357(mc.field_1724.method_23317());
        int pz = class_3532.method_15357(mc.field_1724.method_23321());
        
        int topY = HeightmapCache.getTopY(px, pz);
        // The player counts as exposed from two blocks below the column top upward.
        boolean exposed = mc.field_1724.method_23318() >= topY - 2;
        // The multiplier moves 5% of the way per tick toward 1.0 or SHELTER, so walking under a
        // roof fades gradually.
        shelterMul += ((exposed ? 1.0f : SHELTER) - shelterMul) * SHELTER_LERP;
        
        // Height boost: 1.0 до Y=64, линейно до 1.5 к Y=256.
        float heightMul = 1.0f + class_3532.method_15363(
                (float) (mc.field_1724.method_23318() - HEIGHT_BASE) / (HEIGHT_TOP - HEIGHT_BASE), 0f, 1f)
                * HEIGHT_BOOST;

        float env = shelterMul * heightMul * DaldelinWeatherConfig.windVolume;

        // Слышимость: 0 до START, линейно до 1 к FULL.
        float audible = clamp01((eff - START) / (FULL - START));
        // Доля кроссфейда BASE→STRONG.
        float mix = clamp01((eff - MIX_LO) / (MIX_HI - MIX_LO));
        // Loudness: grows with effective speed from LOUD_MIN, tops out at full by ~2.0.
        float loud = LOUD_MIN + (1f - LOUD_MIN) * clamp01(eff / 2f);
        // Equal-power mix of BASE/STRONG preserves perceived loudness across the
        // breeze→storm fade; BASE only drops to A_FLOOR at full STRONG.
        float theta = mix * (float) (Math.PI / 2);
        // At eff 1.4 mix is 0.5, and cos = sin ≈ 0.707. BASE gets 0.35 + 0.65 × 0.707 ≈ 0.81 while
        // STRONG gets 0.707.
        float aMix = A_FLOOR + (1f - A_FLOOR) * class_3532.method_15362(theta);
        float volA = audible * loud * aMix * VOL_A * env;
        float volB = audible * loud * class_3532.method_15374(theta) * VOL_B * env;
        // Pitch reaches 0.92 + 0.16 = 1.08 at eff 2.2 and stays there.
        float pitchB = PITCH_MIN + PITCH_SPAN * clamp01(eff / (MIX_HI + 0.2f));

        // Ages grow before driveLayer, so the grace check sees the count including this tick.
        baseAge++; strongAge++;
        WindLoopSound prevBase = base, prevStrong = strong;
        base = driveLayer(base, WindSounds.BASE, volA, 1.0f, baseAge);
        strong = driveLayer(strong, WindSounds.STRONG, volB, pitchB, strongAge);
        // Новый инстанс — возраст отсчитывается заново.
        if (base != prevBase) baseAge = 0;
        if (strong != prevStrong) strongAge = 0;

        float gust = WeatherManager.getGustStrength();
        // Only a rise of more than 0.05 in one tick plays a gust. A steady or slowly climbing
        // strength stays silent.
        if (gust > prevGust + GUST_TRIGGER) {
            float vol = Math.min(1f, gust) * GUST_VOL * env;
            if (vol > PLAY_THRESHOLD) {
                mc.method_1483().method_4873(new class_1109(
                        WindSounds.GUST.method_14833(), class_3419.field_15252, vol,
                        0.9f + mc.field_1687.field_9229.method_43057() * 0.2f,
                        class_1113.method_43221(), false, 0,
                        class_1113.class_1114.field_5478, 0.0, 0.0, 0.0, true));
            }
        }
        // This updates every tick, so a slow climb never adds up to a trigger.
        prevGust = gust;
    }

    /** Ведёт один зацикленный слой к громкости и питчу; возвращает активный инстанс или null. */
    private static WindLoopSound driveLayer(WindLoopSound cur, class_3414 event,
                                            float vol, float pitch, int age) {
        class_310 mc = class_310.method_1551();
        // Тихий слой затухает и снимается после завершения.
        if (vol < PLAY_THRESHOLD) {
            if (cur == null) return null;
            cur.fadeOut();
            // The fading instance is kept until it reports done. Returning null then lets the next
            // loud tick start a fresh one.
            return cur.method_4793() ? null : cur;
        }
        // После окна PLAY_GRACE слой, который звуковая система уже не играет,
        // заменяется новым.
        if (cur != null && !cur.method_4793() && age > PLAY_GRACE
                && !mc.method_1483().method_4877(cur)) {
            cur = null;
        }
        if (cur == null || cur.method_4793()) {
            // The layer starts at its target volume, so a new layer has no fade-in.
            cur = new WindLoopSound(event, vol);
            cur.setTarget(vol, pitch);
            mc.method_1483().method_4873(cur);
            return cur;
        }
        cur.setTarget(vol, pitch);
        return cur;
    }

    public static void stopAll() {
        class_310 mc = class_310.method_1551();
        if (base != null) {
            base.stopNow();
            mc.method_1483().method_4870(base);
            base = null;
        }
        if (strong != null) {
            strong.stopNow();
            mc.method_1483().method_4870(strong);
            strong = null;
        }
        // With prevGust at 0, the first tick after a stop plays a gust if the strength is already
        // above GUST_TRIGGER.
        prevGust = 0f;
        shelterMul = 1.0f;
        baseAge = strongAge = 0;
    }

    private static float clamp01(float v) {
        return v < 0f ? 0f : (v > 1f ? 1f : v);
    }
}
