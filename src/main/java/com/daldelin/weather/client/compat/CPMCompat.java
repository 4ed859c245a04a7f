/*
 * Tells whether a player renders with a CustomPlayerModels model, reaching CPM purely by
 * reflection so the mod runs without it. hasCustomModel serves answers from a cache that is reset
 * whenever the world tick changes. On a miss, checkPlayer resolves the reflective handles once and
 * scans CPM's player list for the UUID. Any missing class or method, or any thrown exception,
 * yields false, and a failed resolution turns the lookup off for the session.
 */
package com.daldelin.weather.client.compat;

import com.daldelin.weather.client.DaldelinWeatherClient;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_742;

/**
 * Compatibility with CustomPlayerModels (CPM).
 *
 * <p>CPM model detection: {@code player.getModelDefinition().doRender()}, resolved
 * reflectively and cached per player for the current world tick.
 */
public final class CPMCompat {

    /**
     * Null until the first probe; afterwards holds the result of the class lookup for good.
     */
    private static Boolean cpmLoaded = null;
    /**
     * Set before the lookup starts, so resolution is attempted only once even if it throws.
     */
    private static boolean reflectionResolved = false;
    /**
     * Sticky: once true, hasCustomModel returns false without touching reflection again.
     */
    private static boolean reflectionFailed = false;

    private static Object definitionLoader;
    private static Method getPlayersMethod;
    private static Method playerGetUUIDMethod;
    private static Method playerGetModelDefMethod;
    private static Method doRenderMethod;

    /**
     * Per-tick results keyed by player UUID; both true and false results are stored, so each
     * player costs one list scan per tick.
     */
    private static final Map<UUID, Boolean> cache = new HashMap<>();
    private static long lastTick = -1;

    private CPMCompat() {}

    public static boolean isCPMLoaded() {
        if (cpmLoaded == null) {
            try {
                Class.forName("com.tom.cpm.shared.MinecraftClientAccess");
                cpmLoaded = true;
                DaldelinWeatherClient.LOGGER.info("[DaldelinWeather] CPM detected.");
            } catch (ClassNotFoundException e) {
                cpmLoaded = false;
            }
        }
        return cpmLoaded;
    }

    /**
     * Returns the player's CPM {@code doRender()} result.
     * Returns false if no CPM model, CPM not installed, or any error occurs.
     */
    public static boolean hasCustomModel(class_742 player) {
        if (!isCPMLoaded() || reflectionFailed) return false;

        // Uses 0 when the player has no world; any new tick value, e.g. 100 then 101, discards all
        // cached answers.
        long tick = player.method_37908() != null ? player.method_37908().method_8510() : 0;
        if (tick != lastTick) {
            cache.clear();
            lastTick = tick;
        }

        UUID uuid = player.method_5667();
        Boolean cached = cache.get(uuid);
        if (cached != null) return cached;

        // A failure inside checkPlayer also yields false, which stays cached until the tick
        // changes.
        boolean result = checkPlayer(uuid);
        cache.put(uuid, result);
        return result;
    }

    private static boolean checkPlayer(UUID targetUuid) {
        try {
            if (!reflectionResolved) resolveReflection();
            if (reflectionFailed) return false;

            // definitionLoader.getPlayers()
            Object playersList = getPlayersMethod.invoke(definitionLoader);
            // Anything other than a List, including null, counts as no model.
            if (!(playersList instanceof List<?> list)) return false;

            for (Object cpmPlayer : list) {
                Object uuid = playerGetUUIDMethod.invoke(cpmPlayer);
                if (!targetUuid.equals(uuid)) continue;

                // Found our player — check model definition
                Object modelDef = playerGetModelDefMethod.invoke(cpmPlayer);
                if (modelDef == null) return false; // no model loaded

                // A null return from doRender fails the unboxing cast; the exception is caught
                // below and reported as false.
                return (boolean) doRenderMethod.invoke(modelDef);
            }
            return false; // player not found in CPM list
        } catch (Exception e) {
            return false;
        }
    }

    private static void resolveReflection() {
        reflectionResolved = true;
        try {
            Class<?> mcaClass = Class.forName("com.tom.cpm.shared.MinecraftClientAccess");
            Object mca = mcaClass.getMethod("get").invoke(null);
            // A null access object or loader is treated as a permanent failure, just like a
            // missing method.
            if (mca == null) { reflectionFailed = true; return; }

            definitionLoader = mca.getClass().getMethod("getDefinitionLoader").invoke(mca);
            if (definitionLoader == null) { reflectionFailed = true; return; }

            getPlayersMethod = definitionLoader.getClass().getMethod("getPlayers");

            Class<?> playerClass = Class.forName("com.tom.cpm.shared.config.Player");
            playerGetUUIDMethod = playerClass.getMethod("getUUID");
            playerGetModelDefMethod = playerClass.getMethod("getModelDefinition");

            Class<?> modelDefClass = Class.forName("com.tom.cpm.shared.definition.ModelDefinition");
            doRenderMethod = modelDefClass.getMethod("doRender");

            DaldelinWeatherClient.LOGGER.info("[DaldelinWeather] CPM compat OK: getPlayers, Player.getUUID, Player.getModelDefinition, ModelDefinition.doRender");
        } catch (Exception e) {
            reflectionFailed = true;
            DaldelinWeatherClient.LOGGER.warn("[DaldelinWeather] CPM reflection failed: {}", e.getMessage());
        }
    }
}
