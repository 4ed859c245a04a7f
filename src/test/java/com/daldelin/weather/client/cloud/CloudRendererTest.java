/*
 * Checks the custom clouds in a rendered frame and the switch that hides the vanilla clouds. The
 * first test waits up to a minute for the cloud noise, then renders the same scene with
 * customClouds off and on and counts the pixels that differ. The second test calls the mixin's
 * cancel handler directly by reflection and reads whether each CallbackInfo was cancelled.
 */
package com.daldelin.weather.client.cloud;

import static org.junit.jupiter.api.Assertions.*;

import com.daldelin.weather.TestHost;
import com.daldelin.weather.client.config.DaldelinWeatherConfig;
import com.daldelin.weather.client.mixin.WorldRendererMixin;

import example.ExampleHost;

import java.awt.image.BufferedImage;
import java.lang.reflect.Method;

import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

class CloudRendererTest {
    @Test
    void cloudsShowInTheFrame() throws Exception {
        ExampleHost host = TestHost.get();
        assertTrue(CloudManager.getCoverage() > 0.001f);
        // The frame reaches WorldRendererMixin's renderSky TAIL handler; the noise is made on a
        // worker thread, so draw until it is ready.
        for (long end = System.currentTimeMillis() + 60_000; !CloudNoiseGenerator.isReady() && System.currentTimeMillis() < end; Thread.sleep(50))
            host.renderFrame();
        assertTrue(CloudNoiseGenerator.isReady());

        DaldelinWeatherConfig.customClouds = false;
        BufferedImage sky = host.renderFrame();
        DaldelinWeatherConfig.customClouds = true;
        BufferedImage clouds = host.renderFrame();
        // Pixels the clouds change clearly (by more than 24 in a colour channel).
        int changed = 0;
        // A pixel counts once when any of blue, green or red (shifts 0, 8 and 16 of the ARGB
        // value) differs by more than 24. For example, sky blue 180 against cloud blue 210 differs
        // by 30 and counts; the break keeps the other channels from counting it again.
        for (int y = 0; y < sky.getHeight(); y++)
            for (int x = 0; x < sky.getWidth(); x++)
                for (int shift = 0; shift < 24; shift += 8)
                    if (Math.abs((clouds.getRGB(x, y) >> shift & 255) - (sky.getRGB(x, y) >> shift & 255)) > 24) { changed++; break; }
        assertTrue(changed > 300, "pixels changed by the clouds: " + changed);
    }

    @Test
    void vanillaCloudsStayWhenCustomCloudsAreOff() throws Exception {
        // The handler is looked up by its exact parameter list, so a change to the mixin's
        // signature makes this lookup fail.
        Method suppress = WorldRendererMixin.class.getDeclaredMethod("votiveweather$suppressVanillaClouds",
                net.minecraft.class_4587.class, org.joml.Matrix4f.class, org.joml.Matrix4f.class,
                float.class, double.class, double.class, double.class, CallbackInfo.class);
        suppress.setAccessible(true);
        // Both callbacks are made cancellable, so isCancelled reports only what the handler
        // decided.
        CallbackInfo off = new CallbackInfo("renderClouds", true), on = new CallbackInfo("renderClouds", true);
        DaldelinWeatherConfig.customClouds = false;
        // The matrices are null and the positions zero; only the customClouds flag differs between
        // the two calls, off first and on second.
        suppress.invoke(new WorldRendererMixin(), null, null, null, 0f, 0.0, 0.0, 0.0, off);
        DaldelinWeatherConfig.customClouds = true;
        suppress.invoke(new WorldRendererMixin(), null, null, null, 0f, 0.0, 0.0, 0.0, on);
        assertFalse(off.isCancelled());
        assertTrue(on.isCancelled());
    }
}
