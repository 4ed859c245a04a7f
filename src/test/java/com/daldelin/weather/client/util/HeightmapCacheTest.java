/*
 * Checks that getTopY keeps a cached column height until ticks refresh it, while getTopYExact
 * reads the blocks at once, and that an emptied column reports a height at or below the world
 * bottom. The column from bottom up to y 70 is saved first and written back in finally. The cache
 * is then expired, so the final read sees the restored column.
 */
package com.daldelin.weather.client.util;

import static org.junit.jupiter.api.Assertions.*;

import com.daldelin.weather.TestHost;

import example.ExampleHost;

import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2680;

import org.junit.jupiter.api.Test;

class HeightmapCacheTest {
    @Test
    void columnTopFollowsBlocksAndEmptyColumnIsAtBottom() {
        ExampleHost host = TestHost.get();
        // For a bottom of -64 this gives n = 135, the states from -64 through 70.
        int x = 40, z = -37, bottom = host.world.method_31607(), n = 71 - bottom;
        class_2680[] saved = new class_2680[n];
        for (int i = 0; i < n; i++) saved[i] = host.world.method_8320(new class_2338(x, bottom + i, z));
        try {
            HeightmapCache.expireAll();
            assertEquals(64, HeightmapCache.getTopY(x, z));

            host.world.method_8652(new class_2338(x, 70, z), class_2246.field_10340.method_9564(), 3);
            assertEquals(71, HeightmapCache.getTopYExact(x, z));
            assertEquals(64, HeightmapCache.getTopY(x, z), "cached until it refreshes");
            host.tick(10);
            assertEquals(71, HeightmapCache.getTopY(x, z));

            for (int i = 0; i < n; i++)
                host.world.method_8652(new class_2338(x, bottom + i, z), class_2246.field_10124.method_9564(), 3);
            assertTrue(HeightmapCache.getTopYExact(x, z) <= bottom);
            HeightmapCache.expireAll();
            assertTrue(HeightmapCache.getTopY(x, z) <= bottom);
        } finally {
            for (int i = 0; i < n; i++) host.world.method_8652(new class_2338(x, bottom + i, z), saved[i], 3);
            HeightmapCache.expireAll();
        }
        assertEquals(64, HeightmapCache.getTopY(x, z));
    }
}
