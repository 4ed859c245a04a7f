/*
 * Reads live counters out of describe() through a small parser and checks them after delivering
 * weather and rendering frames. One test watches splash rings and rain streaks appear and then die
 * out. The other checks that tickVisual advances the step counter and the clock only while the
 * client has a world.
 */
package com.daldelin.weather.api;

import static org.junit.jupiter.api.Assertions.*;

import com.daldelin.weather.TestHost;
import com.daldelin.weather.client.WeatherManager;
import com.daldelin.weather.client.rain.RainManager;
import com.daldelin.weather.client.scene.SceneControl;

import example.ExampleHost;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class DaldelinWeatherApiTest {
    private static long count(String key) {
        // The leading space makes a key match only as a whole name, not as the tail of a longer
        // one.
        Matcher m = Pattern.compile(" " + key + "=(\\d+)").matcher(DaldelinWeatherApi.describe());
        assertTrue(m.find(), key);
        return Long.parseLong(m.group(1));
    }

    @Test
    void describePrintsLiveCounts() {
        ExampleHost host = TestHost.get();
        try {
            host.deliver("votiverp:weather", "0201013F80000000");
            host.tick(20);
            host.renderFrame();
            assertTrue(count("splashRings") > 0);
            assertTrue(count("rainStreaks") > 0);
        } finally {
            host.deliver("votiverp:weather", "02010000000000" + "00");
            while (RainManager.isEnabled()) host.tick(20);
            host.tick(20);
        }
        // Checked after the finally block, once the rain has stopped.
        assertEquals(0, count("splashRings"), "rings die out with the rain");
    }

    @Test
    void tickVisualStepsTheSystemsOnlyWithAWorld() {
        ExampleHost host = TestHost.get();
        DaldelinWeatherApi.setExternalClock(true);
        try {
            long steps = SceneControl.visualSteps();
            float time = WeatherManager.getTime();
            DaldelinWeatherApi.tickVisual();
            assertEquals(steps + 1, count("steps"));
            // Each tickVisual adds 0.05 to the time, compared within 1e-4.
            assertEquals(time + 0.05f, WeatherManager.getTime(), 1e-4f);
            assertTrue(DaldelinWeatherApi.describe().contains("clock=external"));

            // With the world removed, the next tickVisual must leave both the step count and the
            // time unchanged.
            host.client.field_1687 = null;
            DaldelinWeatherApi.tickVisual();
            assertEquals(steps + 1, SceneControl.visualSteps());
            assertEquals(time + 0.05f, WeatherManager.getTime(), 1e-4f);
        } finally {
            host.client.field_1687 = host.world;
            DaldelinWeatherApi.setExternalClock(false);
        }
    }
}
