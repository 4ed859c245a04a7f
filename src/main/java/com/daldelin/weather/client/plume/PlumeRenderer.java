/*
 * Draws chimney plume puffs and the indoor smoke cloud as instanced camera-facing puffs, using one
 * shared shader and one shared instance buffer. ensureInit lazily loads the shader and builds the
 * 13-float instance layout. render bails early when nothing is live, gathers instances from
 * PlumePuffSystem and IndoorSmokeSystem, and sets depth, blend and cull state. It then binds the
 * saved depth copy to texture unit 0, uploads the per-frame uniforms once, and uploads and draws
 * each batch in turn. destroy releases both GL objects and clears the failure latch so the next
 * ensureInit tries again.
 */
package com.daldelin.weather.client.plume;

import com.mojang.blaze3d.systems.RenderSystem;
import com.daldelin.weather.client.WeatherManager;
import com.daldelin.weather.client.config.DaldelinWeatherConfig;
import com.daldelin.weather.client.render.InstancedParticleRenderer;
import com.daldelin.weather.client.render.ShaderProgram;
import com.daldelin.weather.client.render.TemporalDepthSampling;
import com.daldelin.weather.client.render.WeatherRenderPipeline;

import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.minecraft.class_243;
import net.minecraft.class_310;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;

/**
 * Smoke renderer. Plume puffs and the indoor smoke cloud are drawn as
 * camera-facing instanced puffs, depth-tested against the scene and softened
 * against the saved depth copy when it is fresh. Distance fogging uses the
 * fog captured by {@link WeatherRenderPipeline}.
 */
public final class PlumeRenderer {
    private PlumeRenderer() {}

    private static final float PIXEL_TEXEL_DEFAULT = 0.22f;
    /**
     * Reference level count for the dither formula below: at a smokeSoftness of 4 or less the full
     * PIXEL_DITHER is sent.
     */
    private static final float PIXEL_ALPHA_LEVELS = 4.0f;
    private static final float PIXEL_DITHER = 0.55f;
    /**
     * Sent together with PIXEL_CELLS_MAX as the u_cells range.
     */
    private static final float PIXEL_CELLS_MIN = 7.0f;
    private static final float PIXEL_CELLS_MAX = 26.0f;

    private static InstancedParticleRenderer renderer;
    private static ShaderProgram shader;
    /**
     * Latched when the shader fails to load, so ensureInit stops retrying every frame; only
     * destroy clears it.
     */
    private static boolean initFailed = false;

    public static void ensureInit() {
        // Each piece is created only if it is still missing, so a call after a partial setup
        // finishes the rest.
        if (initFailed || shader != null && renderer != null) return;
        if (shader == null) {
            // The attribute names are listed in the same order as the per-instance fields whose
            // sizes go to initGL below.
            shader = ShaderProgram.load(
                "assets/votiveweather/shaders/plume.vsh",
                "assets/votiveweather/shaders/plume.fsh",
                "in_vertex", "in_pos", "in_size", "in_age", "in_alpha", "in_rot",
                "in_light", "in_ember", "in_seed");
            if (shader == null) { initFailed = true; return; }
        }
        if (renderer == null) {
            // 13 floats per instance: pos(3), size(2), age, alpha, rot, light(3), ember, seed.
            renderer = new InstancedParticleRenderer(13);
            // The component counts 3+2+1+1+1+3+1+1 add up to the 13 floats per instance given to
            // the constructor, so the two must stay in step.
            renderer.initGL(3, 2, 1, 1, 1, 3, 1, 1);
        }
    }

    /**
     * Render plume puffs and the indoor smoke cloud. Bails before touching GL
     * state when nothing is live.
     */
    public static void render(WorldRenderContext context) {
        boolean chimneys = DaldelinWeatherConfig.chimneySmoke;
        // With the chimney toggle off, only a non-zero sceneCount keeps rendering going; with it
        // on, the next check decides.
        if (!chimneys && PlumePuffSystem.sceneCount() == 0) return;
        if (PlumePuffSystem.liveCount() == 0
                && PlumeManager.visibleVents().isEmpty()
                && !IndoorSmokeSystem.hasCloud()) return;

        class_310 mc = class_310.method_1551();
        // No GL work happens while either mc.field_1687 or mc.field_1724 is null.
        if (mc.field_1687 == null || mc.field_1724 == null) return;

        ensureInit();
        // ensureInit leaves the shader null after a failed load, and drawing stops here in that
        // case.
        if (shader == null || renderer == null) return;

        // Puffs are built before any GL state changes; the indoor cloud waits until the depth copy
        // is known to be usable.
        int instances = PlumePuffSystem.buildInstances(context);
        int indoor = 0;

        // ── Depth test against the scene; NEVER write depth ──
        TemporalDepthSampling.enableGeometryDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableCull();

        // ── Bind depth texture for soft particles (0 if the copy is not fresh) ──
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        int depthTex = WeatherRenderPipeline.getSavedDepthTexture();
        // A non-zero handle alone is not enough: a stale copy binds texture 0 and u_soft_depth
        // goes out as 0.
        boolean depthUsable = depthTex != 0 && WeatherRenderPipeline.isDepthCopyFresh();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, depthUsable ? depthTex : 0);

        // indoor cloud is tied to the chimney master toggle and needs the depth copy.
        class_243 center = context.camera().method_19326();
        // The indoor cloud is built around the camera position only when the depth copy is fresh
        // and chimney smoke is on; otherwise its count stays 0.
        indoor = depthUsable && chimneys
            ? IndoorSmokeSystem.build(center.field_1352, center.field_1351, center.field_1350) : 0;

        if (instances == 0 && indoor == 0) return;

        float sunX = WeatherRenderPipeline.sunDirX;
        float sunY = WeatherRenderPipeline.sunDirXZ;
        float sunLen = (float) Math.sqrt(sunX * sunX + sunY * sunY);
        // Normalises the 2D sun vector and falls back to straight up when it is near zero; for
        // example, (0.6, 0.8) already has length 1 and passes through unchanged.
        if (sunLen < 1.0e-4f) { sunX = 0.0f; sunY = 1.0f; sunLen = 1.0f; }
        sunX /= sunLen;
        sunY /= sunLen;
        // Projects the unit sun vector onto the x and y components of the camera right and up axes
        // to get a screen-space direction for the billboards. The result is renormalised the same
        // way, with the same up fallback.
        float sbX = sunX * WeatherRenderPipeline.camRightX + sunY * WeatherRenderPipeline.camRightY;
        float sbY = sunX * WeatherRenderPipeline.camUpX + sunY * WeatherRenderPipeline.camUpY;
        float sbLen = (float) Math.sqrt(sbX * sbX + sbY * sbY);
        if (sbLen < 1.0e-4f) { sbX = 0.0f; sbY = 1.0f; }
        else { sbX /= sbLen; sbY /= sbLen; }

        float fogStart = WeatherRenderPipeline.savedFogStart;
        float fogEnd = WeatherRenderPipeline.savedFogEnd;
        // no usable fog range: push the fog out of reach
        if (!(fogEnd > fogStart) || fogEnd <= 0.0f) {
            fogStart = 10000.0f;
            fogEnd = 20000.0f;
        }

        // ── Upload uniforms ──
        shader.useForGeometry();
        shader.setMatrix4("u_mvp", WeatherRenderPipeline.sharedMVP);
        shader.setVec3("u_camera_pos", (float) center.field_1352, (float) center.field_1351, (float) center.field_1350);
        shader.setVec3("u_camera_right", WeatherRenderPipeline.camRightX, WeatherRenderPipeline.camRightY, WeatherRenderPipeline.camRightZ);
        shader.setVec3("u_camera_up",    WeatherRenderPipeline.camUpX, WeatherRenderPipeline.camUpY, WeatherRenderPipeline.camUpZ);
        shader.setFloat("u_time", WeatherManager.getTime());
        shader.setVec2("u_wind",
            WeatherManager.getWindDirX() * WeatherManager.getEffectiveSpeed(),
            WeatherManager.getWindDirZ() * WeatherManager.getEffectiveSpeed());
        shader.setFloat("u_far_max", PlumeManager.getMaxDistance());
        // Texture unit 0 is the unit activated and bound above.
        shader.setInt("u_depth_texture", 0);
        shader.setFloat("u_soft_depth", depthUsable ? 1.0f : 0.0f);
        shader.setVec2("u_near_far", WeatherRenderPipeline.sharedNear, WeatherRenderPipeline.sharedFar);
        shader.setVec3("u_sun_dir", sunX, sunY, 0.0f);
        shader.setVec2("u_sun_billboard", sbX, sbY);
        shader.setFloat("u_sky_brightness", WeatherRenderPipeline.skyBrightness);
        // fade toward the scene fog captured by the pipeline
        shader.setVec3("u_fog_color",
            WeatherRenderPipeline.fogR,
            WeatherRenderPipeline.fogG,
            WeatherRenderPipeline.fogB);
        shader.setVec2("u_fog_range", fogStart, fogEnd);
        float texel = DaldelinWeatherConfig.smokeTexel;
        // Texel sizes at or below 0.01 go out as 0.
        shader.setFloat("u_texel", texel > 0.01f ? texel : 0.0f);
        shader.setFloat("u_alpha_levels", DaldelinWeatherConfig.smokeSoftness);
        // Dither shrinks as softness rises past PIXEL_ALPHA_LEVELS, with a floor at a quarter:
        // softness 2 gives 0.55 * 1 = 0.55, 8 gives 0.55 * 0.5 = 0.275, and 32 gives 0.55 * 0.25 =
        // 0.1375.
        shader.setFloat("u_dither", PIXEL_DITHER * Math.max(0.25f,
            PIXEL_ALPHA_LEVELS / Math.max(PIXEL_ALPHA_LEVELS, DaldelinWeatherConfig.smokeSoftness)));
        shader.setVec2("u_cells", PIXEL_CELLS_MIN, PIXEL_CELLS_MAX);
        shader.setFloat("u_cold", PlumeManager.getCold());
        shader.setFloat("u_wet", PlumeManager.getRain());

        if (instances > 0) {
            // Both batches share one instance buffer and one set of uniforms, so each upload must
            // be drawn before the next upload overwrites it.
            renderer.upload(PlumePuffSystem.instanceData(), instances);
            renderer.draw();
        }
        if (indoor > 0) {
            renderer.upload(IndoorSmokeSystem.instanceData(), indoor);
            renderer.draw();
        }

        // unbind the depth texture
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);

        // leave depth writes and culling off
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
    }

    public static void destroy() {
        if (shader != null) { shader.destroy(); shader = null; }
        if (renderer != null) { renderer.destroy(); renderer = null; }
        // Clearing the latch lets the next ensureInit try loading again.
        initFailed = false;
    }
}
