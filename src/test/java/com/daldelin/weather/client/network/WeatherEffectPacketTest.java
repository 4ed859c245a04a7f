/*
 * Drives every V2 weather effect through the packet channel and checks that its manager turns on
 * and off. Each Row gives an effect id, the ON intensity, the params, checks for ON and OFF, and
 * an optional level reader. Rows run in the listed order and share manager state, so a row may
 * rely on what an earlier one left. The helpers f and v2 build the hex payloads and are also used
 * by WeatherPacketFormatTest. The finally block sends OFF to every effect and ticks until fading
 * reports nothing left.
 */
package com.daldelin.weather.client.network;

import static org.junit.jupiter.api.Assertions.*;

import com.daldelin.weather.TestHost;
import com.daldelin.weather.client.WeatherManager;
import com.daldelin.weather.client.ash.AshManager;
import com.daldelin.weather.client.aurora.AuroraManager;
import com.daldelin.weather.client.blizzard.BlizzardManager;
import com.daldelin.weather.client.cloud.CloudManager;
import com.daldelin.weather.client.deepfog.DeepFogManager;
import com.daldelin.weather.client.fog.FogManager;
import com.daldelin.weather.client.hail.HailManager;
import com.daldelin.weather.client.mist.MistManager;
import com.daldelin.weather.client.rain.RainManager;
import com.daldelin.weather.client.rainbow.RainbowManager;
import com.daldelin.weather.client.sky.ShootingStarManager;
import com.daldelin.weather.client.snow.SnowFieldManager;
import com.daldelin.weather.client.storm.StormManager;
import com.daldelin.weather.client.thunder.ThunderManager;
import com.daldelin.weather.client.tornado.TornadoManager;

import example.ExampleHost;

import java.nio.ByteBuffer;
import java.util.HexFormat;
import java.util.function.BooleanSupplier;
import java.util.function.DoubleSupplier;

import org.junit.jupiter.api.Test;

class WeatherEffectPacketTest {
    /**
     * The channel every weather packet is delivered on; WeatherPacketFormatTest imports it
     * statically as well.
     */
    static final String CH = "votiverp:weather";

    /** Big-endian f32s as hex. */
    static String f(float... v) {
        // Four bytes per float; ByteBuffer writes big-endian by default, so f(1) gives 3f800000
        // and f(.5f) gives 3f000000.
        ByteBuffer b = ByteBuffer.allocate(4 * v.length);
        for (float x : v) b.putFloat(x);
        return HexFormat.of().formatHex(b.array());
    }

    /** A V2 packet: 02, effect id, action, intensity, param count, params. */
    static String v2(int id, int action, float i, float... p) {
        // Each of id, action and count is two lowercase hex digits. For example, v2(1, 1, .5f) is
        // 020101, then 3f000000, then 00: rain ON at intensity 0.5 with no params.
        return "02%02x%02x".formatted(id, action) + f(i) + "%02x".formatted(p.length) + f(p);
    }

    /**
     * The angle is compared exactly as it was sent. In the rows, the second-last param is the wind
     * angle and the last one is the speed.
     */
    static boolean wind(float angle) { return WeatherManager.getWindAngle() == angle; }

    /** ON is checked one tick after ON (level risen), OFF one tick after OFF (level fallen). */
    record Row(int id, float i, float[] p, BooleanSupplier on, BooleanSupplier off, DoubleSupplier level) {}

    /**
     * True while any listed manager is still enabled or active, including effects still fading out
     * after OFF.
     */
    static boolean fading() {
        return FogManager.isEnabled() || RainManager.isEnabled() || HailManager.isEnabled() || StormManager.isEnabled()
                || ThunderManager.isEnabled() || BlizzardManager.isEnabled() || RainbowManager.isEnabled()
                || AuroraManager.isEnabled() || ShootingStarManager.isEnabled() || AshManager.isEnabled()
                || DeepFogManager.isEnabled() || TornadoManager.isActive() || SnowFieldManager.isActive();
    }

    @Test
    void everyEffectOnAndOffReachesItsManager() {
        ExampleHost host = TestHost.get();
        Row[] rows = {
            // First, while no weather drives the local cloud targets: the override's darkness 1 pulls them up.
            new Row(14, 0, new float[]{.9f, 150, 70, 1, 2}, () -> true, () -> true, CloudManager::getDarkness),
            new Row(0, .5f, new float[]{.1f, .2f, .3f, 120, 1.1f, 2}, () -> FogManager.isActivelyEnabled() && wind(1.1f),
                    () -> !FogManager.isActivelyEnabled(), FogManager::getIntensity),
            // Storm ignores the intensity and raises the rain target to 1 (the setup left it at 0).
            new Row(4, 0, new float[]{1.4f, 2}, () -> StormManager.isActivelyEnabled() && RainManager.isActivelyEnabled() && wind(1.4f),
                    () -> !StormManager.isActivelyEnabled() && !RainManager.isActivelyEnabled(), RainManager::getIntensity),
            new Row(1, .8f, new float[]{1.2f, 2}, () -> RainManager.isActivelyEnabled() && wind(1.2f),
                    () -> !RainManager.isActivelyEnabled(), RainManager::getIntensity),
            // Rain OFF just above left the rain target at 0 again.
            new Row(12, 0, new float[]{1.5f, 2}, () -> ThunderManager.isActivelyEnabled() && ThunderManager.isStormMode()
                    && StormManager.isActivelyEnabled() && RainManager.isActivelyEnabled() && wind(1.5f),
                    () -> !ThunderManager.isActivelyEnabled() && !StormManager.isActivelyEnabled() && !RainManager.isActivelyEnabled(),
                    RainManager::getIntensity),
            new Row(5, 0, new float[0], () -> ThunderManager.isActivelyEnabled() && !ThunderManager.isStormMode(),
                    () -> !ThunderManager.isActivelyEnabled(), null),
            new Row(3, .8f, new float[]{1.3f, 2}, () -> HailManager.isActivelyEnabled() && wind(1.3f),
                    () -> !HailManager.isActivelyEnabled(), HailManager::getIntensity),
            new Row(6, .8f, new float[]{1.6f, 2}, () -> BlizzardManager.isActivelyEnabled() && wind(1.6f),
                    () -> !BlizzardManager.isActivelyEnabled(), BlizzardManager::getIntensity),
            new Row(8, .8f, new float[0], RainbowManager::isActivelyEnabled, () -> !RainbowManager.isActivelyEnabled(),
                    RainbowManager::getIntensity),
            new Row(9, .8f, new float[0], AuroraManager::isActivelyEnabled, () -> !AuroraManager.isActivelyEnabled(),
                    AuroraManager::getIntensity),
            new Row(10, 0, new float[0], ShootingStarManager::isActivelyEnabled, () -> !ShootingStarManager.isActivelyEnabled(), null),
            new Row(11, .8f, new float[]{1.7f, 2}, () -> AshManager.isActivelyEnabled() && wind(1.7f),
                    () -> !AshManager.isActivelyEnabled(), AshManager::getIntensity),
            new Row(16, .8f, new float[]{.5f, .5f, .5f, 70, 60, 1.8f, 2}, () -> DeepFogManager.isActivelyEnabled() && wind(1.8f),
                    () -> !DeepFogManager.isActivelyEnabled(), DeepFogManager::getIntensity),
            // All 16 params (the most a packet may carry); a first spawn snaps to them.
            new Row(15, .7f, new float[]{500, 600, 500, 600, 0, 2, 7, 30, 120, 1, .5f, .5f, 0, 50, 40, .6f},
                    () -> TornadoManager.isEnabled() && TornadoManager.getPosX() == 500 && TornadoManager.getPosZ() == 600
                            && TornadoManager.getStage() == 2 && TornadoManager.getBaseRadius() == 7
                            && TornadoManager.getStrength() == .7f && TornadoManager.getTintStrength() == .6f,
                    () -> !TornadoManager.isEnabled(), null),
            // The cover has no flag: it fades out with the rest below.
            new Row(17, 1, new float[0], SnowFieldManager::isActive, () -> true, null),
            // Mist turns fog on with it; its OFF leaves the fog on (FOG OFF below clears it).
            new Row(7, 0, new float[0], () -> MistManager.isActivelyEnabled() && FogManager.isActivelyEnabled(),
                    () -> !MistManager.isActivelyEnabled(), null),
        };
        assertFalse(fading(), "starts with no weather");
        // Rain OFF before the loop leaves the rain target at 0, which the storm row relies on when
        // it checks that rain rises.
        host.deliver(CH, v2(1, 0, 0));
        try {
            for (Row r : rows) {
                String at = "effect " + r.id;
                // Rows without a level reader start from 0 and take 1 as their ON level, so their
                // rise check always passes and only the on and off checks matter.
                double before = r.level == null ? 0 : r.level.getAsDouble();
                // The intensity-0 probe runs only for rows with a positive intensity and a level
                // reader. The other rows either send intensity 0 themselves or have nothing to
                // read.
                if (r.i > 0 && r.level != null) {
                    // The packet's intensity is the target: ON at 0 keeps the level from rising.
                    host.deliver(CH, v2(r.id, 1, 0, r.p));
                    host.tick(1);
                    assertTrue(r.level.getAsDouble() <= before, at + " ON at intensity 0");
                    before = r.level.getAsDouble();
                }
                assertTrue(host.deliver(CH, v2(r.id, 1, r.i, r.p)));
                host.tick(1);
                assertTrue(r.on.getAsBoolean(), at + " ON");
                double on = r.level == null ? 1 : r.level.getAsDouble();
                assertTrue(on > before, at + " level rises");
                // OFF carries an intensity, which must not keep the effect (e.g. the snow cover) up.
                host.deliver(CH, v2(r.id, 0, 1));
                host.tick(1);
                assertTrue(r.off.getAsBoolean(), at + " OFF");
                // The level only has to drop below its ON value, not reach zero, because effects
                // fade over many ticks.
                if (r.level != null) assertTrue(r.level.getAsDouble() < on, at + " level falls");
            }
        } finally {
            for (Row r : rows) host.deliver(CH, v2(r.id, 0, 1));
            // At most 150 steps of 20 ticks, 3000 ticks in all, stopping as soon as nothing is
            // fading.
            for (int t = 0; t < 3000 && fading(); t += 20) host.tick(20);
        }
        assertFalse(fading(), "every effect fades out after OFF");
    }
}
