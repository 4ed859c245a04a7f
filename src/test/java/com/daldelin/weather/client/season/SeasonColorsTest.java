/*
 * Sends a seasons config whose JSON gives plains grass a fall colour, then moves the season with
 * state messages and reads the biome's grass colour through method_8711. The colour changes only
 * while the matching season is active and returns to the vanilla value both in another season and
 * after the reset in finally.
 */
package com.daldelin.weather.client.season;

import static org.junit.jupiter.api.Assertions.*;

import com.daldelin.weather.TestHost;

import example.ExampleHost;

import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

import org.junit.jupiter.api.Test;

class SeasonColorsTest {
    private static void state(ExampleHost host, int season) {
        // STATE: season, phase 2 (MIDDLE), progress 0.5.
        assertTrue(host.deliver("votiverp:seasons", String.format("02%02X02%08X", season, Float.floatToIntBits(0.5f))));
        // One tick lets the client apply the new state before the colour is read.
        host.tick(1);
    }

    @Test
    void seasonStateRecoloursTheBiomeGrass() {
        ExampleHost host = TestHost.get();
        int vanilla = host.world.biome.method_8711(0.5, 0.5);
        byte[] json = "{\"biomes\":{\"minecraft:plains\":{\"fall\":{\"grass\":\"#B5651D\"}}}}".getBytes(StandardCharsets.UTF_8);
        // Config message: an eight-digit hex field holding 1, the JSON byte length in eight hex
        // digits, then the UTF-8 bytes as lowercase hex.
        assertTrue(host.deliver("votiverp:seasons", String.format("01%08X%08X", 1, json.length) + HexFormat.of().formatHex(json)));
        try {
            // Through the getter BiomeSeasonMixin's handler answers.
            state(host, 3);
            // Season 3 is expected to select the JSON's fall entry.
            assertEquals(0xB5651D, host.world.biome.method_8711(0.5, 0.5));
            state(host, 1);
            assertEquals(vanilla, host.world.biome.method_8711(0.5, 0.5));
        } finally {
            // Resets to season 0; the assert after the try expects the vanilla colour there too.
            state(host, 0);
        }
        assertEquals(vanilla, host.world.biome.method_8711(0.5, 0.5));
    }
}
