/*
 * Sends the final weather draws into the TAA color and mask targets of an Iris shader pipeline,
 * found through reflection, by attaching them to a private framebuffer. begin() checks GL support,
 * reflection, target sizes, the mask's R8 format and the framebuffer the anchor program binds,
 * then returns the shared Scope with buffer 1 set to max-blend into the mask. The Scope saves GL
 * and RenderSystem state before any change, and its close() detaches the textures, unbinds the
 * anchor and puts that state back. A failed check closes the Scope at once, and
 * preserveScreenState() does the same save and restore without redirecting. Time spent is summed
 * in cpuNs and drained by takeCpuNs().
 */
package com.daldelin.weather.client.render;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.daldelin.weather.client.DaldelinWeatherClient;
import com.daldelin.weather.client.compat.PortalCompat;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;

import net.minecraft.class_286;
import net.minecraft.class_310;
import net.minecraft.class_5944;
import net.minecraft.class_757;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.ARBDrawBuffersBlend;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL33;
import org.lwjgl.opengl.GL40;
import org.lwjgl.opengl.GLCapabilities;

/** Borrows Iris's TAA targets for the final weather layers. */
public final class TaaWeatherBridge {
    /**
     * Units whose 2D, 3D and sampler bindings are saved and restored; unit 0 is also changed by
     * enter() when it binds the mask to read its format.
     */
    private static final int[] TEXTURE_UNITS = {0, 1, 2, 14};
    /**
     * Buffer 0 writes scene color and buffer 1 writes the mask; index 1 is the buffer that gets
     * its own blend state in bindDrawTarget().
     */
    private static final int[] DRAW_BUFFERS = {GL30.GL_COLOR_ATTACHMENT0,
            GL30.GL_COLOR_ATTACHMENT1};
    /**
     * One shared Scope, so only one save and restore can be open at a time; active and SCOPE.open
     * keep begin() and preserveScreenState() from overlapping.
     */
    private static final Scope SCOPE = new Scope();
    /**
     * Reflective handles set by resolve(); they are only usable once reflectionAvailable is true.
     */
    private static Method pipelineManager, pipelineNullable, targetGet, mainTexture, altTexture;
    private static Method targetWidth, targetHeight;
    private static Field renderTargets;
    /**
     * resolved keeps resolve() from running twice, even after a failure; warned limits logging to
     * one warning until destroy(); coreBlend picks the GL 4.0 indexed blend calls over the ARB
     * extension.
     */
    private static boolean resolved, reflectionAvailable, warned, active, coreBlend;
    /**
     * Bridge framebuffer, created on first use, kept across frames and deleted only by destroy().
     */
    private static int framebuffer;
    /**
     * True while pipeline textures may be attached, so restore() knows it must detach them.
     */
    private static boolean attached;
    /**
     * Nanoseconds spent in begin(), preserveScreenState() and close(), summed until takeCpuNs().
     */
    private static long cpuNs;
    /**
     * True while begin() runs; begin() already times the whole call, so a close() from inside
     * enter() skips adding its own time.
     */
    private static boolean entering;

    private TaaWeatherBridge() {}

    /**
     * Returns the summed time and resets it to zero, so each call reports only time since the last
     * one.
     */
    public static long takeCpuNs() {
        long result = cpuNs;
        cpuNs = 0L;
        return result;
    }

    /**
     * Returns null when the bridge cannot be used, leaving the caller on its normal path;
     * otherwise returns an open Scope that the caller must close.
     */
    public static Scope begin() {
        long start = System.nanoTime();
        entering = true;
        try { return enter(); } finally { entering = false; cpuNs += System.nanoTime() - start; }
    }

    private static Scope enter() {
        // Rejects re-entry while a scope is active, nested portal passes, and frames where
        // captureSceneJitter() returns false.
        if (active || PortalCompat.inNestedPass() || !TemporalDepthSampling.captureSceneJitter())
            return null;
        GLCapabilities caps = GL.getCapabilities();
        coreBlend = caps.OpenGL40;
        // Buffer 1 needs its own MAX blend, which takes GL 4.0 or ARB_draw_buffers_blend; without
        // either, no redirect is possible.
        if (!coreBlend && !caps.GL_ARB_draw_buffers_blend)
            return null;
        resolve();
        if (!reflectionAvailable)
            return null;
        var mc = class_310.method_1551();
        var anchor = class_757.method_34539();
        // A zero or negative size in either field of mc.method_1522() rejects the frame before any
        // state is saved.
        if (anchor == null || mc.method_1522().field_1482 <= 0
                || mc.method_1522().field_1481 <= 0)
            return null;
        // State is saved before the first GL change, so every later return null is undone by the
        // finally block.
        SCOPE.capture(anchor);
        boolean published = false;
        try {
            Object manager = pipelineManager.invoke(null);
            Object pipeline = manager == null ? null : pipelineNullable.invoke(manager);
            // The pipeline must be of the class that declares renderTargets; otherwise Field.get
            // would throw on another pipeline type.
            if (pipeline == null || !renderTargets.getDeclaringClass().isInstance(pipeline))
                return null;
            Object targets = renderTargets.get(pipeline);
            Object color = targetGet.invoke(targets, 0);
            Object mask = targetGet.invoke(targets, 3);
            if (color == null || mask == null)
                return null;
            int width = (int) targetWidth.invoke(color);
            int height = (int) targetHeight.invoke(color);
            // Both targets must match the size read from mc.method_1522(), so one full-size
            // viewport fits color and mask alike.
            if (width != mc.method_1522().field_1482
                    || height != mc.method_1522().field_1481
                    || width != (int) targetWidth.invoke(mask)
                    || height != (int) targetHeight.invoke(mask))
                return null;
            int maskId = (int) mainTexture.invoke(mask);
            // This changes unit 0's binding, which capture() saved and restoreState() puts back.
            GL13.glActiveTexture(GL13.GL_TEXTURE0);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, maskId);
            // Only a single-channel R8 mask is accepted; any other internal format ends the
            // attempt.
            if (GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0,
                    GL11.GL_TEXTURE_INTERNAL_FORMAT) != GL30.GL_R8)
                return null;

            // Binding the anchor program makes Iris's framebuffer current; its color
            // attachment must be one of the color target's textures.
            SCOPE.anchorBound = true;
            anchor.method_34586();
            // The anchor's framebuffer must not be 0 or field_1476, must draw to attachment 0, and
            // must have textures, not renderbuffers, for color and depth.
            int drawTarget = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
            if (drawTarget == 0 || drawTarget == mc.method_1522().field_1476
                    || GL11.glGetInteger(GL20.GL_DRAW_BUFFER0) != GL30.GL_COLOR_ATTACHMENT0
                    || attachment(GL30.GL_COLOR_ATTACHMENT0,
                    GL30.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_TYPE) != GL11.GL_TEXTURE
                    || attachment(GL30.GL_DEPTH_ATTACHMENT,
                    GL30.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_TYPE) != GL11.GL_TEXTURE)
                return null;
            int color0 = attachment(GL30.GL_COLOR_ATTACHMENT0,
                    GL30.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_NAME);
            int depth = attachment(GL30.GL_DEPTH_ATTACHMENT,
                    GL30.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_NAME);
            // Either of the color target's two textures is accepted as the anchor's color
            // attachment.
            if (color0 != (int) mainTexture.invoke(color)
                    && color0 != (int) altTexture.invoke(color))
                return null;
            // The mask must not be the color or depth texture, or one texture would sit on two
            // attachments.
            if (depth == 0 || maskId == color0 || maskId == depth)
                return null;

            if (framebuffer == 0)
                framebuffer = GL30.glGenFramebuffers();
            GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, framebuffer);
            // Set before attaching, so a later failure still makes restore() detach whatever was
            // attached.
            attached = true;
            GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0,
                    GL11.GL_TEXTURE_2D, color0, 0);
            GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT1,
                    GL11.GL_TEXTURE_2D, maskId, 0);
            GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT,
                    GL11.GL_TEXTURE_2D, depth, 0);
            GL20.glDrawBuffers(DRAW_BUFFERS);
            GL11.glReadBuffer(GL30.GL_COLOR_ATTACHMENT0);
            // An incomplete framebuffer returns null, and the finally block detaches the textures
            // and restores state.
            if (GL30.glCheckFramebufferStatus(GL30.GL_FRAMEBUFFER)
                    != GL30.GL_FRAMEBUFFER_COMPLETE)
                return null;

            // Reset buffer bindings and draw state for rendering into the bridge framebuffer.
            class_286.method_43436();
            // The viewport covers the whole target, since the sizes matched above.
            RenderSystem.viewport(0, 0, width, height);
            RenderSystem.disableScissor();
            RenderSystem.colorMask(true, true, true, true);
            RenderSystem.blendEquation(GL14.GL_FUNC_ADD);
            // Unbinding sampler objects lets each texture's own parameters apply while drawing.
            if (SCOPE.samplersSupported)
                for (int unit : TEXTURE_UNITS) GL33.glBindSampler(unit, 0);
            active = true;
            // Called after active is set, because bindDrawTarget() does nothing while active is
            // false.
            bindDrawTarget();
            published = true;
            return SCOPE;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError reflectionFailure) {
            warn("TAA weather target unavailable; keeping post-Iris weather", reflectionFailure);
            return null;
        } finally {
            // Any early return or exception leaves published false, so the saved state is restored
            // here.
            if (!published)
                SCOPE.close();
        }
    }

    public static boolean isActive() { return active; }

    /**
     * Saves and later restores screen state without any redirect; returns null while a scope is
     * open or without per-buffer blending, since capture() and restoreState() read and set buffer
     * 1's blend state.
     */
    public static Scope preserveScreenState() {
        if (active || SCOPE.open) return null;
        GLCapabilities caps = GL.getCapabilities();
        coreBlend = caps.OpenGL40;
        if (!coreBlend && !caps.GL_ARB_draw_buffers_blend) return null;
        long start = System.nanoTime();
        SCOPE.capture(null);
        cpuNs += System.nanoTime() - start;
        return SCOPE;
    }

    /** Rebinds the bridge framebuffer and max-blends into the mask attachment. */
    public static void bindDrawTarget() {
        if (!active)
            return;
        // Only the draw binding is changed. With MAX, GL ignores the blend factors, so a mask
        // texel of 0.4 hit by an output of 0.7 becomes 0.7, while 0.9 stays 0.9: the mask keeps
        // the largest value written.
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, framebuffer);
        GL30.glColorMaski(1, true, true, true, true);
        GL30.glEnablei(GL11.GL_BLEND, 1);
        blendEquation(1, GL14.GL_MAX, GL14.GL_MAX);
        blendFunction(1, GL11.GL_ONE, GL11.GL_ONE, GL11.GL_ONE, GL11.GL_ONE);
    }

    public static void destroy() {
        // Restores any open state first, since the framebuffer it may use is deleted next.
        if (SCOPE.open)
            SCOPE.close();
        if (framebuffer != 0)
            GL30.glDeleteFramebuffers(framebuffer);
        framebuffer = 0;
        attached = false;
        // Clearing warned lets a later failure log again.
        warned = false;
    }

    /**
     * Reads attachment properties of the current draw framebuffer, which is the anchor's
     * framebuffer when enter() calls it.
     */
    private static int attachment(int point, int property) {
        return GL30.glGetFramebufferAttachmentParameteri(
                GL30.GL_DRAW_FRAMEBUFFER, point, property);
    }

    /**
     * Uses GL 4.0 or the ARB extension for per-buffer state, as chosen by coreBlend.
     */
    private static void blendEquation(int buffer, int rgb, int alpha) {
        if (coreBlend)
            GL40.glBlendEquationSeparatei(buffer, rgb, alpha);
        else
            ARBDrawBuffersBlend.glBlendEquationSeparateiARB(buffer, rgb, alpha);
    }

    private static void blendFunction(int buffer, int src, int dst, int srcA, int dstA) {
        if (coreBlend)
            GL40.glBlendFuncSeparatei(buffer, src, dst, srcA, dstA);
        else
            ARBDrawBuffersBlend.glBlendFuncSeparateiARB(buffer, src, dst, srcA, dstA);
    }

    private static void resolve() {
        if (resolved) return;
        // Set before the lookups, so a failed lookup is not retried on every frame.
        resolved = true;
        try {
            pipelineManager = Class.forName("net.irisshaders.iris.Iris")
                    .getMethod("getPipelineManager");
            pipelineNullable = Class.forName("net.irisshaders.iris.pipeline.PipelineManager")
                    .getMethod("getPipelineNullable");
            renderTargets = Class.forName("net.irisshaders.iris.pipeline.IrisRenderingPipeline")
                    .getDeclaredField("renderTargets");
            // renderTargets is read as a declared field, so access checks are turned off before
            // Field.get.
            renderTargets.setAccessible(true);
            var holder = Class.forName("net.irisshaders.iris.targets.RenderTargets");
            targetGet = holder.getMethod("get", int.class);
            var target = Class.forName("net.irisshaders.iris.targets.RenderTarget");
            mainTexture = target.getMethod("getMainTexture");
            altTexture = target.getMethod("getAltTexture");
            targetWidth = target.getMethod("getWidth");
            targetHeight = target.getMethod("getHeight");
            reflectionAvailable = true;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            warn("TAA weather bridge unavailable; keeping post-Iris weather", e);
        }
    }

    private static void warn(String message, Throwable cause) {
        // Only the first warning is logged; later ones are dropped until destroy() clears warned.
        if (warned) return;
        warned = true;
        DaldelinWeatherClient.LOGGER.warn("[DaldelinWeather] " + message, cause);
    }

    public static final class Scope implements AutoCloseable {
        private final int[] viewport = new int[4], scissor = new int[4];
        private final int[] texture2d = new int[TEXTURE_UNITS.length];
        private final int[] texture3d = new int[TEXTURE_UNITS.length];
        private final int[] samplers = new int[TEXTURE_UNITS.length];
        private final ByteBuffer colorMask = BufferUtils.createByteBuffer(4);
        private final ByteBuffer maskColorMask = BufferUtils.createByteBuffer(4);
        private int drawFbo, readFbo, program, vao, arrayBuffer, activeTexture;
        private int depthFunction, srcRgb, dstRgb, srcAlpha, dstAlpha, eqRgb, eqAlpha;
        private int maskSrcRgb, maskDstRgb, maskSrcAlpha, maskDstAlpha, maskEqRgb, maskEqAlpha;
        private float polygonFactor, polygonUnits;
        private boolean open, anchorBound, samplersSupported;
        private boolean depth, depthMask, blend, maskBlend, cull, scissorEnabled, polygonOffset;
        private class_5944 anchor;
        private class_5944 renderSystemShader;

        private Scope() {}

        /**
         * activeAnchor is null for preserveScreenState(), which never binds an anchor.
         */
        private void capture(class_5944 activeAnchor) {
            anchor = activeAnchor;
            anchorBound = false;
            drawFbo = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
            readFbo = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
            program = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
            vao = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
            arrayBuffer = GL11.glGetInteger(GL15.GL_ARRAY_BUFFER_BINDING);
            activeTexture = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
            renderSystemShader = RenderSystem.getShader();
            GL11.glGetIntegerv(GL11.GL_VIEWPORT, viewport);
            GL11.glGetIntegerv(GL11.GL_SCISSOR_BOX, scissor);
            // Color write masks are read per buffer, because enter() and bindDrawTarget() change
            // buffers 0 and 1 apart.
            GL30.glGetBooleani_v(GL30.GL_COLOR_WRITEMASK, 0, colorMask);
            GL30.glGetBooleani_v(GL30.GL_COLOR_WRITEMASK, 1, maskColorMask);
            depth = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
            depthMask = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
            depthFunction = GL11.glGetInteger(GL11.GL_DEPTH_FUNC);
            blend = GL30.glIsEnabledi(GL11.GL_BLEND, 0);
            maskBlend = GL30.glIsEnabledi(GL11.GL_BLEND, 1);
            cull = GL11.glIsEnabled(GL11.GL_CULL_FACE);
            scissorEnabled = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
            polygonOffset = GL11.glIsEnabled(GL11.GL_POLYGON_OFFSET_FILL);
            polygonFactor = GL11.glGetFloat(GL11.GL_POLYGON_OFFSET_FACTOR);
            polygonUnits = GL11.glGetFloat(GL11.GL_POLYGON_OFFSET_UNITS);
            srcRgb = GL11.glGetInteger(GL14.GL_BLEND_SRC_RGB);
            dstRgb = GL11.glGetInteger(GL14.GL_BLEND_DST_RGB);
            srcAlpha = GL11.glGetInteger(GL14.GL_BLEND_SRC_ALPHA);
            dstAlpha = GL11.glGetInteger(GL14.GL_BLEND_DST_ALPHA);
            eqRgb = GL11.glGetInteger(GL20.GL_BLEND_EQUATION_RGB);
            eqAlpha = GL11.glGetInteger(GL20.GL_BLEND_EQUATION_ALPHA);
            maskSrcRgb = GL30.glGetIntegeri(GL14.GL_BLEND_SRC_RGB, 1);
            maskDstRgb = GL30.glGetIntegeri(GL14.GL_BLEND_DST_RGB, 1);
            maskSrcAlpha = GL30.glGetIntegeri(GL14.GL_BLEND_SRC_ALPHA, 1);
            maskDstAlpha = GL30.glGetIntegeri(GL14.GL_BLEND_DST_ALPHA, 1);
            maskEqRgb = GL30.glGetIntegeri(GL20.GL_BLEND_EQUATION_RGB, 1);
            maskEqAlpha = GL30.glGetIntegeri(GL20.GL_BLEND_EQUATION_ALPHA, 1);
            var caps = GL.getCapabilities();
            // Sampler bindings are saved and restored only where sampler objects exist.
            samplersSupported = caps.OpenGL33 || caps.GL_ARB_sampler_objects;
            for (int i = 0; i < TEXTURE_UNITS.length; i++) {
                int unit = TEXTURE_UNITS[i];
                GL13.glActiveTexture(GL13.GL_TEXTURE0 + unit);
                texture2d[i] = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
                texture3d[i] = GL11.glGetInteger(GL12.GL_TEXTURE_BINDING_3D);
                if (samplersSupported)
                    samplers[i] = GL11.glGetInteger(GL33.GL_SAMPLER_BINDING);
            }
            // The loop above changed the active unit, so the saved one is put back.
            GL13.glActiveTexture(activeTexture);
            open = true;
        }

        /**
         * Does nothing when no state is saved, so a second close() is harmless.
         */
        @Override
        public void close() {
            if (!open)
                return;
            long start = System.nanoTime();
            try {
                restore();
            } finally {
                if (!entering) cpuNs += System.nanoTime() - start;
            }
        }

        private void restore() {
            // open and active are cleared first, so a throw later in cleanup cannot leave the
            // scope marked open.
            open = false;
            active = false;
            try {
                // Detaching leaves the bridge framebuffer with no pipeline textures between uses.
                if (framebuffer != 0 && attached) {
                    GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, framebuffer);
                    GL30.glFramebufferTexture2D(GL30.GL_DRAW_FRAMEBUFFER,
                            GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, 0, 0);
                    GL30.glFramebufferTexture2D(GL30.GL_DRAW_FRAMEBUFFER,
                            GL30.GL_COLOR_ATTACHMENT1, GL11.GL_TEXTURE_2D, 0, 0);
                    GL30.glFramebufferTexture2D(GL30.GL_DRAW_FRAMEBUFFER,
                            GL30.GL_DEPTH_ATTACHMENT, GL11.GL_TEXTURE_2D, 0, 0);
                    attached = false;
                }
            } finally {
                try {
                    // The anchor is unbound only if enter() reached its bind; a failure is logged
                    // and cleanup goes on.
                    if (anchorBound)
                        anchor.method_34585();
                } catch (RuntimeException | LinkageError unbindFailure) {
                    warn("TAA weather anchor cleanup failed", unbindFailure);
                } finally {
                    anchorBound = false;
                    anchor = null;
                    // Runs in a finally, so saved state is restored even when detaching or
                    // unbinding fails.
                    restoreState();
                }
            }
        }

        private void restoreState() {
            class_286.method_43436();
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, drawFbo);
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, readFbo);
            // Puts back the shader RenderSystem held before, along with the raw program binding
            // below.
            RenderSystem.setShader(() -> renderSystemShader);
            GL20.glUseProgram(program);
            GL30.glBindVertexArray(vao);
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, arrayBuffer);
            RenderSystem.viewport(viewport[0], viewport[1], viewport[2], viewport[3]);
            // When scissor was off, the box is still set with a raw call so its saved size returns
            // too.
            if (scissorEnabled)
                RenderSystem.enableScissor(scissor[0], scissor[1], scissor[2], scissor[3]);
            else {
                RenderSystem.disableScissor();
                GL11.glScissor(scissor[0], scissor[1], scissor[2], scissor[3]);
            }
            // The RenderSystem call updates its tracked mask; the indexed calls then set buffers 0
            // and 1 exactly as saved.
            RenderSystem.colorMask(colorMask.get(0) != 0, colorMask.get(1) != 0,
                    colorMask.get(2) != 0, colorMask.get(3) != 0);
            GL30.glColorMaski(0, colorMask.get(0) != 0, colorMask.get(1) != 0,
                    colorMask.get(2) != 0, colorMask.get(3) != 0);
            GL30.glColorMaski(1, maskColorMask.get(0) != 0, maskColorMask.get(1) != 0,
                    maskColorMask.get(2) != 0, maskColorMask.get(3) != 0);
            if (depth)
                RenderSystem.enableDepthTest();
            else
                RenderSystem.disableDepthTest();
            RenderSystem.depthMask(depthMask);
            RenderSystem.depthFunc(depthFunction);
            if (blend)
                RenderSystem.enableBlend();
            else
                RenderSystem.disableBlend();
            RenderSystem.blendFuncSeparate(srcRgb, dstRgb, srcAlpha, dstAlpha);
            // The buffer 0 equation is set with a raw call; buffer 1's factors and equation follow
            // through the indexed helpers.
            GL20.glBlendEquationSeparate(eqRgb, eqAlpha);
            if (maskBlend)
                GL30.glEnablei(GL11.GL_BLEND, 1);
            else
                GL30.glDisablei(GL11.GL_BLEND, 1);
            blendFunction(1, maskSrcRgb, maskDstRgb, maskSrcAlpha, maskDstAlpha);
            blendEquation(1, maskEqRgb, maskEqAlpha);
            if (cull)
                RenderSystem.enableCull();
            else
                RenderSystem.disableCull();
            RenderSystem.polygonOffset(polygonFactor, polygonUnits);
            if (polygonOffset)
                RenderSystem.enablePolygonOffset();
            else
                RenderSystem.disablePolygonOffset();
            for (int i = 0; i < TEXTURE_UNITS.length; i++) {
                int unit = TEXTURE_UNITS[i];
                // Both the tracked and the real active unit are set, so later RenderSystem binds
                // go to the right unit.
                GlStateManager._activeTexture(GL13.GL_TEXTURE0 + unit);
                GL13.glActiveTexture(GL13.GL_TEXTURE0 + unit);
                // Bind a different id first so the state manager's cache cannot skip the real bind.
                GlStateManager._bindTexture(texture2d[i] == 0 ? 1 : 0);
                GlStateManager._bindTexture(texture2d[i]);
                GL11.glBindTexture(GL12.GL_TEXTURE_3D, texture3d[i]);
                if (samplersSupported)
                    GL33.glBindSampler(unit, samplers[i]);
            }
            // Ends on the unit that was active when state was saved, for both RenderSystem and GL.
            RenderSystem.activeTexture(activeTexture);
            GL13.glActiveTexture(activeTexture);
        }
    }
}
