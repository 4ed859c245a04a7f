/*
 * Tells whether a chunk's terrain is ready, asking Sodium's world renderer through method handles
 * found by name, or else checking that the chunk and its eight neighbours are loaded. The first
 * call to terrainReady runs probe once. Any failure sets both handles to null, so every later call
 * takes the fallback. The fast path reads handles copied into the nested Const holder, while the
 * old path reads the mutable fields. FastMh decides which path runs, or runs both and compares
 * them.
 */
package com.daldelin.weather.client.compat;

import com.daldelin.weather.client.DaldelinWeatherClient;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import net.minecraft.class_2902;
import net.minecraft.class_638;

/**
 * Мост к SodiumWorldRenderer.isSectionReady через рефлексию: готова ли в Sodium секция чанка.
 * Без Sodium или после сбоя — проверка загрузки чанков 3×3.
 */
public final class SodiumCompat {
    private static final String WORLD_RENDERER = "net.caffeinemc.mods.sodium.client.render.SodiumWorldRenderer";

    /**
     * Set at the start of probe, so a probe that fails is never retried.
     */
    private static boolean probed;
    private static MethodHandle instanceNullable; // () -> SodiumWorldRenderer или null
    private static MethodHandle isSectionReady; // (renderer, x, y, z) -> boolean

    private SodiumCompat() { }

    private static void probe() {
        probed = true;
        try {
            var worldRenderer = Class.forName(WORLD_RENDERER);
            var lookup = MethodHandles.publicLookup();
            // asType changes the return type and the receiver type to Object. The handles can then
            // be called with invokeExact without naming the Sodium class at compile time.
            instanceNullable = lookup.findStatic(worldRenderer, "instanceNullable",
                            MethodType.methodType(worldRenderer))
                    .asType(MethodType.methodType(Object.class));
            isSectionReady = lookup.findVirtual(worldRenderer, "isSectionReady",
                            MethodType.methodType(boolean.class, int.class, int.class, int.class))
                    .asType(MethodType.methodType(boolean.class, Object.class, int.class, int.class, int.class));
        } catch (ClassNotFoundException e) {
            // Sodium is absent, so the handles stay null and no warning is logged.
            instanceNullable = null;
            isSectionReady = null;
        } catch (Throwable t) {
            // Any other lookup failure means Sodium is present but its methods did not match, so
            // the failure is logged.
            disable(t);
        }
    }

    /**
     * Nulling the mutable fields switches both paths to loaded3x3, because terrainReadyFast checks
     * isSectionReady before it uses the constants.
     */
    private static void disable(Throwable t) {
        DaldelinWeatherClient.LOGGER.warn("[DaldelinWeather] мост готовности Sodium выключен: {}", t.toString());
        instanceNullable = null;
        isSectionReady = null;
    }

    /**
     * Хэндлы, зафиксированные в константах при первой загрузке класса, для быстрого пути.
     */
    private static final class Const {
        static final MethodHandle INSTANCE;
        static final MethodHandle READY;

        static {
            // Const can be initialised before terrainReady has probed, so it probes itself. The
            // values it copies never change afterwards.
            if (!probed) {
                probe();
            }
            INSTANCE = instanceNullable;
            READY = isSectionReady;
        }
    }

    /** Готов ли рельеф чанка; при {@link FastMh#CHECK} быстрый путь сверяется с прежним. */
    public static boolean terrainReady(class_638 world, int cx, int cz) {
        if (!probed) {
            probe();
        }

        if (!FastMh.fast()) {
            return terrainReadyOld(world, cx, cz);
        }

        boolean fresh = terrainReadyFast(world, cx, cz);

        if (FastMh.CHECK) {
            boolean reference = terrainReadyOld(world, cx, cz);
            FastMh.tally(0, reference == fresh, reference == fresh ? null
                    : "чанк " + cx + " " + cz + ": прежний " + reference + ", новый " + fresh);
        }

        return fresh;
    }

    private static boolean terrainReadyFast(class_638 world, int cx, int cz) {
        // Const.READY keeps its handle after disable, so a null isSectionReady is the only sign
        // that the bridge was switched off.
        if (isSectionReady == null || Const.READY == null) {
            return loaded3x3(world, cx, cz);
        }

        try {
            // An unloaded chunk is never ready, and Sodium is not asked about it.
            if (!world.method_2935().method_12123(cx, cz)) {
                return false;
            }

            // The cast to Object matches the exact type set by asType, and invokeExact needs that
            // exact match.
            Object r = (Object) Const.INSTANCE.invokeExact();
            if (r == null) {
                // With no renderer instance the chunk counts as not ready, rather than falling
                // back to loaded3x3.
                return false;
            }
            // Samples the chunk's centre column, so cx = 2 gives block x 40.
            int top = world.method_8624(class_2902.class_2903.field_13197, (cx << 4) + 8, (cz << 4) + 8);
            // Picks the section that holds the top block, clamped to the world bottom. A top of 70
            // gives 69 >> 4 = section 4. With a bottom of -64 and a top of -64, max(-65, -64) >> 4
            // gives section -4.
            int y = Math.max(top - 1, world.method_31607()) >> 4;
            return (boolean) Const.READY.invokeExact(r, cx, y, cz);
        } catch (Throwable t) {
            disable(t);
        }
        // Reached only after a failure, which has already disabled the bridge.
        return loaded3x3(world, cx, cz);
    }

    /** Прежний тест — для контрольной сверки {@link FastMh}. */
    private static boolean terrainReadyOld(class_638 world, int cx, int cz) {
        // Local copy, so a disable during this call cannot null the handle halfway through.
        var ready = isSectionReady;
        if (ready != null) {
            try {
                Object r = (Object) instanceNullable.invokeExact();
                if (r == null) {
                    return false;
                }
                if (!world.method_2935().method_12123(cx, cz)) {
                    return false;
                }
                int top = world.method_8624(class_2902.class_2903.field_13197, (cx << 4) + 8, (cz << 4) + 8);
                int y = Math.max(top - 1, world.method_31607()) >> 4;
                return (boolean) ready.invokeExact(r, cx, y, cz);
            } catch (Throwable t) {
                disable(t);
            }
        }
        return loaded3x3(world, cx, cz);
    }

    /** Загружены ли чанк и все его соседи 3×3. */
    private static boolean loaded3x3(class_638 world, int cx, int cz) {
        // Returns false at the first unloaded chunk of the nine.
        for (int dz = -1; dz <= 1; dz++) {
            for (int dx = -1; dx <= 1; dx++) {
                if (!world.method_2935().method_12123(cx + dx, cz + dz)) {
                    return false;
                }
            }
        }
        return true;
    }
}
