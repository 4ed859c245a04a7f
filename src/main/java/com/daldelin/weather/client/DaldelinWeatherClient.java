package com.daldelin.weather.client;

import com.daldelin.weather.client.config.DaldelinWeatherConfig;
import com.daldelin.weather.client.marker.MarkerManager;
import com.daldelin.weather.client.network.WeatherPacketHandler;
import com.daldelin.weather.client.plume.PlumeNetwork;
import com.daldelin.weather.client.rain.PlayerDripSystem;
import com.daldelin.weather.client.rain.RainRenderer;
import com.daldelin.weather.client.rain.RainSplashParticleSystem;
import com.daldelin.weather.client.rain.WetRenderer;
import com.daldelin.weather.client.render.WeatherRenderPipeline;
import com.daldelin.weather.client.scene.SceneControl;
import com.daldelin.weather.client.season.SeasonNetwork;
import com.daldelin.weather.client.snow.SnowDig;
import com.daldelin.weather.client.snow.SnowFoliage;
import com.daldelin.weather.client.snow.SnowHeat;
import com.daldelin.weather.client.snow.SnowShovelClient;
import com.daldelin.weather.client.snow.SnowSyncClient;
import com.daldelin.weather.client.tornado.TornadoSounds;
import com.daldelin.weather.client.wind.WindSounds;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.class_310;
import net.minecraft.class_4063;

import org.joml.Matrix4f;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DaldelinWeatherClient implements ClientModInitializer {

    public static final String MOD_ID = "votiveweather";
    public static final Logger LOGGER = LoggerFactory.getLogger("DaldelinWeather");

    /**
     * Final references shared across classes: writers must update these matrices in place rather
     * than replace them.
     */
    public static final Matrix4f capturedViewMatrix = new Matrix4f();
    public static final Matrix4f capturedProjMatrix = new Matrix4f();

    /** Current WorldRenderContext, set at WorldRenderEvents.START and cleared at END. */
    public static volatile WorldRenderContext currentContext;

    @Override
    public void onInitializeClient() {
        LOGGER.info("[DaldelinWeather] Initializing...");

        // Load config first
        DaldelinWeatherConfig.load();

        // Initialize tornado sounds
        TornadoSounds.init();
        WindSounds.init();

        // Register network packet handlers
        WeatherPacketHandler.register();
        SeasonNetwork.register();
        PlumeNetwork.register();
        SnowSyncClient.register();
        SnowDig.register();
        SnowHeat.register();
        SnowFoliage.register();

        // Register snow shovel client handlers
        SnowShovelClient.register();

        // Track the active WorldRenderContext
        WorldRenderEvents.START.register(ctx -> currentContext = ctx);
        // Cleared at END, so currentContext is non-null only during a world render pass; readers
        // outside it must handle null.
        WorldRenderEvents.END.register(ctx -> {
            WeatherRenderPipeline.renderPostIris();
            currentContext = null;
        });

        WorldRenderEvents.AFTER_TRANSLUCENT.register(
            (WorldRenderContext context) -> WeatherRenderPipeline.render(context));

        // Client tick event for updating all weather systems
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Wind, time and every weather system stop advancing while client.field_1687 is null.
            // Under an external clock the weather steps through DaldelinWeatherApi.tickVisual.
            if (client.field_1687 != null && !SceneControl.externalClock()) {
                WeatherManager.tick();
            }
        });

        // On world join: adjust particle setting and disable DH clouds
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
            if (client.field_1690 != null) {
                // Runs on every join, so any value the user picked for this option is replaced
                // with class_4063.field_18162 each time.
                client.field_1690.method_42528().method_41748(class_4063.field_18162);
            }
            disableDistantHorizonsClouds();
            // Pre-compile weather shaders on the main thread
            client.execute(() -> {
                // One try block: if an earlier ensureInit throws, the later ones are skipped for
                // this join. Catching Throwable keeps errors from escaping into the join handling.
                try {
                    com.daldelin.weather.client.rain.RainRenderer.ensureInit();
                    com.daldelin.weather.client.rain.WetRenderer.ensureInit();
                    com.daldelin.weather.client.rain.RainSplashParticleSystem.ensureInit();
                    com.daldelin.weather.client.rain.PlayerDripSystem.ensureInit();
                } catch (Throwable t) {
                    LOGGER.warn("[DaldelinWeather] Shader warmup failed: {}", t.toString());
                }
            });
        });

        // Release render resources on the main thread after disconnect
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) ->
            class_310.method_1551().execute(() -> {
                // Queued through execute so destroy runs on the main thread instead of the thread
                // delivering the disconnect callback.
                WeatherRenderPipeline.destroy();
                MarkerManager.clear();
            }));

        // Counts enum constants (17), not packet ids.
        LOGGER.info("[DaldelinWeather] Initialized ({} effects).", WeatherEffect.values().length);
    }

    /**
     * Sets DH option {@code cloudRenderingEnabled=false} via reflection on the
     * DhApi config API. Tolerates DH being absent (silent no-op) or failing
     * (warn log) so we never hard-depend on it.
     */
    private static void disableDistantHorizonsClouds() {
        try {
            // Looked up by name, so there is no compile-time dependency; only
            // ClassNotFoundException is treated as Distant Horizons being absent.
            Class<?> delayed = Class.forName("com.seibel.distanthorizons.api.DhApi$Delayed");
            Object configs = delayed.getField("configs").get(null);
            if (configs == null) {
                LOGGER.warn("[DaldelinWeather] DhApi.Delayed.configs is null on world join; clouds may remain.");
                return;
            }
            Object graphics = configs.getClass().getMethod("graphics").invoke(configs);
            Object generic = graphics.getClass().getMethod("genericRendering").invoke(graphics);
            Object cloudVal = generic.getClass().getMethod("cloudRenderingEnabled").invoke(generic);
            // The lookup needs the exact parameter type Object.class; any other signature throws,
            // and the Throwable branch below logs it.
            cloudVal.getClass().getMethod("setValue", Object.class).invoke(cloudVal, Boolean.FALSE);
            LOGGER.info("[DaldelinWeather] Distant Horizons cloudRenderingEnabled set to false.");
        } catch (ClassNotFoundException e) {
            // DH not installed — silently skip.
        } catch (Throwable t) {
            LOGGER.warn("[DaldelinWeather] Failed to disable DH clouds: {}", t.toString());
        }
    }
}
