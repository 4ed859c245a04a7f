/*
 * Applies temporal anti-aliasing to the framebuffer saved by WeatherRenderPipeline. applyJitter
 * moves a projection matrix by a sub-pixel offset taken from an eight-entry table by frameCounter.
 * resolve then copies the current colour into a texture and draws a fullscreen pass that combines
 * it with the previous resolved frame, a depth texture, the inverse current MVP and the previous
 * MVP. The result is stored as the next frame's history. All state is static: GL objects and
 * shaders are created lazily during resolve and freed by destroy, and three failures in a row turn
 * the feature off for the session.
 */
package com.daldelin.weather.client.render;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.daldelin.weather.client.DaldelinWeatherClient;
import com.daldelin.weather.client.compat.IrisCompat;
import com.daldelin.weather.client.config.DaldelinWeatherConfig;

import net.minecraft.class_310;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

public final class TAARenderer {

    private TAARenderer() {}

    /**
     * The history texture holds the last resolved frame, and the copy texture holds this frame
     * before it is resolved. Each has a framebuffer used as a blit target, and all four ids stay
     * zero until initTextures runs.
     */
    private static int prevFrameTexture   = 0;
    private static int currentCopyTexture = 0;
    private static int prevFrameFbo       = 0;
    private static int currentCopyFbo     = 0;
    /**
     * Size the textures were made for. A mismatch, or lastW reset to 0, makes the next resolve
     * rebuild the textures and reseed them.
     */
    private static int lastW = 0;
    private static int lastH = 0;

    private static ShaderProgram shaderFull;
    private static ShaderProgram shaderLight;

    /**
     * prevMVP is the MVP of the last resolved frame, or identity after a reset. invMVP is
     * recomputed from currentMVP on every resolve.
     */
    private static final Matrix4f prevMVP    = new Matrix4f();
    private static final Matrix4f currentMVP = new Matrix4f();
    private static final Matrix4f invMVP     = new Matrix4f();

    /**
     * frameCounter picks the jitter entry and rises once per completed resolveImpl. lastKnownMode
     * stays null until resolve first runs, so that first call never counts as a mode change.
     */
    private static int    frameCounter  = 0;
    private static String lastKnownMode = null;

    // ── Error tracking (auto-disable after 3 consecutive crashes) ─────────

    private static int     taaConsecutiveCrashes = 0;
    /**
     * Set after three failures in a row. destroy resets neither this flag nor the crash count.
     */
    private static boolean taaSessionDisabled    = false;

    // ── 8-frame jitter sequence ───────────────────────────────────────────

    private static final float[][] JITTER = {
        { 0.125f, -0.375f }, {-0.125f,  0.375f }, { 0.625f,  0.125f },
        { 0.375f, -0.625f }, {-0.625f,  0.625f }, {-0.875f, -0.125f },
        { 0.375f, -0.875f }, { 0.875f,  0.875f },
    };

    // ── Public API ────────────────────────────────────────────────────────

    public static void applyJitter(Matrix4f projMatrix) {
        if (isDisabled()) return;

        var mc   = class_310.method_1551();
        int fbW  = mc.method_22683().method_4489();
        int fbH  = mc.method_22683().method_4506();
        if (fbW == 0 || fbH == 0) return;

        // Example: with frameCounter 9 and a 1920×1080 framebuffer, entry 1 gives dx = -0.125 ×
        // 0.125 / 1920 ≈ -8.1e-6 and dy = 0.375 × 0.125 / 1080 ≈ 4.3e-5.
        int i = frameCounter % 8;
        float dx = JITTER[i][0] * 0.125f / fbW;
        float dy = JITTER[i][1] * 0.125f / fbH;

        // These entries multiply view-space z. With the usual perspective w of -z, adding to them
        // shifts every point by the same amount in normalized device coordinates.
        projMatrix.m20(projMatrix.m20() + dx);
        projMatrix.m21(projMatrix.m21() + dy);
    }

    public static void resolve() {
        // The mode is still recorded while TAA is disabled, so a switch made during that time
        // triggers no invalidation once TAA resumes.
        if (isDisabled()) {
            lastKnownMode = DaldelinWeatherConfig.taaMode;
            return;
        }

        String currentMode = DaldelinWeatherConfig.taaMode;
        // A changed taaMode string drops the history before this frame resolves, so both textures
        // are reseeded from this frame.
        if (lastKnownMode != null && !lastKnownMode.equals(currentMode)) {
            invalidateHistory();
        }
        lastKnownMode = currentMode;

        var mc = class_310.method_1551();
        if (mc.field_1687 == null) return;

        int fbW = mc.method_22683().method_4489();
        int fbH = mc.method_22683().method_4506();
        if (fbW == 0 || fbH == 0) return;

        // The count resets on every success, so only consecutive failures disable TAA. For
        // example, fail, fail, succeed, fail logs 1/3, 2/3, then 1/3 again.
        try {
            resolveImpl(mc, fbW, fbH);
            taaConsecutiveCrashes = 0;
        } catch (Throwable t) {
            taaConsecutiveCrashes++;
            if (taaConsecutiveCrashes >= 3) {
                DaldelinWeatherClient.LOGGER.error(
                    "[DaldelinWeather] TAA crashed 3 times, disabled for this session", t);
                taaSessionDisabled = true;
            } else {
                DaldelinWeatherClient.LOGGER.warn(
                    "[DaldelinWeather] TAA resolve crashed ({}/3)",
                    taaConsecutiveCrashes, t);
            }
        }
    }

    private static void resolveImpl(class_310 mc, int fbW, int fbH) {
        // A null shader skips the frame before any GL state changes or frameCounter advances.
        ShaderProgram activeShader = getActiveShader();
        if (activeShader == null) return;

        // Lazy FBO init / resize
        if (prevFrameTexture == 0 || fbW != lastW || fbH != lastH) {
            initTextures(fbW, fbH);
            lastW = fbW;
            lastH = fbH;
        }

        int activeFbo = WeatherRenderPipeline.savedFbo;

        // Copy the active framebuffer's color into the current-frame texture
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, activeFbo);
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, currentCopyFbo);
        GL30.glBlitFramebuffer(0, 0, fbW, fbH, 0, 0, fbW, fbH,
            GL11.GL_COLOR_BUFFER_BIT, GL11.GL_NEAREST);
        // The draw target goes back to the active framebuffer, so the fullscreen pass writes the
        // resolved image over the colour just copied.
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, activeFbo);

        // Use the MVP shared by the weather pipeline
        currentMVP.set(WeatherRenderPipeline.sharedMVP);

        // JOML writes the inverse into invMVP and leaves currentMVP unchanged, so currentMVP can
        // still become prevMVP at the end.
        currentMVP.invert(invMVP);

        RenderSystem.disableDepthTest();
        RenderSystem.disableBlend();

        activeShader.use();

        // Bind current, previous and depth textures
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        // Units 0, 1 and 2 carry the current copy, the history and the texture from
        // mc.method_1522().method_30278(). Each sampler uniform is set to its unit right after the
        // bind.
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, currentCopyTexture);
        GL20.glUniform1i(activeShader.uniform("u_current"), 0);

        GL13.glActiveTexture(GL13.GL_TEXTURE1);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, prevFrameTexture);
        GL20.glUniform1i(activeShader.uniform("u_previous"), 1);

        GL13.glActiveTexture(GL13.GL_TEXTURE2);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, mc.method_1522().method_30278());
        GL20.glUniform1i(activeShader.uniform("u_depth"), 2);

        activeShader.setMatrix4("u_invMVP", invMVP);
        activeShader.setMatrix4("u_prevMVP", prevMVP);
        activeShader.setVec2("u_screen_size", fbW, fbH);

        FullscreenQuad.draw();

        // Reset texture units; binding 1 first keeps the state cache from skipping the unbind
        GlStateManager._activeTexture(GL13.GL_TEXTURE2);
        GlStateManager._bindTexture(1);
        GlStateManager._bindTexture(0);

        GlStateManager._activeTexture(GL13.GL_TEXTURE1);
        GlStateManager._bindTexture(1);
        GlStateManager._bindTexture(0);

        GlStateManager._activeTexture(GL13.GL_TEXTURE0);
        GlStateManager._bindTexture(1);
        GlStateManager._bindTexture(0);

        GL20.glUseProgram(0);
        RenderSystem.enableDepthTest();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();

        // Copy the resolved frame into the history texture
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, activeFbo);
        // The resolved image is read back from the active framebuffer into the history texture, at
        // the origin and at full size.
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, prevFrameTexture);
        GL11.glCopyTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0, 0, 0, fbW, fbH);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);

        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, activeFbo);

        // Runs only after every step above has completed, so the history matrix and the jitter
        // index advance together with the history texture.
        prevMVP.set(currentMVP);
        frameCounter++;
    }

    public static int getFrameCounter() {
        return frameCounter;
    }

    /**
     * Resetting lastW sends the next resolve through initTextures, which seeds both textures from
     * that frame. A frameCounter of 0 restarts the jitter table at its first entry.
     */
    public static void invalidateHistory() {
        prevMVP.identity();
        frameCounter = 0;
        lastW = 0;
        DaldelinWeatherClient.LOGGER.info(
            "[DaldelinWeather] TAA history invalidated (mode: {})",
            DaldelinWeatherConfig.taaMode);
    }

    // ── Internal ──────────────────────────────────────────────────────────

    private static ShaderProgram getActiveShader() {
        // Each mode's program is loaded on its first use and cached, so after a mode switch both
        // programs stay alive until destroy.
        if (DaldelinWeatherConfig.isTaaLight()) {
            if (shaderLight == null) {
                shaderLight = ShaderProgram.load(
                    "assets/votiveweather/shaders/fullscreen.vsh",
                    "assets/votiveweather/shaders/taa_light.fsh",
                    "in_vertex");
            }
            return shaderLight;
        } else {
            if (shaderFull == null) {
                shaderFull = ShaderProgram.load(
                    "assets/votiveweather/shaders/fullscreen.vsh",
                    "assets/votiveweather/shaders/taa.fsh",
                    "in_vertex");
            }
            return shaderFull;
        }
    }

    /**
     * Replaces any earlier textures and framebuffers, then fills both new textures from the active
     * framebuffer. This way the first resolve after a rebuild has a history equal to its current
     * frame.
     */
    private static void initTextures(int w, int h) {
        // Delete old textures and framebuffers
        if (prevFrameTexture != 0) {
            GlStateManager._deleteTexture(prevFrameTexture);
            GlStateManager._deleteTexture(currentCopyTexture);
            GL30.glDeleteFramebuffers(prevFrameFbo);
            GL30.glDeleteFramebuffers(currentCopyFbo);
        }
        prevFrameTexture   = createTexture(w, h);
        currentCopyTexture = createTexture(w, h);
        prevFrameFbo       = createFbo(prevFrameTexture);
        currentCopyFbo     = createFbo(currentCopyTexture);

        // Seed prev and current copy from the active framebuffer at current resolution
        int activeFbo = WeatherRenderPipeline.savedFbo;
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, activeFbo);
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, prevFrameFbo);
        GL30.glBlitFramebuffer(0, 0, w, h, 0, 0, w, h, GL11.GL_COLOR_BUFFER_BIT, GL11.GL_NEAREST);
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, currentCopyFbo);
        GL30.glBlitFramebuffer(0, 0, w, h, 0, 0, w, h, GL11.GL_COLOR_BUFFER_BIT, GL11.GL_NEAREST);
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, activeFbo);
    }

    /**
     * Allocates a w×h RGB texture with no initial data (pointer 0). Linear filtering makes lookups
     * between texels interpolate, and edge clamping makes lookups outside the texture return edge
     * texels.
     */
    private static int createTexture(int w, int h) {
        int tex = GL11.glGenTextures();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, tex);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGB, w, h, 0,
            GL11.GL_RGB, GL11.GL_UNSIGNED_BYTE, 0L);
        return tex;
    }

    /**
     * An incomplete framebuffer is only logged, and its id is still returned.
     */
    private static int createFbo(int colorTex) {
        int fbo = GL30.glGenFramebuffers();
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, fbo);
        GL30.glFramebufferTexture2D(GL30.GL_DRAW_FRAMEBUFFER,
            GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, colorTex, 0);
        int status = GL30.glCheckFramebufferStatus(GL30.GL_DRAW_FRAMEBUFFER);
        if (status != GL30.GL_FRAMEBUFFER_COMPLETE) {
            DaldelinWeatherClient.LOGGER.error(
                "[DaldelinWeather] TAA FBO incomplete: 0x{}", Integer.toHexString(status));
        }
        return fbo;
    }

    // ── State & cleanup ───────────────────────────────────────────────────

    private static boolean gpuLogged = false;

    private static void logGpuInfo() {
        gpuLogged = true;
        try {
            String vendor = GL11.glGetString(GL11.GL_VENDOR);
            String renderer = GL11.glGetString(GL11.GL_RENDERER);
            String version = GL11.glGetString(GL11.GL_VERSION);
            DaldelinWeatherClient.LOGGER.info(
                "[DaldelinWeather] GPU: {} | {} | {}", vendor, renderer, version);
        } catch (Throwable ignored) {}
    }

    /**
     * The checks run in order: the one-time GPU log, the session switch, the config toggle, then
     * IrisCompat.areShadersActive(). If that last call throws, TAA stays enabled.
     */
    private static boolean isDisabled() {
        if (!gpuLogged) logGpuInfo();
        if (taaSessionDisabled) return true;
        if (!DaldelinWeatherConfig.isTaaEnabled()) return true;
        try {
            return IrisCompat.areShadersActive();
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Frees all GL objects and both shaders, and resets size, mode, counter and prevMVP, so a
     * later resolve starts from scratch.
     */
    public static void destroy() {
        if (prevFrameTexture != 0) {
            GlStateManager._deleteTexture(prevFrameTexture);
            GlStateManager._deleteTexture(currentCopyTexture);
            GL30.glDeleteFramebuffers(prevFrameFbo);
            GL30.glDeleteFramebuffers(currentCopyFbo);
            prevFrameTexture   = 0;
            currentCopyTexture = 0;
            prevFrameFbo       = 0;
            currentCopyFbo     = 0;
        }
        if (shaderFull  != null) { shaderFull.destroy();  shaderFull  = null; }
        if (shaderLight != null) { shaderLight.destroy(); shaderLight = null; }
        lastW = 0; lastH = 0;
        lastKnownMode = null;
        frameCounter = 0;
        prevMVP.identity();
    }
}
