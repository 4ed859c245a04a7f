/*
 * Checks that a strong wind sent on the weather channel spawns wind particles and starts both wind
 * loop sounds. It then waits up to 600 ticks for a gust that raises the effective speed and plays
 * the gust sound. The previous wind and the windSounds setting are saved first and restored in
 * finally, followed by one tick.
 */
package com.daldelin.weather.client.wind;

import static org.junit.jupiter.api.Assertions.*;

import com.daldelin.weather.TestHost;
import com.daldelin.weather.client.WeatherManager;
import com.daldelin.weather.client.config.DaldelinWeatherConfig;

import example.ExampleHost;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.jupiter.api.Test;

class WindParticleSoundTest {
    /**
     * The payload is the hex byte 04 followed by the raw bits of each float; wind(0f, 2f) gives 04
     * 00000000 40000000.
     */
    static String wind(float angle, float speed) {
        return String.format("04%08X%08X", Float.floatToIntBits(angle), Float.floatToIntBits(speed));
    }

    private static int particles() throws Exception {
        Field f = WindParticleSystem.class.getDeclaredField("count");
        f.setAccessible(true);
        return f.getInt(null);
    }

    @Test
    void galeSpawnsParticlesStartsLoopsAndGusts() throws Exception {
        ExampleHost host = TestHost.get();
        float angle = WeatherManager.getWindAngle(), speed = WeatherManager.getWindSpeed();
        boolean enabled = DaldelinWeatherConfig.windSounds;
        try {
            DaldelinWeatherConfig.windSounds = true;
            host.deliver("votiverp:weather", wind(0f, 2f));
            host.tick(5);
            assertTrue(particles() > 0, "a gale blows particles in");
            var sounds = host.client.soundManager;
            List<String> loops = sounds.played().stream().filter(s -> s instanceof WindLoopSound && sounds.method_4877(s))
                    .map(s -> s.method_4775().toString()).toList();
            assertTrue(loops.contains("votiveweather:wind.base") && loops.contains("votiveweather:wind.strong"), loops.toString());

            // Only sounds played from here on count for the gust check, so the loops started above
            // cannot satisfy it.
            int from = sounds.played().size();
            // The first gust comes 200..599 ticks after the wind was set and adds 30..60 % of its speed.
            float gust = 0f;
            for (int i = 0; i < 600 && gust == 0f; i++) {
                host.tick(1);
                gust = WeatherManager.getGustStrength();
            }
            // With a speed of 2, the stated 30..60 % gives 0.6..1.2.
            assertTrue(gust >= 0.6f && gust <= 1.2f, "gust " + gust);
            assertEquals(2f + gust, WeatherManager.getEffectiveSpeed(), 1e-5f);
            assertTrue(sounds.played().subList(from, sounds.played().size()).stream()
                    .anyMatch(s -> s.method_4775().toString().equals("votiveweather:wind.gust")));
        } finally {
            DaldelinWeatherConfig.windSounds = enabled;
            host.deliver("votiverp:weather", wind(angle, speed));
            host.tick(1);
        }
    }
}
