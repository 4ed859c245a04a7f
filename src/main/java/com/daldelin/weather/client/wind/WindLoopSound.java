package com.daldelin.weather.client.wind;

import net.minecraft.class_1102;
import net.minecraft.class_1113;
import net.minecraft.class_1117;
import net.minecraft.class_3414;
import net.minecraft.class_3419;

/**
 * Зацикленный звук ветра, чья громкость и питч каждый тик плавно тянутся к целевым
 * значениям. После затухания до нуля звук помечает себя завершённым.
 */
public final class WindLoopSound extends class_1102 implements class_1117 {

    // Доля сближения громкости/питча с целью за тик.
    private static final float LERP = 0.15f;

    private float targetVolume;
    /**
     * This starts at 1 to match the initial pitch, so a new sound does not glide in pitch before
     * setTarget.
     */
    private float targetPitch = 1f;
    private boolean done;

    public WindLoopSound(class_3414 event, float startVolume) {
        super(event, class_3419.field_15252, class_1113.method_43221());
        this.field_5446 = true;
        this.field_5451 = 0;
        this.field_18936 = true;
        this.field_5440 = class_1113.class_1114.field_5478;
        this.field_5449 = this.field_5450 = this.field_5439 = 0.0;
        this.field_5442 = startVolume;
        this.targetVolume = startVolume;
        this.field_5441 = 1f;
    }

    public void setTarget(float volume, float pitch) {
        this.targetVolume = volume;
        this.targetPitch = pitch;
    }

    /** Фейд в ноль; после затухания звук завершается сам. */
    public void fadeOut() {
        this.targetVolume = 0f;
    }

    /** Остановить жёстко — для shutdown'а, минуя плавный спад. */
    public void stopNow() {
        // Nothing clears done, so a stopped instance cannot be reused and a new one must be
        // created.
        this.done = true;
    }

    public float getTargetVolume() {
        return targetVolume;
    }

    @Override
    public void method_16896() {
        // Each tick closes 15% of the gap. Fading from 0.5 to below 0.002 takes about 34 ticks.
        this.field_5442 += (targetVolume - field_5442) * LERP;
        this.field_5441 += (targetPitch - field_5441) * LERP;
        // Завершаемся только когда цель нулевая и громкость уже почти затухла.
        if (targetVolume <= 0f && field_5442 < 0.002f) {
            this.done = true;
        }
    }

    @Override
    public boolean method_4793() {
        return done;
    }
}
