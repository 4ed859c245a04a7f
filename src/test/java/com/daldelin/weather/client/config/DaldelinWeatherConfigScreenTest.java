/*
 * Opens the mod's config screen the way Mod Menu would, through the modmenu entrypoint named in
 * fabric.mod.json, and presses its buttons. The flags live in static fields of
 * DaldelinWeatherConfig and reach votiveweather.json only on exit, so the test reads the file back
 * after each step. The flag values and the file bytes are captured first and restored in the
 * finally block.
 */
package com.daldelin.weather.client.config;

import static org.junit.jupiter.api.Assertions.*;

import com.daldelin.weather.TestHost;
import com.google.gson.JsonParser;
import com.terraformersmc.modmenu.api.ModMenuApi;

import example.ExampleHost;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.class_2561;
import net.minecraft.class_437;

import org.junit.jupiter.api.Test;

class DaldelinWeatherConfigScreenTest {
    private static final Path FILE = TestHost.configDir().resolve("votiveweather.json");

    /**
     * Parses the file afresh on each call; for a missing key Gson's get returns null and
     * getAsBoolean then throws.
     */
    private static boolean saved(String key) throws Exception {
        return JsonParser.parseString(Files.readString(FILE)).getAsJsonObject().get(key).getAsBoolean();
    }

    /** The screen Mod Menu opens: the modmenu entrypoint of fabric.mod.json, shown on the host client. */
    private static class_437 open(ExampleHost host, class_437 parent) throws Exception {
        try (var in = new InputStreamReader(DaldelinWeatherConfigScreenTest.class.getClassLoader().getResourceAsStream("fabric.mod.json"), StandardCharsets.UTF_8)) {
            // Takes the first modmenu entry, a class name, and builds it with its no-argument
            // constructor to obtain the screen factory.
            String entry = JsonParser.parseReader(in).getAsJsonObject().getAsJsonObject("entrypoints")
                    .getAsJsonArray("modmenu").get(0).getAsString();
            class_437 screen = ((ModMenuApi) Class.forName(entry).getDeclaredConstructor().newInstance())
                    .getModConfigScreenFactory().create(parent);
            host.client.method_1507(screen);
            return screen;
        }
    }

    @Test
    void togglesFlipFlagsAndBothExitsSave() throws Exception {
        ExampleHost host = TestHost.get();
        class_437 parent = new class_437(class_2561.method_43470("mods")) {};
        boolean clouds = DaldelinWeatherConfig.customClouds, rays = DaldelinWeatherConfig.sunRays,
                prints = DaldelinWeatherConfig.footprints;
        // Null marks a file that did not exist, so the finally block deletes the file instead of
        // writing bytes back.
        byte[] before = Files.exists(FILE) ? Files.readAllBytes(FILE) : null;
        try {
            // Saving first puts the current flags in the file, which is the baseline the check
            // before any exit compares against.
            DaldelinWeatherConfig.save();
            class_437 screen = open(host, parent);
            var buttons = screen.method_25396();
            // Three toggles, for customClouds, sunRays and footprints in that order, then Done at
            // index 3.
            assertEquals(4, buttons.size());
            String label = buttons.get(0).method_25369().getString();
            for (int i = 0; i < 3; i++) buttons.get(i).method_25306();
            assertEquals(!clouds, DaldelinWeatherConfig.customClouds);
            assertEquals(!rays, DaldelinWeatherConfig.sunRays);
            assertEquals(!prints, DaldelinWeatherConfig.footprints);
            assertNotEquals(label, buttons.get(0).method_25369().getString(), "the label follows the flag");
            assertEquals(clouds, saved("customClouds"), "nothing reaches the file before an exit");
            buttons.get(3).method_25306();
            assertEquals(!clouds, saved("customClouds"), "Done saves");
            assertEquals(!rays, saved("sunRays"));
            assertEquals(!prints, saved("footprints"));
            assertSame(parent, host.client.field_1755);

            // Toggling customClouds a second time brings it back to its starting value, so a file
            // holding the starting value after Escape shows that Escape saved.
            screen = open(host, parent);
            screen.method_25396().get(0).method_25306();
            // 256 is the GLFW Escape key code; a true result means the screen handled the key.
            assertTrue(screen.method_25404(256, 0, 0));
            assertEquals(clouds, saved("customClouds"), "Escape saves");
            assertSame(parent, host.client.field_1755);
        } finally {
            host.client.method_1507(null);
            DaldelinWeatherConfig.customClouds = clouds;
            DaldelinWeatherConfig.sunRays = rays;
            DaldelinWeatherConfig.footprints = prints;
            if (before != null) Files.write(FILE, before); else Files.deleteIfExists(FILE);
        }
    }
}
