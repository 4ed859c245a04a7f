/*
 * Keeps the one shared wind state and animation clock that the weather systems read, advances them
 * once per tick, and then steps every weather system in a fixed order. Wind eases toward a target
 * direction and speed that drift at random, adds gusts that decay, and builds up a scrolling
 * offset along its direction. setWind overrides the drift, and tickVisual runs the same step when
 * an external clock drives the weather. All state is static, so the client has a single wind.
 */
package com.daldelin.weather.client;

import com.daldelin.weather.client.ash.AshManager;
import com.daldelin.weather.client.aurora.AuroraManager;
import com.daldelin.weather.client.blizzard.BlizzardManager;
import com.daldelin.weather.client.blizzard.BlizzardParticleSystem;
import com.daldelin.weather.client.blizzard.SnowVortexRenderer;
import com.daldelin.weather.client.cloud.CloudManager;
import com.daldelin.weather.client.compat.PackRainbow;
import com.daldelin.weather.client.deepfog.DeepFogManager;
import com.daldelin.weather.client.fog.FogManager;
import com.daldelin.weather.client.footprint.FootprintManager;
import com.daldelin.weather.client.glow.BlockGlowSystem;
import com.daldelin.weather.client.hail.HailManager;
import com.daldelin.weather.client.leaves.LeafFallManager;
import com.daldelin.weather.client.nast.NastManager;
import com.daldelin.weather.client.plume.PlumeManager;
import com.daldelin.weather.client.plume.PlumePuffSystem;
import com.daldelin.weather.client.rain.PlayerDripSystem;
import com.daldelin.weather.client.rain.RainManager;
import com.daldelin.weather.client.rain.RainSplashParticleSystem;
import com.daldelin.weather.client.rain.WetManager;
import com.daldelin.weather.client.rainbow.RainbowManager;
import com.daldelin.weather.client.scene.SceneControl;
import com.daldelin.weather.client.scene.SceneEmitters;
import com.daldelin.weather.client.sky.LightShaftRenderer;
import com.daldelin.weather.client.sky.ShootingStarManager;
import com.daldelin.weather.client.snow.SnowFieldManager;
import com.daldelin.weather.client.snow.SnowWalkingFx;
import com.daldelin.weather.client.storm.StormManager;
import com.daldelin.weather.client.summer.FireflySystem;
import com.daldelin.weather.client.thunder.ThunderManager;
import com.daldelin.weather.client.tornado.TornadoBlockDebris;
import com.daldelin.weather.client.tornado.TornadoDebrisSystem;
import com.daldelin.weather.client.tornado.TornadoManager;
import com.daldelin.weather.client.util.HeightmapCache;
import com.daldelin.weather.client.wind.WindParticleSystem;
import com.daldelin.weather.client.wind.WindSoundManager;
import com.daldelin.weather.client.wind.WindStreakRenderer;

import java.util.SplittableRandom;

/**
 * Central tick manager for all weather systems.
 * Called once per client tick from the mod entrypoint.
 * Manages global wind that all systems read from.
 */
public final class WeatherManager {
    /**
     * Supplies every target change, gust strength and cooldown length; it is created without a
     * seed, so wind patterns differ from run to run.
     */
    private static final SplittableRandom RAND = new SplittableRandom();

    private static float windAngle = 0.4f;
    private static float windSpeed = 0.6f;
    /**
     * Distance the wind has carried things so far; renderers subtract it from camera coordinates
     * to work in a space that scrolls with the wind.
     */
    private static float windOffsetX = 0f;
    private static float windOffsetZ = 0f;

    // Cached direction vector
    private static float windDirX = (float) Math.cos(0.4);
    /**
     * Together with windDirX, this is the unit vector for windAngle in radians; it starts at the
     * same 0.4 and is refreshed by tick and setWind.
     */
    private static float windDirZ = (float) Math.sin(0.4);

    // Wind randomization
    private static float targetWindAngle = 0.4f;
    private static float targetWindSpeed = 0.6f;
    /**
     * Ticks until the next random target, from 600 to 1199, renewed after each change.
     */
    private static int windChangeTimer = 600 + RAND.nextInt(600);
    private static float gustStrength = 0f;
    /**
     * Ticks until the next gust, from 200 to 599.
     */
    private static int gustCooldown = 200 + RAND.nextInt(400);

    private static float time = 0f;

    public static void tick() {
        // Grows by 0.05 per tick and wraps by subtracting 100000, which keeps float precision for
        // the shaders that read getTime.
        time += 0.05f;
        if (time > 100000f) time -= 100000f;

        // Smoothly interpolate wind angle toward target
        windAngle += (targetWindAngle - windAngle) * 0.002f;
        // Exponential easing: each tick closes 0.2% of the angle gap and 0.5% of the speed gap.
        // For example, speed 0.6 heading for 1.0 becomes 0.602 after one tick and needs about 138
        // ticks to close half the gap.
        windSpeed += (targetWindSpeed - windSpeed) * 0.005f;

        // Every 30-60 seconds, pick a new target wind direction and speed
        if (--windChangeTimer <= 0) {
            // The target angle takes a random step of up to ±0.75 radians with no bound. The
            // target speed steps by up to ±0.2 and is clamped at zero, with no upper limit.
            targetWindAngle += (RAND.nextFloat() - 0.5f) * 1.5f;
            targetWindSpeed = Math.max(0, targetWindSpeed + (RAND.nextFloat() - 0.5f) * 0.4f);
            windChangeTimer = 600 + RAND.nextInt(600);
        }

        // Gust system: short bursts of extra wind
        if (gustStrength > 0.01f) {
            // Gusts lose 4% per tick and snap to zero below 0.01; a gust of 0.27 fades out after
            // about 81 ticks.
            gustStrength *= 0.96f;
        } else {
            gustStrength = 0f;
        }
        // Because of short-circuiting, the cooldown only counts down while base speed is above
        // 0.15, so calm wind never gusts and the countdown pauses. A new gust is 30–60% of base
        // speed, for example 0.18 to 0.36 at speed 0.6, and it replaces any gust still decaying.
        if (windSpeed > 0.15f && --gustCooldown <= 0) {
            gustStrength = windSpeed * (0.3f + RAND.nextFloat() * 0.3f);
            gustCooldown = 200 + RAND.nextInt(400);
        }

        // Recompute cached direction; effective speed includes gust
        windDirX = (float) Math.cos(windAngle);
        windDirZ = (float) Math.sin(windAngle);
        // The gust raises speed but not direction; the tornado boost is left out, so it does not
        // move the offset.
        float effSpeed = windSpeed + gustStrength;

        // At speed 0.6 with no gust, each offset moves 0.03 per tick along its axis of the wind
        // direction.
        windOffsetX += windDirX * effSpeed * 0.05f;
        windOffsetZ += windDirZ * effSpeed * 0.05f;
        // Wrap to prevent float precision loss at long play times
        if (windOffsetX > 100000f) windOffsetX -= 200000f;
        if (windOffsetX < -100000f) windOffsetX += 200000f;
        if (windOffsetZ > 100000f) windOffsetZ -= 200000f;
        if (windOffsetZ < -100000f) windOffsetZ += 200000f;

        // Tick all weather systems
        HeightmapCache.tick();
        FogManager.tick();
        DeepFogManager.tick();
        RainManager.tick();
        HailManager.tick();
        StormManager.tick();
        BlizzardManager.tick();
        AshManager.tick();
        ThunderManager.tick();
        WetManager.tick();
        RainSplashParticleSystem.tick();
        PlayerDripSystem.tick();
        RainbowManager.tick();
        AuroraManager.tick();
        ShootingStarManager.tick();
        WindParticleSystem.tick();
        WindStreakRenderer.tick();
        BlizzardParticleSystem.tick();
        SnowVortexRenderer.tick();
        FireflySystem.tick();
        LightShaftRenderer.tick();
        BlockGlowSystem.tick();
        CloudManager.tick();
        TornadoManager.tick();
        TornadoDebrisSystem.tick();
        TornadoBlockDebris.tick();

        FootprintManager.tick();
        NastManager.tick();
        SnowFieldManager.tick();
        SnowWalkingFx.tick();
        SceneEmitters.tick();
        LeafFallManager.tick();
        WindSoundManager.tick();
        PlumeManager.tick();
        PlumePuffSystem.tick();
        PackRainbow.tick();
    }

    /** One externally clocked step: the same systems as tick(), counted by SceneControl. */
    public static void tickVisual() {
        // Makes the same state changes as tick(), then records the step with SceneControl.
        tick();
        SceneControl.countVisualStep();
    }

    /**
     * Sets current and target to the given values so that no easing or drift follows at once,
     * clears any gust, and puts off the next random target for 1200 to 1799 ticks.
     */
    public static void setWind(float angle, float speed) {
        windAngle = angle;
        windSpeed = speed;
        targetWindAngle = angle;
        targetWindSpeed = speed;
        windDirX = (float) Math.cos(angle);
        windDirZ = (float) Math.sin(angle);
        gustStrength = 0f;
        gustCooldown = 200 + RAND.nextInt(400);
        windChangeTimer = 1200 + RAND.nextInt(600);
    }

    public static float getWindAngle() { return windAngle; }
    public static float getWindSpeed() { return windSpeed; }
    public static float getWindOffsetX() { return windOffsetX; }
    public static float getWindOffsetZ() { return windOffsetZ; }
    public static float getTime() { return time; }
    /**
     * Only getEffectiveSpeed reads this boost; the offset in tick and getWindSpeed ignore it, and
     * it keeps its value until set again.
     */
    private static float tornadoWindBoost = 0f;
    public static void setTornadoWindBoost(float boost) { tornadoWindBoost = boost; }
    /** Base wind + gust + tornado boost — for external effects that should respond to tornadoes. */
    public static float getEffectiveSpeed() { return windSpeed + gustStrength + tornadoWindBoost; }
    public static float getWindDirX() { return windDirX; }
    public static float getWindDirZ() { return windDirZ; }
    public static float getGustStrength() { return gustStrength; }
}
