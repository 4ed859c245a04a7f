package com.daldelin.weather.client.leaves;

import com.daldelin.weather.client.DaldelinWeatherClient;
import com.daldelin.weather.client.WeatherManager;
import com.daldelin.weather.client.compat.FurnitureCompat;
import com.daldelin.weather.client.util.HeightmapCache;

import java.util.SplittableRandom;

import net.minecraft.class_1058;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_3532;
import net.minecraft.class_3610;
import net.minecraft.class_3999;
import net.minecraft.class_4003;
import net.minecraft.class_4184;
import net.minecraft.class_4588;
import net.minecraft.class_638;
import net.minecraft.class_7764;

import org.joml.Quaternionf;

/** Падающий лист: берёт текстуру и тинт у листового блока, из которого родился, качается,
 *  вращается, сносится ветром, ложится на поверхность и затухает. */
public final class FallingLeafParticle extends class_4003 {

    private static final int MAX_AGE = 600;
    /** тиков лежания на поверхности: от REST_MIN до REST_MIN + REST_VAR */
    private static final int REST_MIN = 30, REST_VAR = 20;
    /** тиков затухания (альфа + масштаб) перед {@link #method_3085} */
    private static final int FADE_TICKS = 10;
    /** тяга ветра [блок/тик] при единичном {@code getEffectiveSpeed()} */
    private static final float WIND_PUSH = 0.025f;
    /** доля, на которую скорость ветра листа догоняет целевую за тик */
    private static final float WIND_FOLLOW = 0.10f;
    private static final float HALF_PI = (float) (Math.PI / 2.0);

    /**
     * Q and PROBE are shared by every leaf and overwritten on each use, so nothing may hold them
     * across calls or use them from another thread.
     */
    private static final Quaternionf Q = new Quaternionf();
    private static final net.minecraft.class_2338.class_2339 PROBE = new net.minecraft.class_2338.class_2339();

    private float u0, u1, v0, v1;         // UV выбранного окна спрайта
    private final float fall;             // базовая скорость падения [блок/тик]
    private final float swayAmp;          // амплитуда бокового качания [блок]
    private final float omega;            // приращение фазы качания за тик
    private final float spin;             // скорость рыскания за тик, со знаком
    private final float tilt0;            // средний наклон [рад]
    private final float rockAmp;          // амплитуда качания наклона [рад]
    private final float baseScale;        // масштаб до затухания
    private float phase;                  // фаза качания
    private float yaw, prevYaw;           // рыскание
    private float tilt, prevTilt;         // наклон
    private double windVX, windVZ;        // сглаженная скорость ветра [блок/тик]
    private boolean landed;
    private int rest;                     // тиков лежания до затухания (0 = не задано)
    private int fade = -1;                // <0 = жив; иначе оставшиеся тики затухания
    private int light;                    // кэш освещения, пересчитывается при движении
    int lastTick;                         // такт {@link LeafFallManager} последнего тика — по нему менеджер выкидывает зависшие частицы

    FallingLeafParticle(class_638 world, double x, double y, double z, class_1058 sprite, int tint,
                        boolean large, SplittableRandom rand) {
        super(world, x, y, z);
        method_18141(sprite);
        field_3862 = false;
        field_3844 = 0.0f;               // vanilla-гравитации нет
        field_28786 = 1.0f;
        field_3847 = MAX_AGE;

        // Window side as a share of sprite width: on a 16-pixel sprite a large leaf takes 4 pixels
        // and a small one 3.
        float frac = large ? 0.25f : 0.1875f;
        // pickWindow also fills u0..v1, which the UV getters return from the first frame on.
        int w = pickWindow(sprite, frac, rand);
        /* масштаб пропорционален доле окна в спрайте, с разбросом ±15% */
        field_17867 = baseScale = (w / (float) Math.max(1, sprite.method_45851().method_45807()))
                * 0.5f * (0.85f + rand.nextFloat() * 0.30f);
        // Both the tint and the untinted grey are dimmed to 80–95%; a tint of -1 takes the grey
        // branch.
        float shade = 0.80f + rand.nextFloat() * 0.15f;
        if (tint != -1) {
            field_3861 = ((tint >> 16) & 255) / 255.0f * shade;
            field_3842 = ((tint >> 8) & 255) / 255.0f * shade;
            field_3859 = (tint & 255) / 255.0f * shade;
        } else {
            field_3861 = field_3842 = field_3859 = shade;
        }

        // Large leaves fall about 1.5× faster, swing wider, and rock slower and less than small
        // ones.
        fall     = large ? 0.055f + rand.nextFloat() * 0.012f : 0.032f + rand.nextFloat() * 0.014f;
        swayAmp  = large ? 0.050f + rand.nextFloat() * 0.030f : 0.030f + rand.nextFloat() * 0.025f;
        omega    = large ? 0.140f + rand.nextFloat() * 0.060f : 0.160f + rand.nextFloat() * 0.080f;
        spin     = (rand.nextBoolean() ? 1.0f : -1.0f) * (0.010f + rand.nextFloat() * 0.040f);
        tilt0    = (rand.nextFloat() - 0.5f) * 0.60f;
        rockAmp  = large ? 0.45f + rand.nextFloat() * 0.25f : 0.50f + rand.nextFloat() * 0.35f;
        phase    = rand.nextFloat() * (float) (Math.PI * 2.0);
        yaw = prevYaw = rand.nextFloat() * (float) (Math.PI * 2.0);
        // Same formula as in the tick, so the first tick continues smoothly from this angle.
        tilt = prevTilt = tilt0 + rockAmp * class_3532.method_15374(phase);

        // Wind velocity starts at its target rather than zero, so a new leaf drifts with the wind
        // at once.
        float ws = WeatherManager.getEffectiveSpeed();
        windVX = WeatherManager.getWindDirX() * ws * WIND_PUSH;
        windVZ = WeatherManager.getWindDirZ() * ws * WIND_PUSH;
        // Stamped at birth so the manager does not drop the leaf before its first tick.
        lastTick = LeafFallManager.clock();
        light = super.method_3068(0.0f);
    }

    /** см. {@link #light} */
    @Override
    protected int method_3068(float tickDelta) {
        // Recomputed only where the position changes; a lying leaf keeps the value from where it
        // landed.
        return light;
    }

    /** Выбирает квадратное окно спрайта: до 4 случайных проб, берётся самое непрозрачное.
     *  Записывает UV окна и возвращает его сторону в пикселях. */
    private int pickWindow(class_1058 sprite, float frac, SplittableRandom rand) {
        class_7764 sc = sprite.method_45851();
        int w = Math.max(1, sc.method_45807()), h = Math.max(1, sc.method_45815());
        // Side is clamped to 1..min(w, h) so the nextInt bound w - win + 1 stays at least 1; on
        // 16×16 with a 4-pixel window the corner ranges over 0..12.
        int win = Math.max(1, Math.min(Math.round(frac * w), Math.min(w, h)));
        int bestX = 0, bestY = 0, best = -1;
        for (int t = 0; t < 4; t++) {
            int x = rand.nextInt(w - win + 1), y = rand.nextInt(h - win + 1);
            int n = opaque(sc, x, y, win);
            if (n > best) { best = n; bestX = x; bestY = y; }
            // Integer test for 70%: a 4×4 window stops once 12 of its 16 pixels count.
            if (n * 10 >= win * win * 7) break;     // уже ≥70% непрозрачно — достаточно
        }
        u0 = sprite.method_4580((float) bestX / w);
        u1 = sprite.method_4580((float) (bestX + win) / w);
        v0 = sprite.method_4570((float) bestY / h);
        v1 = sprite.method_4570((float) (bestY + win) / h);
        return win;
    }

    /** Число непрозрачных пикселей окна; при ошибке чтения окно считается полностью непрозрачным. */
    private static int opaque(class_7764 sc, int ox, int oy, int win) {
        try {
            int n = 0;
            for (int j = 0; j < win; j++)
                for (int i = 0; i < win; i++)
                    if (!sc.method_45810(0, ox + i, oy + j)) n++;
            return n;
        } catch (Throwable t) {
            // A full count also ends the search in pickWindow, since it passes the 70% test.
            return win * win;
        }
    }

    @Override
    public class_3999 method_18122() { return class_3999.field_17827; }

    @Override protected float method_18133() { return u0; }
    @Override protected float method_18134() { return u1; }
    @Override protected float method_18135() { return v0; }
    @Override protected float method_18136() { return v1; }

    @Override
    public void method_3070() {
        // Previous position and angles are saved before any early return, so a lying leaf
        // interpolates with no jump.
        field_3858 = field_3874;
        field_3838 = field_3854;
        field_3856 = field_3871;
        prevYaw = yaw;
        prevTilt = tilt;
        // Updated outside the try, so an early return still counts as a tick for the manager.
        lastTick = LeafFallManager.clock();

        try {
            /* затухание: альфа и масштаб уменьшаются до удаления */
            if (fade >= 0) {
                // From FADE_TICKS = 10 the alpha steps 0.9, 0.8 … 0.0 while the scale drops to
                // 40%; method_3085 runs on the eleventh tick.
                if (--fade < 0) { method_3085(); return; }
                float f = fade / (float) FADE_TICKS;
                field_3841 = f;
                field_17867 = baseScale * (0.4f + 0.6f * f);
            }

            if (landed) {                // лежащий лист не двигается, только ждёт затухания
                // rest = 0 means no timer, so a leaf that landed on cloth with its fade already
                // running is not restarted here.
                if (rest > 0 && --rest == 0) fade = FADE_TICKS;
                return;
            }

            // Age grows only while airborne; the fade < 0 guard keeps a running fade from
            // restarting. The leaf keeps moving while it fades.
            if (field_3866++ >= field_3847 && fade < 0) fade = FADE_TICKS;

            phase += omega;
            float sP = class_3532.method_15374(phase);
            float cP = class_3532.method_15362(phase);
            yaw += spin;
            tilt = tilt0 + rockAmp * sP;

            /* скорость ветра листа плавно догоняет текущий ветер */
            float ws = WeatherManager.getEffectiveSpeed();
            // Exponential approach: after 22 ticks about 90% of a wind change is followed (0.9^22
            // ≈ 0.10).
            windVX += (WeatherManager.getWindDirX() * ws * WIND_PUSH - windVX) * WIND_FOLLOW;
            windVZ += (WeatherManager.getWindDirZ() * ws * WIND_PUSH - windVZ) * WIND_FOLLOW;
            double sway = swayAmp * cP;
            double nx = field_3874 + windVX + sway * class_3532.method_15374(yaw);
            double nz = field_3871 + windVZ + sway * class_3532.method_15362(yaw);
            // Descent ranges from 0.35 to 1.3 times fall, fastest at the swing extremes where |cP|
            // = 1; a large leaf with fall 0.06 drops 0.021..0.078 per tick.
            double ny = field_3854 - fall * (0.35f + 0.95f * cP * cP);

            if (ny < field_3851.method_31607()) { method_3085(); return; }

            /* ткань мебели рядом: лист ложится на неё и сразу затухает */
            if (FurnitureCompat.coverNear()) {
                // Searches between the new height and 0.05 above the old one; NaN means no cloth
                // in that span.
                double cloth = HeightmapCache.coverAt(nx, nz, ny, field_3854 + 0.05d);
                if (!Double.isNaN(cloth)) {
                    landed = true;
                    rest = 0;
                    fade = FADE_TICKS;
                    method_3063(nx, cloth + 0.03d, nz);
                    light = super.method_3068(0.0f);
                    return;
                }
            }

            double top = surfaceAt(nx, ny, nz);
            if (!Double.isNaN(top) && ny <= top) {
                // верх намного выше листа — снос увёл его в блок: пробуем ту же колонну без сноса
                if (field_3854 < top - 0.05d) { nx = field_3874; nz = field_3871; windVX = windVZ = 0.0d; top = surfaceAt(nx, ny, nz); }
                if (!Double.isNaN(top) && ny <= top) {
                    if (field_3854 < top - 0.05d) { method_3085(); return; }   // лист и без сноса внутри блока
                    land(nx, top, nz);
                    return;
                }
            }

            method_3063(nx, ny, nz);
            light = super.method_3068(0.0f);
        } catch (Throwable t) {
            /* сбой тика убирает лист; ошибка пишется в лог один раз */
            method_3085();
            if (!failLogged) {
                failLogged = true;
                DaldelinWeatherClient.LOGGER.warn("[DaldelinWeather] листопад: тик листа упал, лист убран", t);
            }
        }
    }

    /**
     * Static and never cleared, so only the first failure of any leaf is logged.
     */
    private static boolean failLogged;

    /** Приземление: лист ложится горизонтально чуть над поверхностью и лежит
     *  от REST_MIN до REST_MIN + REST_VAR тиков. */
    private void land(double nx, double top, double nz) {
        landed = true;
        tilt = 0.0f;
        rest = REST_MIN + field_3840.method_43048(REST_VAR + 1);
        // The small lift keeps the quad out of the surface plane.
        method_3063(nx, top + 0.012d, nz);
        light = super.method_3068(0.0f);
    }

    /** Высота верха жидкости или коллизионной формы блока в точке либо {@link Double#NaN},
     *  если там воздух или пустая форма. */
    private double surfaceAt(double px, double py, double pz) {
        PROBE.method_10103(class_3532.method_15357(px), class_3532.method_15357(py), class_3532.method_15357(pz));
        class_2680 st = field_3851.method_8320(PROBE);
        if (st.method_26215()) return Double.NaN;
        /* жидкость важнее формы блока */
        class_3610 fs = st.method_26227();
        // A block holding fluid yields the fluid height, not its own shape.
        if (!fs.method_15769()) return PROBE.method_10264() + fs.method_15763(field_3851, PROBE);
        class_265 shape = st.method_26220(field_3851, PROBE);
        // An empty collision shape returns NaN like air, so the leaf keeps falling through it.
        if (shape.method_1110()) return Double.NaN;      // без коллизии — падаем дальше
        return PROBE.method_10264() + shape.method_1105(class_2350.class_2351.field_11052);
    }

    @Override
    public void method_3074(class_4588 vc, class_4184 camera, float tickDelta) {
        float yw = class_3532.method_16439(tickDelta, prevYaw, yaw);
        float tl = class_3532.method_16439(tickDelta, prevTilt, tilt);

        /* поворот: рыскание вокруг Y, затем наклон вокруг X, сдвинутый на -π/2 */
        float b = tl - HALF_PI;
        float ca = class_3532.method_15362(yw * 0.5f), sa = class_3532.method_15374(yw * 0.5f);
        float cb = class_3532.method_15362(b * 0.5f),  sb = class_3532.method_15374(b * 0.5f);
        // Written-out product of the yaw quaternion about Y and the (tilt − π/2) quaternion about
        // X; on a vector the X turn acts first.
        float qx = ca * sb, qy = sa * cb, qz = -sa * sb, qw = ca * cb;

        /* если нормаль листа и взгляд камеры по разные стороны от точки — разворачиваем квад лицом к камере */
        float st = class_3532.method_15374(tl), ct = class_3532.method_15362(tl);
        // Leaf normal; it points straight up, (0, 1, 0), when the tilt is 0.
        float nx = class_3532.method_15374(yw) * st, ny = ct, nz = class_3532.method_15362(yw) * st;
        class_243 cp = camera.method_19326();
        double dx = class_3532.method_16436(tickDelta, field_3858, field_3874) - cp.field_1352;
        double dy = class_3532.method_16436(tickDelta, field_3838, field_3854) - cp.field_1351;
        double dz = class_3532.method_16436(tickDelta, field_3856, field_3871) - cp.field_1350;
        Quaternionf cr = camera.method_23767();
        // The camera's local +Z axis, the third column of its rotation matrix.
        float cx = 2.0f * (cr.x * cr.z + cr.w * cr.y);
        float cy = 2.0f * (cr.y * cr.z - cr.w * cr.x);
        float cz = 1.0f - 2.0f * (cr.x * cr.x + cr.y * cr.y);
        double nd = nx * dx + ny * dy + nz * dz, cd = cx * dx + cy * dy + cz * dz;
        // Right-multiplies by (0, 1, 0, 0), a half turn about Y applied before the rest of the
        // rotation.
        if (nd * cd < 0.0) { float fx = -qz, fy = qw, fz = qx, fw = -qy; qx = fx; qy = fy; qz = fz; qw = fw; }

        method_60373(vc, camera, Q.set(qx, qy, qz, qw), tickDelta);
    }
}
