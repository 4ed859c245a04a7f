package com.daldelin.weather.client.render;

import static org.junit.jupiter.api.Assertions.*;

import com.daldelin.weather.TestHost;
import com.daldelin.weather.client.WeatherManager;
import com.daldelin.weather.client.config.DaldelinWeatherConfig;
import com.daldelin.weather.client.rain.RainManager;
import com.daldelin.weather.client.rain.RainRenderer;
import example.ExampleHost;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;

import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_2902;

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

    @Test
    void dropsEndOnTheColumnTheyFallInAfterTheWindDrifts() throws Exception {
        // A 9x9 pillar behind the player, 12 blocks above the ground.
        int ground = host.world.method_8624(class_2902.class_2903.field_13197, -12, -12);
        setPillar(ground, class_2246.field_10340.method_9564());
        // Rain with wind along +X at speed 4: in 200 ticks the grid drifts some 40 blocks.
        assertTrue(host.deliver("votiverp:weather", "0201013F4CCCCD02000000004080000000"));
        host.tick(200);
        host.renderFrame();
        Field data = RainRenderer.class.getDeclaredField("instanceData");
        data.setAccessible(true);
        float[] drops = (float[]) data.get(null);
        float offX = WeatherManager.getWindOffsetX(), offZ = WeatherManager.getWindOffsetZ();
        int onPillar = 0;
        for (int i = 0; i < RainRenderer.instances(); i++) {
            // A drop lies within a block of its cell; one over the pillar's inner 7x7 falls in it.
            float x = drops[i * 5] + offX, z = drops[i * 5 + 1] + offZ;
            if (x < -15 || x >= -8 || z < -15 || z >= -8) continue;
            assertEquals(ground + 12, drops[i * 5 + 2], "drop at " + x + ", " + z);
            onPillar++;
        }
        rainOff();
        setPillar(ground, class_2246.field_10124.method_9564());
        assertTrue(offX > 20, "wind offset " + offX);
        assertTrue(onPillar > 0);
    }

    private void setPillar(int ground, class_2680 state) {
        for (int x = -16; x <= -8; x++)
            for (int z = -16; z <= -8; z++)
                for (int y = ground; y < ground + 12; y++) host.world.method_8652(new class_2338(x, y, z), state, 3);
    }
}
