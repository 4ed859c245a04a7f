package com.daldelin.weather.client.network;

import static org.junit.jupiter.api.Assertions.*;

import com.daldelin.weather.TestHost;
import com.daldelin.weather.client.WeatherManager;
import com.daldelin.weather.client.leaves.LeafFallManager;
import com.daldelin.weather.client.rain.RainManager;

import example.ExampleHost;

import java.lang.reflect.Field;

import org.junit.jupiter.api.Test;

class WeatherPacketHandlerTest {
    private static float leafIntensity() throws Exception {
        Field f = LeafFallManager.class.getDeclaredField("serverIntensity");
        f.setAccessible(true);
        return f.getFloat(null);
    }

    @Test
    void leafFallPacketSetsTheLeafIntensity() throws Exception {
        ExampleHost host = TestHost.get();
        try {
            host.deliver("votiverp:weather", "020D013F00000000");
            assertEquals(0.5f, leafIntensity());
        } finally {
            // OFF with an intensity in the packet still clears it.
            host.deliver("votiverp:weather", "020D003F00000000");
        }
        assertEquals(0f, leafIntensity());
    }

    @Test
    void rainOffResetsTheWindRightAfterTheOffPacket() {
        ExampleHost host = TestHost.get();
        // Rain ON, intensity 1, wind 1 rad at 2.
        host.deliver("votiverp:weather", "020101" + "3F800000" + "02" + "3F800000" + "40000000");
        host.tick(20);
        assertEquals(2f, WeatherManager.getWindSpeed(), 1e-4f);
        host.deliver("votiverp:weather", "02010000000000" + "00");
        // No tick in between: the rain is still fading out, and the wind is already the default.
        assertTrue(RainManager.isEnabled(), "rain still fading");
        assertEquals(0.4f, WeatherManager.getWindAngle(), 1e-4f);
        assertEquals(0f, WeatherManager.getWindSpeed(), 1e-4f);
        // Let the fade end so that later tests start with no rain.
        for (int i = 0; i < 100 && RainManager.isEnabled(); i++) host.tick(20);
        assertFalse(RainManager.isEnabled());
    }
}
