/*
 * Covers loading of votiveweather.json: a missing file is written with defaults, a malformed one
 * is ignored, and an older configVersion runs one-time edits on Sodium Extra's options file before
 * being stamped with version 9. Each test writes its input files straight into the host's config
 * directory.
 */
package com.daldelin.weather.client.config;

import static org.junit.jupiter.api.Assertions.*;

import com.daldelin.weather.TestHost;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class DaldelinWeatherConfigTest {
    private static final Path CONFIG = TestHost.configDir().resolve("votiveweather.json");
    private static final Path SODIUM_EXTRA = TestHost.configDir().resolve("sodium-extra-options.json");

    private static JsonObject read(Path p) throws Exception {
        return JsonParser.parseString(Files.readString(p)).getAsJsonObject();
    }

    @Test
    void missingFileIsWrittenWithDefaults() throws Exception {
        Files.deleteIfExists(CONFIG);
        DaldelinWeatherConfig.load();
        JsonObject saved = read(CONFIG);
        assertEquals(9, saved.get("configVersion").getAsInt());
        assertTrue(saved.get("customClouds").getAsBoolean());
        assertEquals(1.0f, saved.get("windVolume").getAsFloat());
        assertEquals("off", saved.get("taaMode").getAsString());
    }

    @Test
    void malformedFileKeepsTheSettings() throws Exception {
        // The JSON is cut off in the middle of a value; load must not throw, and footprints keeps
        // the true value it held before.
        Files.writeString(CONFIG, "{\"configVersion\": 9, \"footprints\": fals");
        assertDoesNotThrow(DaldelinWeatherConfig::load);
        assertTrue(DaldelinWeatherConfig.footprints);
    }

    @Test
    void olderFileRunsSodiumExtraMigrationsOnceAndIsStamped() throws Exception {
        // Version 2 is below 9, so load runs the migrations and keeps this file's own footprints
        // and windVolume values.
        Files.writeString(CONFIG, "{\"configVersion\": 2, \"footprints\": false, \"windVolume\": 0.5}");
        String sodium = "{\"render_settings\": {\"fog_distance\": 33, \"fog_start\": 75,"
                + " \"dimensionFogDistance\": {\"minecraft:overworld\": 33}}}";
        Files.writeString(SODIUM_EXTRA, sodium);

        DaldelinWeatherConfig.load();
        JsonObject render = read(SODIUM_EXTRA).getAsJsonObject("render_settings");
        // The migration sets fog_distance and the overworld's dimension entry from 33 to 0, and
        // fog_start from 75 to 20.
        assertEquals(0, render.get("fog_distance").getAsInt());
        assertEquals(0, render.getAsJsonObject("dimensionFogDistance").get("minecraft:overworld").getAsInt());
        assertEquals(20, render.get("fog_start").getAsInt());
        JsonObject saved = read(CONFIG);
        assertEquals(9, saved.get("configVersion").getAsInt());
        assertFalse(saved.get("footprints").getAsBoolean());
        assertFalse(DaldelinWeatherConfig.footprints);
        assertEquals(0.5f, DaldelinWeatherConfig.windVolume);

        // Stamped: the next load leaves the Sodium Extra file alone.
        Files.writeString(SODIUM_EXTRA, sodium);
        // The same Sodium Extra input now stays at 33, because the config file already carries
        // version 9.
        DaldelinWeatherConfig.load();
        assertEquals(33, read(SODIUM_EXTRA).getAsJsonObject("render_settings").get("fog_distance").getAsInt());
        // Puts footprints and windVolume back to true and 1.0 and writes them, so the file no
        // longer holds the values written by this test.
        DaldelinWeatherConfig.footprints = true;
        DaldelinWeatherConfig.windVolume = 1.0f;
        DaldelinWeatherConfig.save();
    }
}
