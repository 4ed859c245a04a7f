/*
 * Adds sun god rays as a full-screen pass. captureScene() scales the colour of the framebuffer
 * held in WeatherRenderPipeline.savedFbo down into a half-size texture. render() later draws a
 * shader quad that reads that texture plus a depth texture and adds light around the sun's
 * projected screen point. The two calls share the scene FBO, its texture, the last half size and
 * the sceneCaptured flag, so captureScene() should run before render() each frame; if it has not,
 * render() does the blit itself. Weather and sun height scale or cancel the effect, and destroy()
 * frees the GL objects and the shader.
 */
package com.daldelin.weather.client.sky;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.daldelin.weather.client.blizzard.BlizzardManager;
import com.daldelin.weather.client.cloud.CloudManager;
import com.daldelin.weather.client.fog.FogManager;
import com.daldelin.weather.client.hail.HailManager;
import com.daldelin.weather.client.rain.RainManager;
import com.daldelin.weather.client.render.FullscreenQuad;
import com.daldelin.weather.client.render.ShaderProgram;
import com.daldelin.weather.client.render.WeatherRenderPipeline;
import com.daldelin.weather.client.storm.StormManager;

import java.nio.ByteBuffer;

import net.minecraft.class_310;

import org.joml.Vector4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

public final class GodRaysRenderer {
    private GodRaysRenderer() {}
    private static ShaderProgram shader;
    /**
     * GL names of the half-size render target; 0 means it is not yet created or has been
     * destroyed, which ensureFbo() treats as needing creation.
     */
    private static int sceneFbo = 0, sceneTexture = 0;
    /**
     * Half-size dimensions the current texture was allocated with; render() reuses them when the
     * scene was already captured this frame.
     */
    private static int lastW = 0, lastH = 0;
    /**
     * Scratch vector that render() reuses for the sun's clip-space position, so the projection
     * allocates nothing per frame.
     */
    private static final Vector4f SUN_CLIP = new Vector4f();

    // Set by captureScene(), cleared once render() draws.
    private static boolean sceneCaptured = false;

    /**
     * Blits the saved framebuffer into the half-resolution scene texture.
     */
    public static void captureScene() {
        class_310 mc = class_310.method_1551();
        // When mc.field_1687 is null nothing is captured and sceneCaptured keeps its value.
        if (mc.field_1687 == null) return;

        int fbW = mc.method_22683().method_4489();
        int fbH = mc.method_22683().method_4506();

        // Half-resolution scene texture
        int hw = Math.max(fbW / 2, 1);
        // Integer halving with a floor of 1 keeps the texture size valid: 1920x1080 gives 960x540,
        // and a width of 1 gives 1 rather than 0.
        int hh = Math.max(fbH / 2, 1);

        ensureFbo(hw, hh);

        int prevFbo = WeatherRenderPipeline.savedFbo;

        // Read from the saved framebuffer
        GL30.glBindFramebuffer(
            GL30.GL_READ_FRAMEBUFFER, prevFbo);
        // Draw into sceneFbo at half resolution
        GL30.glBindFramebuffer(
            GL30.GL_DRAW_FRAMEBUFFER, sceneFbo);
        // The whole source rectangle is scaled into the half-size target with linear filtering;
        // only the colour buffer is copied.
        GL30.glBlitFramebuffer(
            0, 0, fbW, fbH,
            0, 0, hw, hh,
            GL11.GL_COLOR_BUFFER_BIT, GL11.GL_LINEAR);

        // ensureFbo() and the blit leave sceneFbo bound for drawing, so the draw binding goes back
        // to the saved framebuffer, which is already the read binding.
        GL30.glBindFramebuffer(
            GL30.GL_DRAW_FRAMEBUFFER, prevFbo);
        sceneCaptured = true;
    }

    /**
     * Reallocates the half-size colour texture and its framebuffer only when none exists or the
     * size changed, deleting the old pair first on a resize. It leaves sceneFbo bound as the draw
     * framebuffer and sceneTexture bound on the active unit, and both callers rebind right after.
     */
    private static void ensureFbo(int hw, int hh) {
        if (sceneTexture != 0 && hw == lastW && hh == lastH) return;
        if (sceneFbo != 0) {
            GL30.glDeleteFramebuffers(sceneFbo);
            GlStateManager._deleteTexture(sceneTexture);
        }

        sceneTexture = GL11.glGenTextures();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, sceneTexture);
        // Storage is allocated with no pixel data because the blit fills it; linear filtering and
        // edge clamping let the shader sample between texels and near the borders of the smaller
        // image.
        GL11.glTexImage2D(
            GL11.GL_TEXTURE_2D, 0,
            GL11.GL_RGBA8, hw, hh, 0,
            GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, (ByteBuffer) null);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D,
            GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D,
            GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D,
            GL11.GL_TEXTURE_WRAP_S, org.lwjgl.opengl.GL14.GL_CLAMP_TO_EDGE);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D,
            GL11.GL_TEXTURE_WRAP_T, org.lwjgl.opengl.GL14.GL_CLAMP_TO_EDGE);

        sceneFbo = GL30.glGenFramebuffers();
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, sceneFbo);
        GL30.glFramebufferTexture2D(
            GL30.GL_DRAW_FRAMEBUFFER,
            GL30.GL_COLOR_ATTACHMENT0,
            GL11.GL_TEXTURE_2D, sceneTexture, 0);

        // Recording the size only after creation makes the next call with the same dimensions
        // return at the first check.
        lastW = hw;
        lastH = hh;
    }

    /**
     * Computes an intensity from weather and sun height, projects the sun to screen coordinates,
     * makes sure the half-size scene texture is filled, then draws one additive fullscreen quad.
     * Every early return comes before any blend or depth state is touched and leaves sceneCaptured
     * as it was.
     */
    public static void render() {
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null || mc.field_1724 == null) return;

        // Weather gating — no god rays in blizzard
        float weatherDim = 1.0f;
        if (BlizzardManager.isEnabled()) {
            weatherDim = 0.0f;
        } else {
            if (RainManager.isActivelyEnabled()) weatherDim *= 0.3f;
            if (StormManager.isActivelyEnabled()) weatherDim *= 0.15f;
            if (FogManager.isEnabled()) weatherDim *= 0.2f;
            if (HailManager.isActivelyEnabled()) weatherDim *= 0.1f;
        }
        // Factors multiply: rain plus fog gives 0.3 × 0.2 = 0.06, and with coverage 0.5 that
        // becomes 0.06 × 0.7 = 0.042, below 0.05, so the pass is skipped.
        weatherDim *= (1.0f - CloudManager.getCoverage() * 0.6f);
        if (weatherDim < 0.05f) return;

        // Sun visibility check
        float sunAngle = mc.field_1687.method_30274(
            mc.method_60646().method_60637(true));
        // Cosine of the celestial angle times 2π: 1 at angle 0 and 0 at 0.25; the pass needs at
        // least 0.05.
        float sunHeight = (float) Math.cos(sunAngle * Math.PI * 2.0);
        if (sunHeight < 0.05f) return;
        // Enhanced golden-hour boost
        float intensity = sunHeight * 1.2f;
        // Example: sunHeight 0.3 gives 0.36, doubled to 0.72; sunHeight 0.9 gives 1.08, which the
        // next line caps to 1.0.
        if (sunHeight < 0.4f) intensity *= 2.0f; // stronger at low sun
        intensity = Math.min(intensity, 1.0f);
        intensity *= weatherDim;
        if (intensity < 0.05f) return;

        // Sun direction from pipeline
        float sunDirX = WeatherRenderPipeline.sunDirX;
        float sunDirY = WeatherRenderPipeline.sunDirXZ;
        float sunDirZ = 0.0f;

        // Project sun to screen space
        SUN_CLIP.set(sunDirX * 500.0f, sunDirY * 500.0f, sunDirZ * 500.0f, 1.0f);
        // The sun is placed 500 units along its direction and carried into clip space by the
        // shared MVP; w at or below 0 means the point is behind the view.
        WeatherRenderPipeline.sharedMVP.transform(SUN_CLIP);

        if (SUN_CLIP.w <= 0.0f) return; // behind camera
        // Perspective divide, then NDC -1..1 is mapped to 0..1, so 0.5 is the screen centre.
        float sunScreenX = SUN_CLIP.x / SUN_CLIP.w * 0.5f + 0.5f;
        float sunScreenY = SUN_CLIP.y / SUN_CLIP.w * 0.5f + 0.5f;

        // Skip if sun is too far from screen (30% margin for off-screen effects)
        if (sunScreenX < -0.3f || sunScreenX > 1.3f || sunScreenY < -0.3f || sunScreenY > 1.3f) return;

        // Load shader
        if (shader == null) {
            shader = ShaderProgram.load(
                "assets/votiveweather/shaders/fullscreen.vsh",
                "assets/votiveweather/shaders/god_rays.fsh", "in_vertex");
            // A failed load leaves shader null, so loading is tried again on the next call.
            if (shader == null) return;
        }

        // Capture scene now if captureScene() hasn't run since the last draw
        int fbW, fbH, hw, hh;
        if (sceneCaptured) {
            // Scene was already captured by captureScene() — use stored dimensions
            hw = lastW; hh = lastH;
            // Full size is rebuilt from the stored half size for u_depth_size, so an odd width
            // such as 1921 (half 960) gives 1920 here.
            fbW = hw * 2; fbH = hh * 2;
        } else {
            // Fallback: capture now (less ideal)
            fbW = mc.method_22683().method_4489();
            fbH = mc.method_22683().method_4506();
            hw = Math.max(fbW / 2, 1);
            hh = Math.max(fbH / 2, 1);
            // Same blit as captureScene(), done inline when no capture is pending.
            ensureFbo(hw, hh);
            int prevFbo = WeatherRenderPipeline.savedFbo;
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, prevFbo);
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, sceneFbo);
            GL30.glBlitFramebuffer(0, 0, fbW, fbH, 0, 0, hw, hh, GL11.GL_COLOR_BUFFER_BIT, GL11.GL_LINEAR);
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, prevFbo);
        }
        // After this the next render() re-blits unless captureScene() runs again first.
        sceneCaptured = false; // consume the flag

        // Render god rays over the current framebuffer (additive blend)
        RenderSystem.disableDepthTest();
        RenderSystem.enableBlend();
        RenderSystem.blendFunc(770, 1); // additive: SRC_ALPHA, ONE

        shader.use();
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, sceneTexture);
        // Unit 0 holds the half-size scene colour and unit 1 holds depth.
        GL20.glUniform1i(shader.uniform("u_scene"), 0);

        // Depth texture for occlusion — use the shared depth from WeatherRenderPipeline.
        // Fall back to Minecraft's depth only if the shared one isn't available.
        int sharedDepth = WeatherRenderPipeline.getSavedDepthTexture();
        int depthTexId = sharedDepth != 0 ? sharedDepth
            : mc.method_1522().method_30278();
        GL13.glActiveTexture(GL13.GL_TEXTURE1);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, depthTexId);
        GL20.glUniform1i(shader.uniform("u_depth"), 1);
        // Depth size is the full framebuffer size while u_screen_size below gets the half size, so
        // the shader receives both resolutions.
        GL20.glUniform2f(shader.uniform("u_depth_size"), fbW, fbH);
        GL13.glActiveTexture(GL13.GL_TEXTURE0); // restore active unit

        GL20.glUniform2f(shader.uniform("u_sun_screen"), sunScreenX, sunScreenY);
        GL20.glUniform1f(shader.uniform("u_intensity"), intensity);
        GL20.glUniform1f(shader.uniform("u_sun_height"), sunHeight);
        GL20.glUniform2f(shader.uniform("u_screen_size"), hw, hh);

        FullscreenQuad.draw();

        // Unbind the textures from both units
        GL13.glActiveTexture(GL13.GL_TEXTURE1);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);

        // Blend function and depth testing go back to their defaults for the passes drawn
        // afterwards.
        RenderSystem.defaultBlendFunc();
        RenderSystem.enableDepthTest();
    }

    /**
     * Frees the FBO, its texture and the shader and zeroes the cached size, so the next capture or
     * render recreates them; a second call does nothing more.
     */
    public static void destroy() {
        if (sceneFbo != 0) {
            GL30.glDeleteFramebuffers(sceneFbo);
            GlStateManager._deleteTexture(sceneTexture);
            sceneFbo = 0; sceneTexture = 0;
        }
        if (shader != null) { shader.destroy(); shader = null; }
        lastW = 0; lastH = 0;
    }
}
