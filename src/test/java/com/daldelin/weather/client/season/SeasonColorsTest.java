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
        host.tick(1);
    }

    @Test
    void seasonStateRecoloursTheBiomeGrass() {
        ExampleHost host = TestHost.get();
        byte[] json = "{\"biomes\":{\"minecraft:plains\":{\"fall\":{\"grass\":\"#B5651D\"}}}}".getBytes(StandardCharsets.UTF_8);
        assertTrue(host.deliver("votiverp:seasons", String.format("01%08X%08X", 1, json.length) + HexFormat.of().formatHex(json)));
        SeasonBiomeSlot biome = (SeasonBiomeSlot) host.world.biome;
        try {
            state(host, 3);
            // As BiomeSeasonMixin's getGrassColorAt handler calls it.
            assertEquals(0xB5651D, SeasonColors.grass(biome.votiveweather$seasonSlot(), 0.5, 0.5, 0x123456));
            state(host, 1);
            assertEquals(0x123456, SeasonColors.grass(biome.votiveweather$seasonSlot(), 0.5, 0.5, 0x123456));
        } finally {
            state(host, 0);
        }
        assertEquals(0x123456, SeasonColors.grass(biome.votiveweather$seasonSlot(), 0.5, 0.5, 0x123456));
    }
}
