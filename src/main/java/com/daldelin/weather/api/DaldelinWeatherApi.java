/*
 * Exposes a static facade for scene-driven weather. Calls are forwarded to SceneControl,
 * SceneEmitters and WeatherManager. The public SceneWeather and Emitter enums are mapped onto the
 * internal SceneControl.Layer and SceneEmitters.Kind values, so callers pass only this class's own
 * types. describe() joins the state strings of the backends into one line.
 */
package com.daldelin.weather.api;

import com.daldelin.weather.client.WeatherManager;
import com.daldelin.weather.client.scene.SceneControl;
import com.daldelin.weather.client.scene.SceneEmitters;

import java.util.Locale;

import net.minecraft.class_310;

public final class DaldelinWeatherApi {

    /**
     * Reported as the "v" number at the head of describe().
     */
    public static final int VERSION = 1;

    private DaldelinWeatherApi() {
    }

    public static void setExternalClock(boolean owned) {
        SceneControl.setExternalClock(owned);
    }

    public static void tickVisual() {
        // WeatherManager.tickVisual is reached only while class_310.method_1551().field_1687 is
        // non-null; otherwise the call does nothing.
        if (class_310.method_1551().field_1687 == null) {
            return;
        }
        WeatherManager.tickVisual();
    }

    public static void setPartialTick(float partialTick) {
        SceneControl.setPartialTick(partialTick);
    }

    public enum SceneWeather {
        NONE, RAIN, BLIZZARD, ASH, MIST
    }

    public static void setSceneWeather(SceneWeather kind, float intensity) {
        // A null kind is treated as NONE, so setSceneWeather(null, 0.5f) sets
        // SceneControl.Layer.NONE with intensity 0.5 instead of throwing.
        SceneControl.Layer layer = switch (kind == null ? SceneWeather.NONE : kind) {
            case NONE     -> SceneControl.Layer.NONE;
            case RAIN     -> SceneControl.Layer.RAIN;
            case BLIZZARD -> SceneControl.Layer.BLIZZARD;
            case ASH      -> SceneControl.Layer.ASH;
            case MIST     -> SceneControl.Layer.MIST;
        };
        SceneControl.setLayer(layer, intensity);
    }

    public static void setWindSoundsSuppressed(boolean suppressed) {
        SceneControl.setWindSoundsSuppressed(suppressed);
    }

    public static void setTeleportGuard(boolean grace) {
        SceneControl.setTeleportGuard(grace);
    }

    public enum Emitter {
        DUST, LEAVES, DRIP, STEAM
    }

    public static void putEmitter(long id, Emitter kind, double x, double y, double z,
                                  float nx, float ny, float nz, int sizePct,
                                  int intensityPct, int rgb, long seed, int prewarmTicks) {
        // Unlike setSceneWeather, a null kind is not mapped to a default: the call returns without
        // touching SceneEmitters.
        if (kind == null) {
            return;
        }
        // The switch has no default branch, so adding an Emitter constant without a matching case
        // stops compilation.
        SceneEmitters.Kind emitterKind = switch (kind) {
            case DUST   -> SceneEmitters.Kind.DUST;
            case LEAVES -> SceneEmitters.Kind.LEAVES;
            case DRIP   -> SceneEmitters.Kind.DRIP;
            case STEAM  -> SceneEmitters.Kind.STEAM;
        };
        // All arguments are passed on unchanged, and id is the key that removeEmitter later uses.
        SceneEmitters.put(id, emitterKind, x, y, z, nx, ny, nz, sizePct, intensityPct, rgb, seed, prewarmTicks);
    }

    public static void removeEmitter(long id) {
        SceneEmitters.remove(id);
    }

    public static void clearEmitters() {
        SceneEmitters.clear();
    }

    public static int sceneParticles() {
        return SceneEmitters.particles();
    }

    public static String describe() {
        // Locale.ROOT keeps the decimal separator a dot whatever the system locale, so a time of
        // 3.14159 prints as " time=3.14".
        return "DaldelinWeatherApi v" + VERSION + ": " + SceneControl.describe()
                + String.format(Locale.ROOT, " time=%.2f", WeatherManager.getTime())
                + " | " + SceneEmitters.describe();
    }
}
