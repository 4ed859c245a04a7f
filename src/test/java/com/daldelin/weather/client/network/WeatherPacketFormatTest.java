/*
 * Tests each packet version by its first byte: 01 legacy fog, 03 marker lists, 04 wind, 05
 * snow-field trample cells, and V2 packets that must be refused whole when they are malformed. Hex
 * payloads are built with the f and v2 helpers of WeatherEffectPacketTest. Each test leaves the
 * client with fog off, no markers and no trample entries, or with a known wind.
 */
package com.daldelin.weather.client.network;

import static com.daldelin.weather.client.network.WeatherEffectPacketTest.*;
import static org.junit.jupiter.api.Assertions.*;

import com.daldelin.weather.TestHost;
import com.daldelin.weather.client.WeatherManager;
import com.daldelin.weather.client.fog.FogManager;
import com.daldelin.weather.client.hail.HailManager;
import com.daldelin.weather.client.marker.MarkerManager;
import com.daldelin.weather.client.rain.RainManager;
import com.daldelin.weather.client.snow.SnowFieldManager;

import example.ExampleHost;

import org.junit.jupiter.api.Test;

class WeatherPacketFormatTest {
    /**
     * A trample cell is x and z as 8-digit hex ints followed by an amount byte. A negative
     * coordinate prints as its two's complement, so -5 becomes fffffffb.
     */
    static String cell(int x, int z, int amt) { return "%08x%08x%02x".formatted(x, z, amt); }

    @Test
    void v1LegacyFogOnAndOff() {
        ExampleHost host = TestHost.get();
        float i0 = FogManager.getIntensity(), h0 = FogManager.getHeight();
        try {
            // Density 0.0175 is half the legacy maximum 0.035: intensity 0.5.
            host.deliver(CH, "01" + f(.0175f, .1f, .2f, .3f, 150));
            assertTrue(FogManager.isActivelyEnabled());
            host.tick(1);
            // One tick moves the intensity 2% of the way to its target, so from i0 = 0 it reaches
            // 0.01. Height does the same toward 150, going from 0 to 3.
            assertEquals(i0 + (.5f - i0) * .02f, FogManager.getIntensity(), 1e-5f);
            assertEquals(h0 + (150 - h0) * .02f, FogManager.getHeight(), 1e-3f);
        } finally {
            // 00 is legacy fog OFF. It clears the active flag at once, and the loop below ticks
            // away the fade.
            host.deliver(CH, "00");
        }
        assertFalse(FogManager.isActivelyEnabled());
        while (FogManager.isEnabled()) host.tick(20);
    }

    @Test
    void v3MarkersReplaceTheList() {
        ExampleHost host = TestHost.get();
        try {
            // Count 02, then for each marker x, z, radius, a type byte and intensity: (100, -50,
            // 64) with type 01 at 1.0, and (-20, 30, 16) with type hex 10 (16) at 0.5, which match
            // the rain and deep fog checks below.
            host.deliver(CH, "0302" + f(100, -50, 64) + "01" + f(1) + f(-20, 30, 16) + "10" + f(.5f));
            assertEquals(2, MarkerManager.getMarkers().size());
            MarkerManager.MarkerInfo m = MarkerManager.getMarkers().get(0);
            assertArrayEquals(new float[]{100, -50, 64, 1}, new float[]{m.x, m.z, m.radius, m.intensity});
            assertEquals(1, m.effectType);
            assertTrue(MarkerManager.hasRainMarkers() && MarkerManager.hasDeepFogMarkers());
        } finally {
            // 0300 is an empty list, which replaces all markers.
            host.deliver(CH, "0300");
        }
        assertFalse(MarkerManager.hasMarkers());
    }

    @Test
    void v4WindIsCheckedAndClamped() {
        ExampleHost host = TestHost.get();
        // Speed 7 is clamped to 5 while the angle is kept.
        host.deliver(CH, "04" + f(2.5f, 7));
        assertEquals(2.5f, WeatherManager.getWindAngle());
        assertEquals(5f, WeatherManager.getWindSpeed());
        // NaN for both values gives angle 0.4 and speed 0.3.
        host.deliver(CH, "04" + f(Float.NaN, Float.NaN));
        assertEquals(.4f, WeatherManager.getWindAngle());
        assertEquals(.3f, WeatherManager.getWindSpeed());
        // A negative speed is clamped to 0, while a negative angle is kept.
        host.deliver(CH, "04" + f(-1, -2));
        assertEquals(-1f, WeatherManager.getWindAngle());
        assertEquals(0f, WeatherManager.getWindSpeed());
        host.deliver(CH, "04" + f(.4f, .6f));
    }

    @Test
    void v5TrampleSubtypesReachTheSnowField() {
        ExampleHost host = TestHost.get();
        // With no snow cover, the field is active only while trample entries exist.
        assertFalse(SnowFieldManager.isActive());
        try {
            // The byte after 05 is the subtype (00 FULL, 01 DELTA, 02 CLEAR, 03 APPEND), followed
            // by a 32-bit count and that many cells.
            host.deliver(CH, "0500" + "00000001" + cell(10, -5, 200));
            assertTrue(SnowFieldManager.isActive(), "FULL");
            // APPEND keeps the FULL cell: removing the appended one by DELTA leaves it.
            host.deliver(CH, "0503" + "00000001" + cell(11, -5, 128));
            host.deliver(CH, "0501" + "00000001" + cell(11, -5, 0));
            assertTrue(SnowFieldManager.isActive(), "APPEND then DELTA 0");
            host.deliver(CH, "0501" + "00000001" + cell(10, -5, 0));
            assertFalse(SnowFieldManager.isActive(), "DELTA 0 removes");
            host.deliver(CH, "0503" + "00000001" + cell(3, 3, 255));
            assertTrue(SnowFieldManager.isActive(), "APPEND");
            host.deliver(CH, "0502");
            assertFalse(SnowFieldManager.isActive(), "CLEAR");
        } finally {
            host.deliver(CH, "0502");
        }
    }

    @Test
    void malformedPacketsApplyNothing() {
        ExampleHost host = TestHost.get();
        float angle = WeatherManager.getWindAngle();
        // Fog ON cut in the middle of its last float.
        String fog = v2(0, 1, .5f, .1f, .2f, .3f, 90);
        // Dropping four hex digits removes two bytes of the last float, so the read runs short.
        host.deliver(CH, fog.substring(0, fog.length() - 4));
        assertFalse(FogManager.isActivelyEnabled(), "short read");
        // Rain ON with 17 params, all present.
        float[] p = new float[17];
        p[0] = 2.9f;
        host.deliver(CH, v2(1, 1, 1, p));
        assertFalse(RainManager.isActivelyEnabled(), "17 params");
        // Id 2 is unassigned (it is HAIL's ordinal).
        host.deliver(CH, v2(2, 1, 1, 2.9f, 2));
        assertFalse(HailManager.isActivelyEnabled(), "unknown id");
        // None of the three packets may have changed the wind angle recorded at the start.
        assertEquals(angle, WeatherManager.getWindAngle());
    }
}
