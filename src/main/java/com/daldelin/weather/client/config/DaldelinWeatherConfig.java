/*
 * Holds the weather mod's settings as public static fields and persists them as pretty-printed
 * JSON in the Fabric config directory. load reads the file into the private Data mirror and copies
 * every value into the statics. It then runs version-gated one-off edits to Sodium Extra's options
 * file and rewrites the config when the stored version predates 9. save goes the other way,
 * copying the statics into a fresh Data stamped with CURRENT_VERSION. Any field added here must
 * also be added to Data and to both copy blocks, or it will not survive a restart.
 */
package com.daldelin.weather.client.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.daldelin.weather.client.DaldelinWeatherClient;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import net.fabricmc.loader.api.FabricLoader;

public class DaldelinWeatherConfig {
    /**
     * Live values are read through these statics; load overwrites them, and save writes whatever
     * they hold at that moment.
     */
    public static boolean customClouds = true;
    public static boolean sunRays = true;
    public static boolean footprints = true;
    public static boolean icyCrust = true;
    public static boolean snowField = true;
    public static boolean snowyPlants = true;
    public static boolean chimneySmoke = true;
    public static float chimneySmokeQuality = 1.0f;
    public static float smokeSpread = 0.3f;
    public static float smokeSoftness = 4.0f;
    public static float smokeTexel = 0.22f;
    /** "off", "light" (taa_light.fsh) or "full" (taa.fsh). */
    public static String taaMode = "off";
    public static boolean seasonColors = true;
    public static boolean windSounds = true;
    public static float windVolume = 1.0f;
    public static boolean leafFall = true;
    public static boolean customSky = true;

    /**
     * Only the exact string "light" selects the light variant, while isTaaEnabled treats every
     * value except "off" as on, so "full" is enabled but not light, and an unknown value such as
     * "med" also counts as enabled.
     */
    public static boolean isTaaLight() { return "light".equals(taaMode); }
    public static boolean isTaaEnabled() { return !"off".equals(taaMode); }

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path CONFIG_PATH = FabricLoader.getInstance().getConfigDir().resolve("votiveweather.json");
    /**
     * load() compares stored versions with the literals 3, 4 and 9, not with this constant. Keep
     * those in step when raising it.
     */
    private static final int CURRENT_VERSION = 9;

    /**
     * Serialisation mirror of the statics; since Gson builds it through its no-argument
     * constructor, keys absent from the file keep these initial values.
     */
    private static class Data {
        /**
         * Stays 0 when the file has no configVersion key, so such a file runs every migration in
         * load.
         */
        int configVersion = 0;
        boolean customClouds = true;
        boolean sunRays = true;
        boolean footprints = true;
        boolean icyCrust = true;
        boolean snowField = true;
        boolean snowyPlants = true;
        boolean chimneySmoke = true;
        float chimneySmokeQuality = 1.0f;
        float smokeSpread = 0.3f;
        float smokeSoftness = 4.0f;
        float smokeTexel = 0.22f;
        String taaMode = "off";
        boolean seasonColors = true;
        boolean windSounds = true;
        float windVolume = 1.0f;
        boolean leafFall = true;
        boolean customSky = true;
    }

    public static void load() {
        // On first run the current defaults are written out instead of read.
        if (!Files.exists(CONFIG_PATH)) {
            save();
            return;
        }
        try {
            String json = Files.readString(CONFIG_PATH);
            // Gson returns null for an empty file; in that case nothing is applied and the file is
            // not rewritten.
            Data data = GSON.fromJson(json, Data.class);
            if (data != null) {
                customClouds = data.customClouds;
                sunRays = data.sunRays;
                footprints = data.footprints;
                icyCrust = data.icyCrust;
                snowField = data.snowField;
                snowyPlants = data.snowyPlants;
                chimneySmoke = data.chimneySmoke;
                chimneySmokeQuality = data.chimneySmokeQuality;
                smokeSpread = data.smokeSpread;
                smokeSoftness = data.smokeSoftness;
                smokeTexel = data.smokeTexel;
                taaMode = data.taaMode;
                seasonColors = data.seasonColors;
                windSounds = data.windSounds;
                windVolume = data.windVolume;
                leafFall = data.leafFall;
                customSky = data.customSky;
                // Each gate compares against the stored version, so a file at version 3 skips the
                // fog-distance reset but still gets the fog_start change and the rewrite, while a
                // file at version 9 runs none of them.
                if (data.configVersion < 3) {
                    fixSodiumExtraFog();
                }
                if (data.configVersion < 4) {
                    setSodiumExtraFogStart();
                }
                // save() rewrites the file with the current version so new
                // fields appear with their default values.
                if (data.configVersion < 9) {
                    save();
                }
            }
        } catch (IOException | JsonParseException e) {
            // On a read or parse failure the statics keep their current values and the file is
            // left as it is.
            DaldelinWeatherClient.LOGGER.warn("Failed to load config: {}", e.getMessage());
        }
    }

    // Resets Sodium Extra fog distance values of 33 back to 0.
    private static void fixSodiumExtraFog() {
        // Sodium Extra's options file is expected beside this mod's config file; without it the
        // migration is skipped.
        Path sodiumExtra = CONFIG_PATH.getParent().resolve("sodium-extra-options.json");
        if (!Files.exists(sodiumExtra)) return;
        try {
            String json = Files.readString(sodiumExtra);
            JsonObject root = JsonParser.parseString(json).getAsJsonObject();
            JsonObject render = root.getAsJsonObject("render_settings");
            if (render == null) return;

            boolean changed = false;
            JsonElement fogDist = render.get("fog_distance");
            // Only the exact value 33 is reset, e.g. 32 stays; a non-numeric value makes getAsInt
            // throw, which the outer catch logs.
            if (fogDist != null && fogDist.getAsInt() == 33) {
                render.add("fog_distance", new JsonPrimitive(0));
                changed = true;
            }

            // The per-dimension map is checked only for its overworld entry.
            JsonObject dimFog = render.getAsJsonObject("dimensionFogDistance");
            if (dimFog != null) {
                JsonElement owFog = dimFog.get("minecraft:overworld");
                if (owFog != null && owFog.getAsInt() == 33) {
                    dimFog.add("minecraft:overworld", new JsonPrimitive(0));
                    changed = true;
                }
            }

            // The file is rewritten only when a value changed, using this class's pretty-printing
            // Gson.
            if (changed) {
                Files.writeString(sodiumExtra, GSON.toJson(root));
                DaldelinWeatherClient.LOGGER.info("[DaldelinWeather] Migration v2: restored Sodium Extra vanilla fog (33→0)");
            }
        } catch (Exception e) {
            DaldelinWeatherClient.LOGGER.warn("[DaldelinWeather] Failed to fix Sodium Extra fog: {}", e.getMessage());
        }
    }

    // v4: override Sodium Extra fog_start to 20% when it is set to another value.
    private static void setSodiumExtraFogStart() {
        Path sodiumExtra = CONFIG_PATH.getParent().resolve("sodium-extra-options.json");
        if (!Files.exists(sodiumExtra)) return;
        try {
            String json = Files.readString(sodiumExtra);
            JsonObject root = JsonParser.parseString(json).getAsJsonObject();
            JsonObject render = root.getAsJsonObject("render_settings");
            if (render == null) return;
            JsonElement fogStart = render.get("fog_start");
            // Leaves the file untouched when the key is absent or already 20, so e.g. a value of
            // 30 becomes 20, but no key is ever added.
            if (fogStart == null || fogStart.getAsInt() == 20) return;
            render.add("fog_start", new JsonPrimitive(20));
            Files.writeString(sodiumExtra, GSON.toJson(root));
            DaldelinWeatherClient.LOGGER.info("[DaldelinWeather] Migration v4: set Sodium Extra fog_start to 20%");
        } catch (Exception e) {
            DaldelinWeatherClient.LOGGER.warn("[DaldelinWeather] Failed to set fog_start: {}", e.getMessage());
        }
    }

    // Enables the "TAA Project" shader pack in iris.properties when it is installed
    // and shaders are off or no pack is selected.
    private static void ensureIrisTAAProject() {
        try {
            Path gameDir = FabricLoader.getInstance().getGameDir();

            Path taaPackDir = gameDir.resolve("shaderpacks").resolve("TAA Project");
            if (!Files.isDirectory(taaPackDir)) {
                return;
            }

            // A missing iris.properties leaves props empty, so the defaults below read as shaders
            // off and no pack.
            Path irisConfig = gameDir.resolve("config").resolve("iris.properties");
            Properties props = new Properties();

            if (Files.exists(irisConfig)) {
                try (InputStream is = Files.newInputStream(irisConfig)) {
                    props.load(is);
                }
            }

            boolean shadersEnabled = "true".equals(props.getProperty("enableShaders", "false"));
            String currentPack = props.getProperty("shaderPack", "");

            // Only an enabled setup with a pack already chosen is left alone; e.g.
            // enableShaders=false with a pack named still gets switched to TAA Project.
            if (shadersEnabled && !currentPack.isEmpty()) {
                return;
            }

            props.setProperty("enableShaders", "true");
            props.setProperty("shaderPack", "TAA Project");
            // Creates the config folder first so writing works in a fresh game directory.
            Files.createDirectories(irisConfig.getParent());
            try (OutputStream os = Files.newOutputStream(irisConfig)) {
                props.store(os, "Iris shader pack configuration");
            }
            DaldelinWeatherClient.LOGGER.info("[DaldelinWeather] Auto-enabled 'TAA Project' shader pack");
        } catch (Exception e) {
            DaldelinWeatherClient.LOGGER.warn("[DaldelinWeather] Failed to set iris.properties: {}", e.getMessage());
        }
    }

    public static void save() {
        Data data = new Data();
        // Always stamps the current version, so after any save the next load runs no migrations.
        data.configVersion = CURRENT_VERSION;
        data.customClouds = customClouds;
        data.sunRays = sunRays;
        data.footprints = footprints;
        data.icyCrust = icyCrust;
        data.snowField = snowField;
        data.snowyPlants = snowyPlants;
        data.chimneySmoke = chimneySmoke;
        data.chimneySmokeQuality = chimneySmokeQuality;
        data.smokeSpread = smokeSpread;
        data.smokeSoftness = smokeSoftness;
        data.smokeTexel = smokeTexel;
        data.taaMode = taaMode;
        data.seasonColors = seasonColors;
        data.windSounds = windSounds;
        data.windVolume = windVolume;
        data.leafFall = leafFall;
        data.customSky = customSky;
        try {
            // Replaces the whole file; on failure only a warning is logged and the in-memory
            // values stay as they are.
            Files.writeString(CONFIG_PATH, GSON.toJson(data));
        } catch (IOException e) {
            DaldelinWeatherClient.LOGGER.warn("Failed to save config: {}", e.getMessage());
        }
    }
}
