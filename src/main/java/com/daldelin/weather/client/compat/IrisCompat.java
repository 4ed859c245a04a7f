package com.daldelin.weather.client.compat;

import com.daldelin.weather.client.DaldelinWeatherClient;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Optional;
import java.util.Properties;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;

/**
 * Compatibility with Iris Shaders.
 *
 * <p>Uses Iris public API when available,
 * with fallback to internal class reflection and reading iris.properties.
 */
public final class IrisCompat {

    /**
     * Null until the first isIrisLoaded() call, then fixed for the process.
     */
    private static Boolean irisLoaded = null;

    // Cached API references for public API path
    private static Method apiGetInstance;
    private static Method apiIsShaderPackInUse;
    private static Method apiGetShaderPackName;

    private IrisCompat() {}

    public static boolean isIrisLoaded() {
        if (irisLoaded == null) {
            try {
                Class.forName("net.irisshaders.iris.api.v0.IrisApi");
                irisLoaded = true;
                DaldelinWeatherClient.LOGGER.info("[DaldelinWeather] Iris detected.");
            } catch (ClassNotFoundException e) {
                irisLoaded = false;
            }
        }
        return irisLoaded;
    }

    public static boolean areShadersActive() {
        if (!isIrisLoaded()) return false;

        // Try public API first
        try {
            resolveApi();
            // apiGetInstance stays null when IrisApi could not be resolved. Shaders are then
            // reported inactive.
            if (apiGetInstance != null) {
                Object instance = apiGetInstance.invoke(null);
                return (boolean) apiIsShaderPackInUse.invoke(instance);
            }
        } catch (Exception ignored) {}

        // Any reflection failure reports shaders as inactive. getActiveShaderPackName then returns
        // "" without trying its fallbacks.
        return false;
    }

    /**
     * Returns the active shader pack name, or empty string if no shaders active.
     * Tries multiple techniques: public API → Iris.getIrisConfig() → iris.properties file.
     */
    public static String getActiveShaderPackName() {
        // The fallbacks run only when Iris reports a pack in use. The returned name never comes
        // from a disabled config.
        if (!areShadersActive()) return "";

        // Attempt 1: Iris public API (getConfiguredShaderPackName)
        try {
            resolveApi();
            // Null when getConfiguredShaderPackName was not found. Only this attempt is skipped.
            if (apiGetShaderPackName != null) {
                Object instance = apiGetInstance.invoke(null);
                Object opt = apiGetShaderPackName.invoke(instance); // Optional<String>
                // A null return makes this call throw. The catch then falls through to the next
                // attempt.
                Method isPresent = opt.getClass().getMethod("isPresent");
                if ((boolean) isPresent.invoke(opt)) {
                    Method get = opt.getClass().getMethod("get");
                    String name = (String) get.invoke(opt);
                    DaldelinWeatherClient.LOGGER.debug("[DaldelinWeather] Iris API pack name: '{}'", name);
                    return name;
                }
            }
        } catch (Exception e) {
            DaldelinWeatherClient.LOGGER.debug("[DaldelinWeather] Iris API pack name failed: {}", e.getMessage());
        }

        // Attempt 2: Iris.getIrisConfig().getShaderPackName()
        try {
            // A ClassNotFoundException here is logged at debug level and falls through to reading
            // the file.
            Class<?> irisClass = Class.forName("net.coderbot.iris.Iris");
            Method getConfig = irisClass.getMethod("getIrisConfig");
            Object config = getConfig.invoke(null);
            Method getPackName = config.getClass().getMethod("getShaderPackName");
            Object opt = getPackName.invoke(config); // Optional<String>
            Method isPresent = opt.getClass().getMethod("isPresent");
            if ((boolean) isPresent.invoke(opt)) {
                Method get = opt.getClass().getMethod("get");
                String name = (String) get.invoke(opt);
                DaldelinWeatherClient.LOGGER.debug("[DaldelinWeather] Iris config pack name: '{}'", name);
                return name;
            }
        } catch (Exception e) {
            DaldelinWeatherClient.LOGGER.debug("[DaldelinWeather] Iris config reflection failed: {}", e.getMessage());
        }

        // Attempt 3: Read iris.properties from config folder
        try {
            // Reads the file directly as a last resort. Only a non-empty shaderPack value is
            // returned.
            File configFile = new File(class_310.method_1551().field_1697, "config/iris.properties");
            if (configFile.exists()) {
                Properties props = new Properties();
                try (FileInputStream fis = new FileInputStream(configFile)) {
                    props.load(fis);
                }
                // A missing key and an empty value are treated alike and end in the warning below.
                String name = props.getProperty("shaderPack", "");
                if (!name.isEmpty()) {
                    DaldelinWeatherClient.LOGGER.debug("[DaldelinWeather] iris.properties pack name: '{}'", name);
                    return name;
                }
            }
        } catch (Exception e) {
            DaldelinWeatherClient.LOGGER.debug("[DaldelinWeather] iris.properties read failed: {}", e.getMessage());
        }

        DaldelinWeatherClient.LOGGER.warn("[DaldelinWeather] Could not determine active shader pack name");
        return "";
    }

    /** Iris's world-rendering pipeline, or null without Iris or on error; only its identity is used. */
    public static Object pipelineObject() {
        if (!isIrisLoaded()) return null;
        try {
            Object manager = iris("getPipelineManager");
            return manager.getClass().getMethod("getPipelineNullable").invoke(manager);
        } catch (Exception e) {
            return null;
        }
    }

    /** 1 when a pack is in use, -1 when iris/optifabric is loaded but IrisApi is missing or fails, else 0. */
    public static int shaderPackState() {
        FabricLoader loader = FabricLoader.getInstance();
        boolean mod = loader.isModLoaded("iris") || loader.isModLoaded("optifabric");
        if (!isIrisLoaded()) return mod ? -1 : 0;
        try {
            resolveApi();
            return (boolean) apiIsShaderPackInUse.invoke(apiGetInstance.invoke(null)) ? 1 : 0;
        } catch (Exception e) {
            return -1;
        }
    }

    /** Iris.getCurrentPack(), or null when empty or unavailable. */
    public static Object currentPackObject() {
        if (!isIrisLoaded()) return null;
        try {
            return ((Optional<?>) iris("getCurrentPack")).orElse(null);
        } catch (Exception e) {
            return null;
        }
    }

    /** Iris's shaderpacks folder, else the game folder's shaderpacks. Never null. */
    public static Path getShaderpacksDirectory() {
        if (isIrisLoaded()) {
            try {
                return (Path) iris("getShaderpacksDirectory");
            } catch (Exception ignored) {}
        }
        return FabricLoader.getInstance().getGameDir().resolve("shaderpacks");
    }

    // Packs whose own rainbow is driven by wetness/rainStrength; lowercase, matched as PixelSky
    // matches its light packs.
    private static final String[] RAINBOW_PACKS = {"taa project", "tea"};

    /** Whether shaders are on and the active pack draws its own rainbow. */
    public static boolean packDrawsOwnRainbow() {
        if (!areShadersActive()) return false;
        String name = getActiveShaderPackName().toLowerCase(Locale.ROOT).trim();
        for (String p : RAINBOW_PACKS)
            if (name.equals(p) || name.startsWith(p + " ") || name.startsWith(p + "_")) return true;
        return false;
    }

    private static Object iris(String method) throws ReflectiveOperationException {
        return Class.forName("net.irisshaders.iris.Iris").getMethod(method).invoke(null);
    }

    private static void resolveApi() {
        // apiGetInstance doubles as the "resolved" flag. If the lookup fails it stays null, and
        // the lookup is repeated on every call.
        if (apiGetInstance != null) return; // already resolved
        try {
            Class<?> apiClass = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
            apiGetInstance = apiClass.getMethod("getInstance");
            apiIsShaderPackInUse = apiClass.getMethod("isShaderPackInUse");

            // Optional method — may be absent in some Iris builds
            try { apiGetShaderPackName = apiClass.getMethod("getConfiguredShaderPackName"); }
            catch (NoSuchMethodException ignored) {}

        } catch (Exception ignored) {}
    }

}
