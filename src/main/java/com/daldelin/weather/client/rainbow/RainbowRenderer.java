/*
 * Draws the rainbow each frame as a fullscreen shader pass. Its strength is the eased intensity
 * from RainbowManager, scaled by a fade on WeatherRenderPipeline.sunDirXZ, and it uses the
 * pipeline's camera basis and the captured projection. It computes an anti-solar vector, binds
 * depth textures to units 0 and 1, sets the uniforms and draws. It then unbinds the textures and
 * restores default blending and depth testing. The shader is built lazily on first use and
 * released by destroy().
 */
package com.daldelin.weather.client.rainbow;

import com.mojang.blaze3d.systems.RenderSystem;
import com.daldelin.weather.client.DaldelinWeatherClient;
import com.daldelin.weather.client.render.FullscreenQuad;
import com.daldelin.weather.client.render.ShaderProgram;
import com.daldelin.weather.client.render.WeatherRenderPipeline;

import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.minecraft.class_310;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;

/**
 * Renders the rainbow as a post-process fullscreen quad:
 * - Anti-solar direction derived from the pipeline's sun direction
 * - Minecraft's depth texture is passed to the shader (u_depth_texture = unit 0)
 * - Distant Horizons' LOD depth texture is passed when available (u_dh_depth = unit 1)
 * - Day-only (sunDirXZ >= 0.02)
 */
public class RainbowRenderer {

    /**
     * Null until the first render that gets past the early checks; destroy() resets it so the next
     * render loads it again.
     */
    private static ShaderProgram shader;

    public static void destroy() {
        if (shader != null) { shader.destroy(); shader = null; }
    }

    @SuppressWarnings("resource")
    public static void render(WorldRenderContext context) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null) return;

        float intensity = RainbowManager.getIntensity();
        if (intensity < 0.001f) return;

        if (shader == null) {
            shader = ShaderProgram.load(
                "assets/votiveweather/shaders/fullscreen.vsh",
                "assets/votiveweather/shaders/rainbow.fsh",
                "in_vertex"
            );
            // A failed load leaves shader null, so loading is tried again on every later frame.
            if (shader == null) return;
        }

        // Camera frame from the weather render pipeline.
        float rx = WeatherRenderPipeline.camRightX;
        float ry = WeatherRenderPipeline.camRightY;
        float rz = WeatherRenderPipeline.camRightZ;
        float ux = WeatherRenderPipeline.camUpX;
        float uy = WeatherRenderPipeline.camUpY;
        float uz = WeatherRenderPipeline.camUpZ;
        float fx = WeatherRenderPipeline.camFwdX;
        float fy = WeatherRenderPipeline.camFwdY;
        float fz = WeatherRenderPipeline.camFwdZ;

        // From the projection matrix:
        // m11 = 1/tan(halfFovV); m00 = 1/(tan(halfFovV)*aspect).
        float tanHalfFov = 1.0f /  DaldelinWeatherClient.capturedProjMatrix.m11();
        // Recovers the view-ray parameters from the projection: m11/m00 gives the aspect ratio
        // because both terms share the tan(halfFovV) factor.
        float aspect     =  DaldelinWeatherClient.capturedProjMatrix.m11() / DaldelinWeatherClient.capturedProjMatrix.m00();

        // Only active when the sun is above the horizon (sunDirXZ >= 0.02).
        float celestialAngle = mc.field_1687.method_30274(1.0f);
        float sunX  = WeatherRenderPipeline.sunDirX;
        float sunY  = WeatherRenderPipeline.sunDirXZ;
        if (sunY < 0.02f) return;
        // Ramps in over sunY 0.02 to 0.10: at sunY 0.06 the fade is 0.04/0.08 = 0.5, and from 0.10
        // upward it stays 1.
        float dayFade = Math.min((sunY - 0.02f) / 0.08f, 1.0f);
        intensity *= dayFade;
        if (intensity < 0.001f) return;

        // Anti-solar = opposite of the sun's direction.
        float asx = -sunX;
        float asy = -sunY;
        float asz = 0f;
        // Clamp asy to -0.5 and rescale the horizontal part so the vector stays unit length
        if (asy < -0.5f) {
            asy = -0.5f;
            float hOrig = (float) Math.sqrt(asx * asx + asz * asz);
            float hNew  = (float) Math.sqrt(1f - asy * asy);
            if (hOrig > 0.001f) { float s = hNew / hOrig; asx *= s; asz *= s; }
            else               { asx = (celestialAngle < 0.25f) ? 1f : -1f; asx *= hNew; }
        }

        RenderSystem.disableDepthTest();
        RenderSystem.blendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);

        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, mc.method_1522().method_30278());  // unit 0: vanilla depth
        int dhTex = WeatherRenderPipeline.getDhDepthTextureIdSafe();
        GL13.glActiveTexture(GL13.GL_TEXTURE1);
        // Without a positive Distant Horizons texture id, unit 1 gets the vanilla depth texture
        // and u_dh_active below is 0, so unit 1 is bound either way.
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, dhTex > 0 ? dhTex : mc.method_1522().method_30278());  // unit 1: DH depth
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        shader.use();
        shader.setVec3("u_cam_forward", fx, fy, fz);
        shader.setVec3("u_cam_right",   rx, ry, rz);
        shader.setVec3("u_cam_up",      ux, uy, uz);
        shader.setFloat("u_aspect",        aspect);
        shader.setFloat("u_tan_half_fov",  tanHalfFov);
        shader.setVec3("u_anti_solar",     asx, asy, asz);
        shader.setFloat("u_intensity",     intensity);
        shader.setFloat("u_sky_brightness", WeatherRenderPipeline.skyBrightness);
        shader.setVec3("u_fog_color", WeatherRenderPipeline.fogR, WeatherRenderPipeline.fogG, WeatherRenderPipeline.fogB);
        shader.setInt("u_depth_texture", 0);
        shader.setInt("u_dh_depth",      1);
        shader.setFloat("u_dh_active",   dhTex > 0 ? 1f : 0f);

        FullscreenQuad.draw();

        // Unbinds unit 1 first and unit 0 last, so the active unit ends at 0. It then restores the
        // blend function and depth test changed before the draw.
        GL13.glActiveTexture(GL13.GL_TEXTURE1);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
        RenderSystem.defaultBlendFunc();
        RenderSystem.enableDepthTest();
    }
}
