/*
 * Draws deep fog as screen-space passes. render() packs up to eight of DeepFogManager's outside
 * zones into vec4 uniform arrays and draws a fullscreen quad with the deepfog shader, which reads
 * scene depth to place fog in the world. renderSkyOverlay() draws a simpler tinted overlay while
 * the manager reports the camera inside a zone. Both shaders load on first use, take the adaptive
 * fog color from DeepFogManager, and need WeatherRenderPipeline to have saved a depth texture and
 * shared matrices for the frame. destroy() releases both programs so the next call reloads them.
 */
package com.daldelin.weather.client.deepfog;

import com.mojang.blaze3d.systems.RenderSystem;
import com.daldelin.weather.client.WeatherManager;
import com.daldelin.weather.client.render.FullscreenQuad;
import com.daldelin.weather.client.render.ShaderProgram;
import com.daldelin.weather.client.render.WeatherRenderPipeline;

import java.util.List;

import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.minecraft.class_243;
import net.minecraft.class_310;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL20;

public final class DeepFogRenderer {

    private static ShaderProgram shader;
    private static final Matrix4f invViewProj = new Matrix4f();

    /**
     * Each array holds eight vec4 slots, one per zone, matching the eight-zone cap in render.
     */
    private static final float[] zoneData  = new float[8 * 4];
    private static final float[] paramData = new float[8 * 4];
    private static final float[] fadeData  = new float[8 * 4];

    private DeepFogRenderer() {}

    /**
     * Always returns false.
     */
    public static boolean isIrisFallback() { return false; }

    /**
     * Returns early without touching GL state when there are no outside zones, no mc.field_1687 or
     * mc.field_1724, no saved depth texture, or the shader fails to load; a failed load is retried
     * on the next call.
     */
    public static void render(WorldRenderContext context) {
        List<DeepFogManager.DeepFogZone> zones = DeepFogManager.getOutsideZones();
        if (zones.isEmpty()) return;

        List<Float> fades = DeepFogManager.getOutsideFades();
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null || mc.field_1724 == null) return;

        int depthTex = WeatherRenderPipeline.getSavedDepthTexture();
        if (depthTex == 0) return;

        if (shader == null) {
            shader = ShaderProgram.load(
                    "assets/votiveweather/shaders/fullscreen.vsh",
                    "assets/votiveweather/shaders/deepfog.fsh",
                    "in_vertex"
            );
            if (shader == null) return;
        }

        class_243 camPos = context.camera().method_19326();

        // The inverse of the shared view-projection lets the shader turn screen position plus
        // depth back into world positions.
        invViewProj.set(WeatherRenderPipeline.sharedMVP).invert();

        // Zones past the eighth are dropped, so the list order from DeepFogManager decides which
        // are kept.
        int count = Math.min(zones.size(), 8);
        for (int i = 0; i < count; i++) {
            DeepFogManager.DeepFogZone z = zones.get(i);
            int base = i * 4;
            zoneData[base]     = z.x;
            zoneData[base + 1] = z.y;
            zoneData[base + 2] = z.z;
            zoneData[base + 3] = z.radius;

            paramData[base]     = z.intensity;
            paramData[base + 1] = z.heightFalloff;
            paramData[base + 2] = z.densityMul;
            paramData[base + 3] = 0f;

            // The fade list runs parallel to the zone list; a missing entry falls back to 1.
            float fade = i < fades.size() ? fades.get(i) : 1f;
            fadeData[base]     = fade;
            fadeData[base + 1] = 0f;
            fadeData[base + 2] = 0f;
            fadeData[base + 3] = 0f;
        }

        RenderSystem.enableBlend();
        // ONE, ONE_MINUS_SRC_ALPHA for both color and alpha
        RenderSystem.blendFuncSeparate(1, 771, 1, 771);
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);

        shader.use();

        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, depthTex);
        shader.setInt("u_depth", 0);

        int dhDepthTex = WeatherRenderPipeline.getDhDepthTextureIdSafe();
        GL13.glActiveTexture(GL13.GL_TEXTURE1);
        // Without a DH depth texture, the main depth is bound again so unit 1 is never empty, and
        // u_dh_active set to 0 marks it as absent for the shader.
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, dhDepthTex > 0 ? dhDepthTex : depthTex);

        // Applies to the texture now bound on unit 1; turning off comparison makes sampling return
        // raw depth values instead of a comparison result.
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL14.GL_TEXTURE_COMPARE_MODE, GL11.GL_NONE);
        shader.setInt("u_dh_depth", 1);
        shader.setFloat("u_dh_active", dhDepthTex > 0 ? 1.0f : 0.0f);

        // Switches back to unit 0 so later texture calls do not change unit 1.
        GL13.glActiveTexture(GL13.GL_TEXTURE0);

        shader.setVec3("u_cameraPos", (float) camPos.field_1352, (float) camPos.field_1351, (float) camPos.field_1350);
        shader.setMatrix4("u_invViewProj", invViewProj);
        shader.setVec2("u_nearFar", WeatherRenderPipeline.sharedNear, WeatherRenderPipeline.sharedFar);
        shader.setFloat("u_time", WeatherManager.getTime());
        shader.setVec2("u_windOffset", WeatherManager.getWindOffsetX(), WeatherManager.getWindOffsetZ());
        shader.setFloat("u_skyBrightness", WeatherRenderPipeline.skyBrightness);

        shader.setVec3("u_fogColor",
                DeepFogManager.getAdaptiveR(),
                DeepFogManager.getAdaptiveG(),
                DeepFogManager.getAdaptiveB());

        // Unused slots are zeroed every frame so values from an earlier frame with more zones do
        // not linger beside the count.
        for (int i = count; i < 8; i++) {
            int base = i * 4;
            zoneData[base] = zoneData[base + 1] = zoneData[base + 2] = zoneData[base + 3] = 0f;
            paramData[base] = paramData[base + 1] = paramData[base + 2] = paramData[base + 3] = 0f;
            fadeData[base] = fadeData[base + 1] = fadeData[base + 2] = fadeData[base + 3] = 0f;
        }
        shader.setInt("u_zoneCount", count);

        // glUniform4fv with the 32-float arrays uploads all eight vec4s; a location of −1, meaning
        // the uniform is absent, skips the upload.
        int zonesLoc = shader.uniform("u_zones");
        if (zonesLoc >= 0) GL20.glUniform4fv(zonesLoc, zoneData);

        int paramsLoc = shader.uniform("u_params");
        if (paramsLoc >= 0) GL20.glUniform4fv(paramsLoc, paramData);

        int fadeLoc = shader.uniform("u_outsideFade");
        if (fadeLoc >= 0) GL20.glUniform4fv(fadeLoc, fadeData);

        FullscreenQuad.draw();

        // Unbinds both texture units and the program, restores default blending and depth testing,
        // and leaves unit 0 active.
        GL13.glActiveTexture(GL13.GL_TEXTURE1);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
        GL20.glUseProgram(0);
        RenderSystem.defaultBlendFunc();
        RenderSystem.enableDepthTest();
    }

    private static ShaderProgram skyShader;

    /**
     * Runs only while DeepFogManager's eased inside intensity is above 0.005 and passes that
     * intensity to the shader; unlike render, it binds only the main depth texture.
     */
    public static void renderSkyOverlay() {
        if (!DeepFogManager.isCameraInsideZone()) return;

        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null) return;

        int depthTex = WeatherRenderPipeline.getSavedDepthTexture();
        if (depthTex == 0) return;

        if (skyShader == null) {
            skyShader = ShaderProgram.load(
                    "assets/votiveweather/shaders/fullscreen.vsh",
                    "assets/votiveweather/shaders/deepfog_sky.fsh",
                    "in_vertex"
            );
            if (skyShader == null) return;
        }

        RenderSystem.enableBlend();
        // ONE, ONE_MINUS_SRC_ALPHA for both color and alpha
        RenderSystem.blendFuncSeparate(1, 771, 1, 771);
        RenderSystem.disableDepthTest();

        skyShader.use();

        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, depthTex);
        skyShader.setInt("u_depth", 0);

        skyShader.setVec3("u_fogColor",
                DeepFogManager.getAdaptiveR(),
                DeepFogManager.getAdaptiveG(),
                DeepFogManager.getAdaptiveB());
        skyShader.setFloat("u_intensity", DeepFogManager.getInsideFogIntensity());

        FullscreenQuad.draw();

        GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
        GL20.glUseProgram(0);
        RenderSystem.defaultBlendFunc();
        RenderSystem.enableDepthTest();
    }

    /**
     * Nulls the fields after freeing them so a later render call reloads the shaders.
     */
    public static void destroy() {
        if (shader != null) { shader.destroy(); shader = null; }
        if (skyShader != null) { skyShader.destroy(); skyShader = null; }
    }
}
