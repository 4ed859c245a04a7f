/*
 * Checks that every weather shader program the mod builds ends up compiled and linked. For each
 * row it clears the static field that holds the program handle, runs a trigger that reaches the
 * code assigning that field, and then reads the field back. The helpers with, count and full wrap
 * a trigger so that a private static of a manager is set to a value that lets the renderer draw,
 * and is put back afterwards. stderr is captured per row, so a failure message carries whatever
 * the load path printed. The rows run in list order on one shared host and render context.
 */
package com.daldelin.weather.client.render;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daldelin.weather.TestHost;
import com.daldelin.weather.client.ash.*;
import com.daldelin.weather.client.aurora.*;
import com.daldelin.weather.client.blizzard.*;
import com.daldelin.weather.client.cloud.CloudRenderer;
import com.daldelin.weather.client.deepfog.*;
import com.daldelin.weather.client.fog.FogShader;
import com.daldelin.weather.client.footprint.*;
import com.daldelin.weather.client.hail.*;
import com.daldelin.weather.client.marker.DistantWeatherRenderer;
import com.daldelin.weather.client.nast.*;
import com.daldelin.weather.client.plume.PlumeRenderer;
import com.daldelin.weather.client.rain.*;
import com.daldelin.weather.client.rainbow.*;
import com.daldelin.weather.client.sky.*;
import com.daldelin.weather.client.snow.*;
import com.daldelin.weather.client.summer.FireflySystem;
import com.daldelin.weather.client.thunder.*;
import com.daldelin.weather.client.tornado.*;
import com.daldelin.weather.client.wind.WindParticleSystem;
import com.mojang.blaze3d.systems.RenderSystem;
import example.ExampleHost;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.impl.client.rendering.WorldRenderContextImpl;
import net.minecraft.class_4587;

import org.junit.jupiter.api.Test;

/**
 * Each program joined code loads, through a call that reaches its own load site with the field
 * emptied first; a program left null is reported with its vsh/fsh pair and what the mod logged.
 */
class ShaderLoadTest {
    /**
     * Like Runnable but allowed to throw checked exceptions, so reflective calls and renderer
     * entry points can be passed as lambdas or method references.
     */
    interface Trigger { void run() throws Exception; }
    /**
     * pair is either a base name, expanded later to name.vsh + name.fsh, or a full description
     * containing a dot that is used as written; owner and field locate the static holder of the
     * handle.
     */
    record Row(String pair, Class<?> owner, String field, Trigger trigger) {}

    /**
     * Looks only at fields declared on c itself, not on its superclasses, and opens private ones;
     * an unknown name throws NoSuchFieldException.
     */
    static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** r with the private static c.name set to v, the old value put back after. */
    static Trigger with(Class<?> c, String name, Object v, Trigger r) {
        return () -> {
            // The old value is read before the set, so nested with calls (see plant_frost) unwind
            // in reverse order and each one restores its own field.
            Object old = field(c, name).get(null);
            field(c, name).set(null, v);
            // finally restores the value even when the trigger throws, so a failing row does not
            // leave a manager forced on for later rows.
            try { r.run(); } finally { field(c, name).set(null, old); }
        };
    }

    /**
     * Passes Integer 1, which reflection unboxes when the count field is an int.
     */
    static Trigger count(Class<?> c, Trigger r) { return with(c, "count", 1, r); }

    /**
     * Passes a Float, so the target intensity field must be float or Float.
     */
    static Trigger full(Class<?> c, Trigger r) { return with(c, "intensity", 1f, r); }

    /**
     * The method is looked up only when the trigger runs, so a wrong name shows up as one row's
     * failure, with NoSuchMethodException in its log, rather than aborting the list build.
     */
    static Trigger call(Class<?> c, String method) {
        return () -> { var m = c.getDeclaredMethod(method); m.setAccessible(true); m.invoke(null); };
    }

    static Row row(String pair, Class<?> c, String field, Trigger t) { return new Row(pair, c, field, t); }

    @Test
    void everyJoinedProgramCompilesAndLinks() throws Exception {
        ExampleHost host = TestHost.get();
        host.renderFrame(); // shared frame values and the saved depth texture
        // One context, with a fresh matrix stack and the host's camera, tick counter and buffers,
        // shared by every direct render call below.
        var ctx = new WorldRenderContextImpl(host.client.field_1773.method_19418(), host.client.renderTickCounter,
                new class_4587(), host.client.bufferBuilders.method_23000(), true);
        // Rows built with this prefix contain a dot, so the name expansion further down keeps them
        // as written.
        String fs = "fullscreen.vsh + ";
        // Order matters: rows share host state, for example the lightning row triggers a strike
        // and the cloud_glow row after it destroys the thunder state.
        List<Row> rows = List.of(
            row("rain", RainRenderer.class, "shader", RainRenderer::ensureInit),
            row("rain_impact", RainRenderer.class, "impactShader", RainRenderer::ensureInit),
            row("wet", WetRenderer.class, "shader", WetRenderer::ensureInit),
            row("rainsplash_ring", RainSplashParticleSystem.class, "ringShader", RainSplashParticleSystem::ensureInit),
            row("rainsplash", RainSplashParticleSystem.class, "dropShader", RainSplashParticleSystem::ensureInit),
            row("playerdrip", PlayerDripSystem.class, "shader", PlayerDripSystem::ensureInit),
            row("plume", PlumeRenderer.class, "shader", PlumeRenderer::ensureInit),
            row("fog", FogShader.class, "programId", FogShader::init),
            row("cloud_mesh", CloudRenderer.class, "cloudShader", call(CloudRenderer.class, "ensureShader")),
            row("distant_marker", DistantWeatherRenderer.class, "shader", call(DistantWeatherRenderer.class, "init")),
            row("tornado_lis_main.vsh + tornado_lis.fsh", TornadoRenderer.class, "shaderMain", call(TornadoRenderer.class, "ensureShaders")),
            row("tornado_lis_other.vsh + tornado_lis.fsh", TornadoRenderer.class, "shaderOther", call(TornadoRenderer.class, "ensureShaders")),
            row("tornado_lis_other.vsh + tornado_lis_glow.fsh", TornadoRenderer.class, "shaderGlow", call(TornadoRenderer.class, "ensureShaders")),
            row("star", TornadoWindTapes.class, "shader", () -> TornadoWindTapes.render(ctx.camera().method_19326(), 0f)),
            row(fs + "tint.fsh", TintOverlay.class, "shader", () -> TintOverlay.render(0f, 0f, 0f, 0.02f)),
            row(fs + "depth_copy.fsh", WeatherRenderPipeline.class, "depthCopyShader", host::renderFrame),
            row("lightning", LightningRenderer.class, "boltShader", () -> { ThunderManager.triggerStrike(); LightningRenderer.renderBolts(ctx); }),
            row("cloud_glow", LightningRenderer.class, "glowShader", () -> { LightningRenderer.renderCloudGlow(ctx); ThunderManager.destroy(); }),
            row("hail", HailRenderer.class, "shader", full(HailManager.class, () -> HailRenderer.render(ctx))),
            row("hail_impact", HailRenderer.class, "impactShader", full(HailManager.class, () -> HailRenderer.render(ctx))),
            row("snow", AshRenderer.class, "shader", full(AshManager.class, () -> AshRenderer.render(ctx))),
            row("aurora", AuroraRenderer.class, "shader", full(AuroraManager.class, () -> AuroraRenderer.render(ctx))),
            row(fs + "rainbow.fsh", RainbowRenderer.class, "shader", full(RainbowManager.class, () -> RainbowRenderer.render(ctx))),
            row(fs + "blizzard_fog.fsh", BlizzardFogRenderer.class, "shader", full(BlizzardManager.class, BlizzardFogRenderer::render)),
            row(fs + "snow_veil.fsh", SnowVeilRenderer.class, "shader", full(BlizzardManager.class, SnowVeilRenderer::render)),
            row(fs + "deepfog_sky.fsh", DeepFogRenderer.class, "skyShader", with(DeepFogManager.class, "insideIntensity", 1f, DeepFogRenderer::renderSkyOverlay)),
            row(fs + "deepfog.fsh", DeepFogRenderer.class, "shader", () -> {
                DeepFogManager.getOutsideZones().add(new DeepFogManager.DeepFogZone(0f, 64f, 60f, 30f, 1f, 0.02f, 1f));
                DeepFogManager.getOutsideFades().add(1f);
                // Both lists are cleared in finally, so the injected zone does not linger into
                // later rows or tests.
                try { DeepFogRenderer.render(ctx); } finally { DeepFogManager.getOutsideZones().clear(); DeepFogManager.getOutsideFades().clear(); }
            }),
            // The pipeline draws god rays when the sun is on screen: look up at the noon sun.
            row(fs + "god_rays.fsh", GodRaysRenderer.class, "shader", () -> {
                // Negative pitch looks upward, so -80 points almost straight at the sky; the pitch
                // is set back to 0 after the frame.
                host.player.pitch = -80f;
                try { host.renderFrame(); } finally { host.player.pitch = 0f; }
            }),
            row("light_shaft", LightShaftRenderer.class, "shader", count(LightShaftRenderer.class, () -> LightShaftRenderer.render(ctx))),
            row("firefly", FireflySystem.class, "shader", count(FireflySystem.class, () -> FireflySystem.render(ctx))),
            row("wind_distortion", SnowVortexRenderer.class, "shader", count(SnowVortexRenderer.class, () -> SnowVortexRenderer.render(ctx))),
            row("blizzard_particle", BlizzardParticleSystem.class, "shader", count(BlizzardParticleSystem.class, () -> BlizzardParticleSystem.render(ctx))),
            row("wind_particle", WindParticleSystem.class, "shader", count(WindParticleSystem.class, () -> WindParticleSystem.render(ctx))),
            row("nast", NastRenderer.class, "shader", count(NastManager.class, () -> NastRenderer.render(ctx))),
            row("footprint", FootprintRenderer.class, "shader", count(FootprintManager.class, () -> FootprintRenderer.render(ctx))),
            row("plant_frost", PlantFrostRenderer.class, "shader", with(PlantFrostManager.class, "active", true,
                    with(PlantFrostManager.class, "quadCount", 1, () -> PlantFrostRenderer.render(ctx)))),
            row("snow_field", SnowSurfaceRenderer.class, "shader", with(SnowFieldManager.class, "snowCover", 1f, () -> SnowSurfaceRenderer.render(ctx))),
            // A contact mark needs real snow under the player: snow cover ON, then OFF until gone.
            row("snow_contact", SnowContactRenderer.class, "shader", () -> {
                host.deliver("votiverp:weather", "0211013F80000000");
                host.tick(20);
                try { SnowContactRenderer.render(ctx); } finally {
                    host.deliver("votiverp:weather", "0211000000000000");
                    // Waits at most 1000 single ticks for the field to go inactive, so a field
                    // that never clears cannot hang the test.
                    for (int t = 0; t < 1000 && SnowFieldManager.isActive(); t++) host.tick(1);
                }
            }));
        List<String> failures = new ArrayList<>();
        // The real stderr is kept so it can be restored after each row's capture.
        PrintStream err = System.err;
        for (Row r : rows) {
            Field f = field(r.owner(), r.field());
            // The handle is cleared first (0 for an int program id, null for an object), so a
            // value found afterwards must come from this row's trigger and not from an earlier
            // render.
            f.set(null, f.getType() == int.class ? (Object) 0 : null);
            ByteArrayOutputStream log = new ByteArrayOutputStream();
            System.setErr(new PrintStream(log, true));
            try {
                r.trigger().run();
            } catch (Throwable t) {
                // Any throwable is written into the captured log instead of propagating, so one
                // broken row does not stop the rest and its text ends up in the failure message.
                System.err.println(t);
            } finally {
                System.setErr(err);
            }
            Object got = f.get(null);
            // For example "rain" becomes "rain.vsh + rain.fsh", while "tornado_lis_main.vsh +
            // tornado_lis.fsh" and the fullscreen rows already contain a dot and stay as they are.
            String pair = r.pair().contains(".") ? r.pair() : r.pair() + ".vsh + " + r.pair() + ".fsh";
            // equals(0) matches only a boxed Integer 0, which is the cleared value of an int id
            // field; an object handle fails only when it is still null.
            if (got == null || got.equals(0)) failures.add(pair + " (" + r.owner().getSimpleName() + "." + r.field() + "): " + log.toString().trim());
        }
        // What the direct calls left behind, as the pipeline would restore it.
        RenderSystem.depthMask(true);
        RenderSystem.disableBlend();
        // All failures go into one message, so a single run lists every program that did not load.
        assertTrue(failures.isEmpty(), String.join("\n", failures));
    }
}
