/*
 * Drives DaldelinWeatherApi the way another mod would, through the shared TestHost, ticking and
 * rendering between calls and checking results mostly through the text that describe() returns.
 * The three tests cover emitters from prewarm to removal, the partial-tick, teleport-guard and
 * wind-sound switches, and how the teleport guard changes a rendered frame after a long jump. The
 * host and the API's settings are shared by every test in the JVM, so each test puts back what it
 * changed in a finally block.
 */
package com.daldelin.weather.api;

import static org.junit.jupiter.api.Assertions.*;

import com.daldelin.weather.TestHost;
import com.daldelin.weather.api.DaldelinWeatherApi.Emitter;
import com.daldelin.weather.client.WeatherManager;
import com.daldelin.weather.client.config.DaldelinWeatherConfig;
import com.daldelin.weather.client.wind.WindLoopSound;

import example.ExampleHost;

import java.awt.image.BufferedImage;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_1113;

import org.junit.jupiter.api.Test;

/** The API as another mod calls it, with the mod's own ticks running. */
class DaldelinWeatherApiCallerTest {
    @Test
    void emittersPrewarmTickAndEmpty() {
        ExampleHost host = TestHost.get();
        try {
            // Dust puffing east of the player, prewarmed; a drip hanging 3 blocks over the grass.
            DaldelinWeatherApi.putEmitter(1, Emitter.DUST, 3.5, 65, 0.5, 0, 1, 0, 100, 100, 0xC0A080, 7, 40);
            // Read straight after putEmitter and before any tick, so a positive count can only
            // come from the prewarm.
            int dust = DaldelinWeatherApi.sceneParticles();
            assertTrue(dust > 0, "prewarm fills the emitter at once");
            DaldelinWeatherApi.putEmitter(2, Emitter.DRIP, 0.5, 67, 3.5, 0, -1, 0, 100, 100, 0, 8, 0);
            host.tick(20);
            // Emitter 2 must be listed as DRIP with s100 and p100, and its n count must start with
            // a digit from 1 to 9, so n0 fails and n12 passes.
            assertTrue(DaldelinWeatherApi.describe().matches(".*\\[2 DRIP s100 p100 n[1-9]\\d*].*"), DaldelinWeatherApi.describe());
            DaldelinWeatherApi.removeEmitter(1);
            // An entry for emitter 1 would open with "[1 ", the same form as the "[2 DRIP" entry
            // above.
            assertFalse(DaldelinWeatherApi.describe().contains("[1 "));
            assertTrue(DaldelinWeatherApi.sceneParticles() > 0, "the drip lives on");
            DaldelinWeatherApi.clearEmitters();
            // The count drops to 0 here, so clearing removes the drip's live particles as well as
            // the emitters.
            assertEquals(0, DaldelinWeatherApi.sceneParticles());
            assertTrue(DaldelinWeatherApi.describe().contains("emitters=0"));
        } finally {
            // Runs again here so that a failed assertion does not leave emitters in the shared
            // host.
            DaldelinWeatherApi.clearEmitters();
        }
    }

    @Test
    void partialTickGuardAndWindMute() {
        ExampleHost host = TestHost.get();
        var sounds = host.client.soundManager;
        // Saved so that the finally block can restore the wind with setWind and put back the
        // config flag after the payload below.
        float angle = WeatherManager.getWindAngle(), speed = WeatherManager.getWindSpeed();
        boolean windSounds = DaldelinWeatherConfig.windSounds;
        try {
            DaldelinWeatherApi.setPartialTick(0.25f);
            assertTrue(DaldelinWeatherApi.describe().contains("partial=0.250"));
            DaldelinWeatherApi.setPartialTick(1.4f);
            // 1.4 reads back as 1.000 because values are pinned to 0..1; NaN then shows as
            // vanilla.
            assertTrue(DaldelinWeatherApi.describe().contains("partial=1.000"), "pinned to 0..1");
            DaldelinWeatherApi.setPartialTick(Float.NaN);
            assertTrue(DaldelinWeatherApi.describe().contains("partial=vanilla"));
            DaldelinWeatherApi.setTeleportGuard(false);
            assertTrue(DaldelinWeatherApi.describe().contains("guard=off"));
            DaldelinWeatherApi.setTeleportGuard(true);
            assertTrue(DaldelinWeatherApi.describe().contains("guard=on"));

            DaldelinWeatherConfig.windSounds = true;
            // The payload is delivered on the votiverp:weather channel, then three ticks pass so
            // that a WindLoopSound has time to start.
            host.deliver("votiverp:weather", "04" + "00000000" + "40000000");
            host.tick(3);
            // Picks a WindLoopSound that method_4877 still reports as active; orElseThrow fails
            // the test if no loop started.
            class_1113 loop = sounds.played().stream().filter(s -> s instanceof WindLoopSound && sounds.method_4877(s))
                    .findFirst().orElseThrow();
            DaldelinWeatherApi.setWindSoundsSuppressed(true);
            assertFalse(sounds.method_4877(loop), "muting stops the playing loops");
            // The size of the played log before the muted ticks; after five ticks it must not have
            // grown.
            int played = sounds.played().size();
            host.tick(5);
            assertEquals(played, sounds.played().size(), "nothing starts while muted");
            assertTrue(DaldelinWeatherApi.describe().contains("windSounds=suppressed"));
            DaldelinWeatherApi.setWindSoundsSuppressed(false);
            // One tick after unmuting is enough for a new loop to be recorded.
            host.tick(1);
            assertTrue(sounds.played().size() > played, "the loops come back");
        } finally {
            DaldelinWeatherApi.setPartialTick(Float.NaN);
            DaldelinWeatherApi.setTeleportGuard(true);
            DaldelinWeatherApi.setWindSoundsSuppressed(false);
            DaldelinWeatherConfig.windSounds = windSounds;
            WeatherManager.setWind(angle, speed);
        }
    }

    @Test
    void teleportGuardOffKeepsTheWeatherDrawnAfterALongJump() {
        ExampleHost host = TestHost.get();
        try {
            // Rain at 0.8; one frame at the spawn records where the camera was.
            DaldelinWeatherApi.setTeleportGuard(false);
            host.deliver("votiverp:weather", "0201013F4CCCCD00");
            host.tick(100);
            host.renderFrame();
            // Moves the player 200 blocks along x in a single step, which is the long jump.
            host.player.method_5808(200.5, 64, 0.5, 0f, 0f);
            BufferedImage kept = host.renderFrame();
            host.player.method_5808(0.5, 64, 0.5, 0f, 0f);
            // Returns to spawn and renders once, so the guarded jump below starts from the same
            // recorded camera position.
            host.renderFrame();
            DaldelinWeatherApi.setTeleportGuard(true);
            host.player.method_5808(200.5, 64, 0.5, 0f, 0f);
            BufferedImage blank = host.renderFrame();
            // Guard on, the frame after the jump is the clear colour alone; guard off, the rain is in it.
            int bg = blank.getRGB(0, 0), drawn = 0, left = 0;
            for (int y = 0; y < kept.getHeight(); y++)
                for (int x = 0; x < kept.getWidth(); x++) {
                    if (kept.getRGB(x, y) != bg) drawn++;
                    if (blank.getRGB(x, y) != bg) left++;
                }
            assertEquals(0, left, "guard on: blank");
            // More than 2000 of the 76800 pixels of the 320 by 240 frame must differ from the
            // clear colour.
            assertTrue(drawn > 2000, "guard off: drawn pixels " + drawn);
        } finally {
            DaldelinWeatherApi.setTeleportGuard(true);
            host.player.method_5808(0.5, 64, 0.5, 0f, 0f);
            host.deliver("votiverp:weather", "0201000000000000");
            // A reconnect ends the guard's 5 s cooldown, as destroy() resets it.
            ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(host.client.networkHandler, host.client);
            ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(host.client.networkHandler, ClientPlayNetworking.getSender(), host.client);
        }
    }
}
