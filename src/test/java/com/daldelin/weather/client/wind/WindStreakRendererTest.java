/*
 * Checks that streaks build up after ten ticks of a 2.0 wind and drop to zero within 40 ticks of
 * calm, reading the private static count by reflection.
 */
package com.daldelin.weather.client.wind;

import static org.junit.jupiter.api.Assertions.*;

import com.daldelin.weather.TestHost;

import example.ExampleHost;

import java.nio.ByteBuffer;
import java.util.HexFormat;

import org.junit.jupiter.api.Test;

class WindStreakRendererTest {
    private static boolean wind(ExampleHost host, float angle, float speed) {
        // Nine big-endian bytes: tag 4, then angle and speed as floats, the same layout
        // WindParticleSoundTest writes as a string.
        return host.deliver("votiverp:weather", HexFormat.of().formatHex(ByteBuffer.allocate(9).put((byte) 4).putFloat(angle).putFloat(speed).array()));
    }

    private static int count() throws Exception {
        var f = WindStreakRenderer.class.getDeclaredField("count");
        f.setAccessible(true);
        return f.getInt(null);
    }

    @Test
    void streaksFillInStrongWindAndEmptyInCalm() throws Exception {
        ExampleHost host = TestHost.get();
        assertTrue(wind(host, 0.4f, 2f));
        host.tick(10);
        assertTrue(count() > 5, "streaks after 10 ticks of gale: " + count());

        assertTrue(wind(host, 0.4f, 0f));
        host.tick(40);
        assertEquals(0, count());
        assertTrue(wind(host, 0.4f, 0.6f)); // the starting wind
    }
}
