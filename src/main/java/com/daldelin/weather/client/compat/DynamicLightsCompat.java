/*
 * Reads the held-item light level at a block position from the optional LambDynLights class
 * through a method handle that is looked up once. The level is clamped to an integer from 0 to 15.
 * When FastMh.fast() holds, blockLevel calls the exact-typed copies in Const; otherwise it uses
 * the generic handle. With FastMh.CHECK on, both paths run and their results are compared through
 * FastMh.tally. Any exception during a call nulls level, which turns the bridge off.
 */
package com.daldelin.weather.client.compat;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import net.minecraft.class_2338;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DynamicLightsCompat {

    private DynamicLightsCompat() {
    }

    private static final Logger LOGGER = LoggerFactory.getLogger("DaldelinWeather");

    private static boolean resolved;
    private static Object instance;
    private static MethodHandle level;

    private static boolean resolve() {
        // After the first call this only reports the cached outcome, and it turns false once
        // blockLevel nulls level after a failure.
        if (resolved) {
            return level != null;
        }
        resolved = true;
        try {
            Class<?> c = Class.forName("dev.lambdaurora.lambdynlights.LambDynLights");
            instance = c.getField("INSTANCE").get(null);
            level = MethodHandles.publicLookup().findVirtual(c, "getDynamicLightLevel",
                    MethodType.methodType(double.class, class_2338.class));
            LOGGER.info("[Weather] Мост к LambDynamicLights поднят — снег светится от факела в руке");
        } catch (ClassNotFoundException absent) {
            level = null;
        } catch (Throwable t) {
            level = null;
            LOGGER.warn("[Weather] Мост к LambDynamicLights не поднялся ({})", t.toString());
        }
        return level != null;
    }

    // Static final copies of the handle, adapted to an exact type so invokeExact can be used.
    private static final class Const {
        static final Object INSTANCE;
        static final MethodHandle LEVEL;
        static {
            // Runs on the first access to Const, which happens only in blockLevel after resolve()
            // succeeded, so the snapshot holds the resolved handle. Later nulling of level does
            // not change LEVEL, but blockLevel checks resolve() first.
            resolve();
            INSTANCE = instance;
            MethodHandle h = null;
            try {
                // Widening the receiver to Object lets invokeExact accept INSTANCE, whose static
                // type is Object.
                if (level != null) h = level.asType(MethodType.methodType(
                        double.class, Object.class, class_2338.class));
            } catch (Throwable t) {
                h = null;
            }
            LEVEL = h;
        }
    }

    public static int blockLevel(class_2338 pos) {
        if (!resolve()) {
            return 0;
        }
        try {
            double d;
            if (FastMh.fast() && Const.LEVEL != null) {
                d = (double) Const.LEVEL.invokeExact(Const.INSTANCE, pos);
                if (FastMh.CHECK) {
                    // Calls the generic handle as well, for comparison. Double.compare treats NaN
                    // as equal to NaN but 0.0 and -0.0 as different.
                    double old = (double) level.invoke(instance, pos);
                    boolean same = Double.compare(old, d) == 0;
                    FastMh.tally(FastMh.LDL, same, same ? null
                            : pos.method_23854() + ": прежний " + old + ", новый " + d);
                }
            } else {
                d = (double) level.invoke(instance, pos);
            }
            // Rounds up and caps at 15, so 0.1 gives 1, 7.2 gives 8 and 20.0 gives 15. NaN fails
            // the <= 0 test, but (int) NaN is 0, so NaN also gives 0.
            return d <= 0.0 ? 0 : Math.min(15, (int) Math.ceil(d));
        } catch (Throwable t) {
            // Nulling level makes resolve() return false, so every later call returns 0 at once.
            level = null;
            LOGGER.warn("[Weather] Мост к LambDynamicLights выключен после сбоя: {}", t.toString());
            return 0;
        }
    }
}
