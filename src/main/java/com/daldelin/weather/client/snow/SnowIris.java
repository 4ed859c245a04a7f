/*
 * Connects the snow pass to Iris only through reflection and method handles, resolved once on
 * first use, so it also runs when Iris is absent. formatSignature reports whether a shader pack is
 * active, ids returns Iris's block-state id map, and begin and end wrap buffer writes with a block
 * id on builders of Iris's class. Any bridge failure sets bridgeBroken, after which ids, begin and
 * end do nothing. The pack check fails over separately, to IrisCompat.
 */
package com.daldelin.weather.client.snow;

import com.daldelin.weather.client.DaldelinWeatherClient;
import com.daldelin.weather.client.compat.FastMh;
import com.daldelin.weather.client.compat.IrisCompat;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Method;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2680;
import net.minecraft.class_287;

/**
 * Связь снежного прохода с Iris через рефлексию: состояние шейдерпака
 * и мост для записи id блока в буфер.
 */
final class SnowIris {

    private SnowIris() {}

    private static boolean resolved;

    /**
     * Null when the quick check is missing or has failed once; formatSignature then asks
     * IrisCompat.
     */
    private static Method packInUse;

    private static boolean irisLoaded;

    /** После первой ошибки мост больше не используется. */
    private static boolean bridgeBroken;
    /**
     * Receiver for getIds, read from the INSTANCE static field.
     */
    private static Object settings;
    private static MethodHandle getIds;
    /**
     * Builders must be instances of this class before begin or end is invoked on them.
     */
    private static Class<?> sensitive;
    private static MethodHandle begin;
    private static MethodHandle end;

    /**
     * Two separate try blocks, so losing the quick pack check does not disable the id bridge, and
     * vice versa. Without Iris the bridge is marked broken at once, so the other methods return
     * early.
     */
    private static void resolve() {
        if (resolved) return;
        resolved = true;
        irisLoaded = FabricLoader.getInstance().isModLoaded("iris");
        if (!irisLoaded) { bridgeBroken = true; return; }
        try {
            packInUse = Class.forName("net.irisshaders.iris.Iris")
                    .getMethod("isPackInUseQuick");
        } catch (Throwable t) {
            packInUse = null;
            DaldelinWeatherClient.LOGGER.warn("[DaldelinWeather] снег: нет Iris.isPackInUseQuick ({}), пак — по IrisApi",
                    t.toString());
        }
        try {
            var lookup = MethodHandles.publicLookup();
            Class<?> ws = Class.forName(
                    "net.irisshaders.iris.shaderpack.materialmap.WorldRenderingSettings");
            settings = ws.getField("INSTANCE").get(null);
            // publicLookup sees only public members, and the exact signatures must match;
            // otherwise lookup throws and the bridge is disabled.
            getIds = lookup.findVirtual(ws, "getBlockStateIds",
                    MethodType.methodType(Object2IntMap.class));
            sensitive = Class.forName(
                    "net.irisshaders.iris.vertices.BlockSensitiveBufferBuilder");
            begin = lookup.findVirtual(sensitive, "beginBlock",
                    MethodType.methodType(void.class,
                            int.class, byte.class, byte.class, int.class, int.class, int.class));
            end = lookup.findVirtual(sensitive, "endBlock",
                    MethodType.methodType(void.class));
        } catch (Throwable t) {
            bridgeBroken = true;
            DaldelinWeatherClient.LOGGER.warn("[DaldelinWeather] снег: мост к Iris недоступен ({}), снег без id блока",
                    t.toString());
        }
    }

    /** -1 — Iris нет, 1 — шейдерпак включён, 0 — выключен. */
    static int formatSignature() {
        // Example: Iris present and the quick method throws once; it is dropped, and this and
        // later calls use IrisCompat.
        resolve();
        if (!irisLoaded) return -1;
        if (packInUse != null) {
            try {
                return ((Boolean) packInUse.invoke(null)) ? 1 : 0;
            } catch (Throwable t) {
                packInUse = null;
                DaldelinWeatherClient.LOGGER.warn("[DaldelinWeather] снег: Iris.isPackInUseQuick упал ({}), пак — по IrisApi",
                        t.toString());
            }
        }
        return IrisCompat.areShadersActive() ? 1 : 0;
    }

    /**
     * Returns null when the bridge is broken; a failed call disables the bridge for the rest of
     * the session.
     */
    @SuppressWarnings("unchecked")
    static Object2IntMap<class_2680> ids() {
        resolve();
        if (bridgeBroken || getIds == null) return null;
        try {
            return (Object2IntMap<class_2680>) getIds.invoke(settings);
        } catch (Throwable t) {
            failBridge(t);
            return null;
        }
    }

    /** -1, если карты нет или блок в ней не нумерован. */
    static int id(Object2IntMap<class_2680> ids, class_2680 state) {
        return ids == null ? -1 : ids.getOrDefault(state, -1);
    }

    /** Хэндлы с точными типами для invokeExact. */
    private static final class Const {
        /**
         * The holder's static initializer runs on first access, after resolve(). It adapts the
         * handles to the exact types used at the call sites, since invokeExact fails when call and
         * handle types differ.
         */
        static final MethodHandle BEGIN;
        static final MethodHandle END;
        static {
            resolve();
            MethodHandle b = null, e = null;
            try {
                if (begin != null)
                    b = begin.asType(MethodType.methodType(void.class,
                            class_287.class, int.class,
                            byte.class, byte.class, int.class, int.class, int.class));
                if (end != null)
                    e = end.asType(MethodType.methodType(void.class,
                            class_287.class));
            } catch (Throwable t) { b = null; e = null; }
            // After any adaptation error both stay null, and begin and end fall back to plain
            // invoke.
            BEGIN = b;
            END = e;
        }
    }

    static void begin(class_287 builder, int id, int luminance, int x, int y, int z) {
        // begin is set only after sensitive was resolved, so the isInstance call never sees a null
        // class.
        if (bridgeBroken || begin == null || !sensitive.isInstance(builder)) return;
        try {
            // The first byte is always 0 and luminance is narrowed to a byte; plain invoke
            // converts types on every call, which invokeExact avoids.
            if (FastMh.fast() && Const.BEGIN != null)
                Const.BEGIN.invokeExact(builder, id, (byte) 0, (byte) luminance, x, y, z);
            else
                begin.invoke(builder, id, (byte) 0, (byte) luminance, x, y, z);
        } catch (Throwable t) { failBridge(t); }
    }

    static void end(class_287 builder) {
        // Same guards as begin, so end is skipped for builders begin skipped.
        if (bridgeBroken || end == null || !sensitive.isInstance(builder)) return;
        try {
            if (FastMh.fast() && Const.END != null) Const.END.invokeExact(builder);
            else end.invoke(builder);
        } catch (Throwable t) { failBridge(t); }
    }

    private static void failBridge(Throwable t) {
        // Only the first failure is logged; later ones return here.
        if (bridgeBroken) return;
        bridgeBroken = true;
        DaldelinWeatherClient.LOGGER.warn("[DaldelinWeather] снег: мост к Iris отключён: {}", t.toString());
    }
}
