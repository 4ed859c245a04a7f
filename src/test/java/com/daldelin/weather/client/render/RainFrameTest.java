package com.daldelin.weather.client.render;

import static org.junit.jupiter.api.Assertions.*;

import com.daldelin.weather.TestHost;
import com.daldelin.weather.client.config.DaldelinWeatherConfig;
import com.daldelin.weather.client.rain.RainManager;
import example.ExampleHost;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

class RainFrameTest {
    private final ExampleHost host = TestHost.get();

    private void rainOff() {
        host.deliver("votiverp:weather", "0201000000000000");
        for (int t = 0; t < 1000 && RainManager.isEnabled(); t++) host.tick(1);
        assertFalse(RainManager.isEnabled());
    }

    @Test
    void rainStreaksShowInTheFrame() {
        // At noon: a lower sun dims the rain colour toward the sky's. No clouds: rain thickens them.
        long timeOfDay = host.world.timeOfDay;
        host.world.timeOfDay = 6000;
        DaldelinWeatherConfig.customClouds = false;
        rainOff();
        BufferedImage dry = host.renderFrame();
        // Rain ON, intensity 0.8, wind 1 rad at speed 2.
        assertTrue(host.deliver("votiverp:weather", "0201013F4CCCCD023F80000040000000"));
        host.tick(100);
        BufferedImage wet = host.renderFrame();
        rainOff();
        host.world.timeOfDay = timeOfDay;
        DaldelinWeatherConfig.customClouds = true;
        // Streak pixels: lit by the silvery rain colour (red up, blue not down; leaves lower blue)
        // with the two pixels above lit too, which splash dots and wind streaks rarely are.
        int w = dry.getWidth(), h = dry.getHeight(), streak = 0;
        boolean[] lit = new boolean[w * h];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                int d = dry.getRGB(x, y), p = wet.getRGB(x, y);
                lit[y * w + x] = (p >> 16 & 255) - (d >> 16 & 255) > 8 && (p & 255) >= (d & 255);
            }
        for (int i = 2 * w; i < w * h; i++) if (lit[i] && lit[i - w] && lit[i - 2 * w]) streak++;
        assertTrue(streak > 200, "vertical streak pixels: " + streak);
    }
}
