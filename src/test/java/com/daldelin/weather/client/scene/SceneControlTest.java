/*
 * Tests the scene-control API on the shared host. With the external clock on, host ticks leave
 * WeatherManager time unchanged and each tickVisual call advances it by one 0.05 step; with the
 * clock off, a host tick advances it again. The second test checks that the rain scene layer turns
 * rain on while the server's rain is off, visibly changes the frame, and holds server hail at zero
 * until the layer is cleared.
 */
package com.daldelin.weather.client.scene;

import static org.junit.jupiter.api.Assertions.*;

import com.daldelin.weather.TestHost;
import com.daldelin.weather.api.DaldelinWeatherApi;
import com.daldelin.weather.api.DaldelinWeatherApi.SceneWeather;
import com.daldelin.weather.client.WeatherManager;
import com.daldelin.weather.client.hail.HailManager;
import com.daldelin.weather.client.rain.RainManager;

import example.ExampleHost;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

class SceneControlTest {
    @Test
    void externalClockStopsTheTickHandlerAndTickVisualSteps() {
        ExampleHost host = TestHost.get();
        DaldelinWeatherApi.setExternalClock(true);
        try {
            float time = WeatherManager.getTime();
            host.tick(5);
            // Exact equality, because no step at all should have run during the five ticks.
            assertEquals(time, WeatherManager.getTime());
            DaldelinWeatherApi.tickVisual();
            assertEquals(time + 0.05f, WeatherManager.getTime(), 1e-4f);
        } finally {
            // In finally, so a failed assert does not leave the external clock on for other tests
            // sharing the host.
            DaldelinWeatherApi.setExternalClock(false);
        }
        float time = WeatherManager.getTime();
        host.tick(1);
        // Once the clock is handed back, a single host tick again adds the same 0.05 step.
        assertEquals(time + 0.05f, WeatherManager.getTime(), 1e-4f);
    }

    @Test
    void rainLayerDrawsRainWithTheServerRainOffAndHidesTheRest() {
        ExampleHost host = TestHost.get();
        // Precondition: the layer, not server state, is what turns rain on below.
        assertFalse(RainManager.isEnabled());
        try {
            BufferedImage dry = host.renderFrame();
            DaldelinWeatherApi.setSceneWeather(SceneWeather.RAIN, 0.6f);
            assertEquals(0.6f, RainManager.getIntensity());
            assertTrue(RainManager.isEnabled());
            host.tick(5);
            BufferedImage wet = host.renderFrame();
            int changed = 0;
            for (int y = 0; y < wet.getHeight(); y++)
                for (int x = 0; x < wet.getWidth(); x++) if (wet.getRGB(x, y) != dry.getRGB(x, y)) changed++;
            // More than 100 differing pixels counts as the rain being drawn, which tolerates a few
            // pixels of noise between frames.
            assertTrue(changed > 100, "pixels changed by the rain: " + changed);

            // Hail ON at 1: hidden while the layer is on, back once it is off.
            host.deliver("votiverp:weather", "0203013F80000000");
            host.tick(20);
            assertEquals(0f, HailManager.getIntensity());
            DaldelinWeatherApi.setSceneWeather(SceneWeather.NONE, 0f);
            // Hail comes back as soon as the layer is set to NONE, with no extra ticks.
            assertTrue(HailManager.getIntensity() > 0f);
            assertFalse(RainManager.isEnabled());
        } finally {
            DaldelinWeatherApi.setSceneWeather(SceneWeather.NONE, 0f);
            host.deliver("votiverp:weather", "02030000000000" + "00");
            // Sends the hail-off payload, then waits in batches of 20 ticks, at most 100 batches,
            // until hail reports disabled.
            for (int i = 0; i < 100 && HailManager.isEnabled(); i++) host.tick(20);
        }
    }
}
