package com.daldelin.weather.client.render;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.daldelin.weather.client.DaldelinWeatherClient;
import com.daldelin.weather.client.WeatherManager;
import com.daldelin.weather.client.ash.AshManager;
import com.daldelin.weather.client.ash.AshRenderer;
import com.daldelin.weather.client.aurora.AuroraManager;
import com.daldelin.weather.client.aurora.AuroraRenderer;
import com.daldelin.weather.client.blizzard.BlizzardFogRenderer;
import com.daldelin.weather.client.blizzard.BlizzardManager;
import com.daldelin.weather.client.blizzard.BlizzardParticleSystem;
import com.daldelin.weather.client.blizzard.SnowVeilRenderer;
import com.daldelin.weather.client.blizzard.SnowVortexRenderer;
import com.daldelin.weather.client.cloud.CloudRenderer;
import com.daldelin.weather.client.compat.IrisCompat;
import com.daldelin.weather.client.compat.PortalCompat;
import com.daldelin.weather.client.config.DaldelinWeatherConfig;
import com.daldelin.weather.client.deepfog.DeepFogManager;
import com.daldelin.weather.client.deepfog.DeepFogRenderer;
import com.daldelin.weather.client.fog.FogManager;
import com.daldelin.weather.client.fog.FogRenderer;
import com.daldelin.weather.client.fog.FogShader;
import com.daldelin.weather.client.footprint.FootprintManager;
import com.daldelin.weather.client.footprint.FootprintRenderer;
import com.daldelin.weather.client.glow.BlockGlowSystem;
import com.daldelin.weather.client.hail.HailManager;
import com.daldelin.weather.client.hail.HailRenderer;
import com.daldelin.weather.client.leaves.LeafFallManager;
import com.daldelin.weather.client.marker.DistantWeatherRenderer;
import com.daldelin.weather.client.marker.MarkerManager;
import com.daldelin.weather.client.mist.MistManager;
import com.daldelin.weather.client.nast.NastManager;
import com.daldelin.weather.client.nast.NastRenderer;
import com.daldelin.weather.client.plume.IndoorSmokeSystem;
import com.daldelin.weather.client.plume.PlumeManager;
import com.daldelin.weather.client.plume.PlumePuffSystem;
import com.daldelin.weather.client.plume.PlumeRenderer;
import com.daldelin.weather.client.rain.PlayerDripSystem;
import com.daldelin.weather.client.rain.RainFogRenderer;
import com.daldelin.weather.client.rain.RainManager;
import com.daldelin.weather.client.rain.RainRenderer;
import com.daldelin.weather.client.rain.RainSplashParticleSystem;
import com.daldelin.weather.client.rain.WetManager;
import com.daldelin.weather.client.rain.WetRenderer;
import com.daldelin.weather.client.rainbow.RainbowManager;
import com.daldelin.weather.client.rainbow.RainbowRenderer;
import com.daldelin.weather.client.scene.SceneControl;
import com.daldelin.weather.client.sky.GodRaysRenderer;
import com.daldelin.weather.client.sky.LightShaftRenderer;
import com.daldelin.weather.client.sky.ShootingStarManager;
import com.daldelin.weather.client.sky.ShootingStarRenderer;
import com.daldelin.weather.client.snow.PlantFrostManager;
import com.daldelin.weather.client.snow.PlantFrostRenderer;
import com.daldelin.weather.client.snow.SnowContactRenderer;
import com.daldelin.weather.client.snow.SnowFieldManager;
import com.daldelin.weather.client.snow.SnowFoliage;
import com.daldelin.weather.client.snow.SnowSurfaceRenderer;
import com.daldelin.weather.client.snow.SnowUnderTents;
import com.daldelin.weather.client.storm.StormManager;
import com.daldelin.weather.client.summer.FireflySystem;
import com.daldelin.weather.client.thunder.LightningRenderer;
import com.daldelin.weather.client.thunder.ThunderManager;
import com.daldelin.weather.client.tornado.TornadoBlockDebris;
import com.daldelin.weather.client.tornado.TornadoDebrisSystem;
import com.daldelin.weather.client.tornado.TornadoManager;
import com.daldelin.weather.client.tornado.TornadoRenderer;
import com.daldelin.weather.client.util.BiomeCache;
import com.daldelin.weather.client.util.HeightmapCache;
import com.daldelin.weather.client.wind.WindParticleSystem;
import com.daldelin.weather.client.wind.WindSoundManager;
import com.daldelin.weather.client.wind.WindStreakRenderer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.FloatBuffer;

import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.minecraft.class_1294;
import net.minecraft.class_286;
import net.minecraft.class_310;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

/**
 * Central rendering coordinator for all weather effects.
 *
 * Computes shared view-projection, invViewProj, camera vectors, and sky brightness
 * once per frame and stores them in public static fields, which the render classes read.
 *
 * When no shader pack is active, the scene depth is copied and weather renders immediately.
 * When Iris shaders are active, the depth is copied from the Iris framebuffer and the
 * effect rendering is deferred to {@link #renderPostIris()}.
 */
public final class WeatherRenderPipeline {

    private WeatherRenderPipeline() {}

    /**
     * This buffer is reused for viewport queries so no array is allocated each frame.
     */
    private static final int[] viewportBuf = new int[4];

    private static final int[] DEPTH_ATTACHMENTS = {
            GL30.GL_DEPTH_ATTACHMENT, GL30.GL_DEPTH_STENCIL_ATTACHMENT
    };

    private static boolean loggedFirstFrame = false;

    // Reusable temporaries
    private static final Matrix4f tmpVm = new Matrix4f();
    private static final Matrix4f tmpPm = new Matrix4f();

    // ======== Shared per-frame values ========
    // Computed once in renderAllEffects(), then read by all render classes.

    /** Shared view-projection matrix (projection * modelView). */
    public static final Matrix4f sharedMVP = new Matrix4f();

    /** Shared inverse view-projection matrix. */
    public static final Matrix4f sharedInvViewProj = new Matrix4f();

    /** Camera right vector. */
    public static float camRightX, camRightY, camRightZ;
    /** Camera up vector. */
    public static float camUpX, camUpY, camUpZ;
    /** Camera forward direction. */
    public static float camFwdX, camFwdY, camFwdZ;

    /** Near plane derived from the projection matrix. */
    public static float sharedNear;
    /** Far plane derived from the projection matrix. */
    public static float sharedFar;

    /** Sky brightness [0.05..1.0] based on time of day. */
    public static float skyBrightness = 1.0f;

    /** Sun direction (computed once per frame). */
    public static float sunDirX, sunDirY, sunDirXZ;

    /** Cached fog color from RenderSystem (updated once per frame by getShaderFogColor). */
    public static float fogR, fogG, fogB;

    /** Fog start/end captured before rendering is deferred to the post-Iris phase. */
    public static float savedFogStart, savedFogEnd;

    /** True when the player has the builder-mode status effect. */
    public static boolean builderMode = false;

    // ======== Teleport / long-distance move handling ========
    private static double lastCamX = Double.MAX_VALUE;
    private static double lastCamZ = Double.MAX_VALUE;

    private static long teleportEndMs = 0;
    private static final long TELEPORT_COOLDOWN_MS = 5000;
    private static final double TELEPORT_THRESHOLD_SQ = 64.0 * 64.0;

    /** Draw FBO that was bound when renderAllEffects() started. */
    public static int savedFbo = 0;

    private static WorldRenderContext savedContext;

    /** True when rendering is deferred to post-Iris phase. */
    private static boolean deferredToPostIris = false;

    /** Main entry point. */
    public static void render(WorldRenderContext context) {
        // Nothing runs during a nested portal pass, including the depth copy, so the copied depth
        // texture stays from the outer pass.
        if (PortalCompat.inNestedPass()) return;
        depthCopyFresh = false;

        // Check if Iris shaders are actually active
        boolean irisActive = false;
        // Throwable is caught so that a linkage error from missing Iris classes counts as shaders
        // being inactive.
        try {
            irisActive = IrisCompat.areShadersActive();
        } catch (Throwable ignored) {
            // Iris classes not present — treat as shaders inactive
        }

        if (irisActive) {
            // Defer actual effect rendering until the post-Iris phase and
            // capture the fog state needed there.
            savedFogStart = RenderSystem.getShaderFogStart();
            savedFogEnd = RenderSystem.getShaderFogEnd();
            savedContext = context;
            deferredToPostIris = true;

            // Copy depth from the Iris framebuffer now, while it is still bound.
            copyDepthFromIrisFbo();

            // copyDepthFromIrisFbo sets the same flag after a successful copy, so this message
            // only appears when that copy returned early.
            if (!loggedFirstFrame) {
                DaldelinWeatherClient.LOGGER.info("[DaldelinWeather] Iris active — depth blitted, rendering deferred to post-Iris phase.");
                loggedFirstFrame = true;
            }
        } else {
            // No Iris — copy depth from the bound framebuffer.
            copyDepthFromMcFramebuffer();
            deferredToPostIris = false;

            // Render immediately (depth comes from copyDepthFromMcFramebuffer).
            renderAllEffects(context);
        }
    }

    /**
     * Renders the effects deferred by {@link #render} using the context captured there,
     * with the main framebuffer bound for writing.
     */
    public static void renderPostIris() {
        // The flag and context are cleared before rendering, so a second call in the same frame,
        // or a call with no matching render(), does nothing.
        if (!deferredToPostIris || savedContext == null) return;
        deferredToPostIris = false;
        WorldRenderContext context = savedContext;
        savedContext = null;

        class_310 mc = class_310.method_1551();

        // Bind the main framebuffer for writing (without changing the viewport).
        mc.method_1522().method_1235(false);

        renderAllEffects(context);

        if (DaldelinWeatherClient.LOGGER.isDebugEnabled()) {
            // savedFbo here is the framebuffer bound by the call above, captured at the start of
            // renderAllEffects.
            DaldelinWeatherClient.LOGGER.debug("[DaldelinWeather] Post-Iris render: FBO={}", savedFbo);
        }
    }

    /**
     * Computes per-frame shared values: view-projection matrices, camera vectors,
     * near/far planes, sky brightness. Must be called once at the start of renderAllEffects().
     */
    public static void computeSharedFrameValues(WorldRenderContext context) {
        // View-projection matrix: P * V
        tmpVm.set(DaldelinWeatherClient.capturedViewMatrix);
        tmpPm.set(DaldelinWeatherClient.capturedProjMatrix);
        sharedMVP.set(tmpPm).mul(tmpVm);
        sharedInvViewProj.set(sharedMVP).invert();

        // Camera vectors from view matrix rows
        camRightX = tmpVm.m00();
        camRightY = tmpVm.m10();
        camRightZ = tmpVm.m20();
        camUpX = tmpVm.m01();
        camUpY = tmpVm.m11();
        camUpZ = tmpVm.m21();
        camFwdX = -tmpVm.m02();
        camFwdY = -tmpVm.m12();
        camFwdZ = -tmpVm.m22();

        // Near/far planes from projection matrix
        sharedNear = tmpPm.m32() / (tmpPm.m22() - 1.0f);
        sharedFar  = tmpPm.m32() / (tmpPm.m22() + 1.0f);

        class_310 mc = class_310.method_1551();
        // With no world loaded, sky brightness, sun direction, fog color and builderMode keep
        // their previous values.
        if (mc.field_1687 != null) {
            // Sky brightness from cosine of sky angle
            float skyAngle = mc.field_1687.method_30274(context.tickCounter().method_60637(true));
            // The sky angle is used as a fraction of a full turn, so 0.25 becomes π/2 radians.
            double skyRad = skyAngle * Math.PI * 2.0;
            double sinSky = Math.sin(skyRad);
            double cosSky = Math.cos(skyRad);
            // cos of the angle maps to [0,1] and is floored at 0.05. An angle of 0 gives 1.0, 0.25
            // of a turn gives 0.5, and 0.5 of a turn gives 0 before the floor lifts it to 0.05.
            skyBrightness = Math.max(0.05f, (float) cosSky * 0.5f + 0.5f);

            // Sun direction
            sunDirX = -(float) sinSky;
            sunDirY = (float) sinSky;
            sunDirXZ = (float) cosSky;

            // Fog color — single call per frame, cached
            float[] fogColor = RenderSystem.getShaderFogColor();
            fogR = fogColor[0];
            fogG = fogColor[1];
            fogB = fogColor[2];

            // Builder mode is signalled by a status effect on the player
            builderMode = mc.field_1724 != null &&
                    mc.field_1724.method_6059(class_1294.field_5908);
        }
    }

    private static void renderAllEffects(WorldRenderContext context) {
        // ── Long-distance move detection ──
        // While the teleport guard is on, a horizontal jump of more than 64 blocks starts a
        // cooldown during which nothing renders.
        class_310 mcTp = class_310.method_1551();
        if (mcTp.field_1724 != null) {
            double cx = mcTp.field_1724.method_23317();
            double cz = mcTp.field_1724.method_23321();
            double dx = cx - lastCamX;
            double dz = cz - lastCamZ;
            // The MAX_VALUE sentinel stops the first frame after startup or destroy() from
            // counting as a jump. 64² = 4096, so a move of dx=50, dz=50 (5000) starts the
            // cooldown, while dx=40, dz=40 (3200) does not.
            if (SceneControl.teleportGuard() && lastCamX != Double.MAX_VALUE && (dx * dx + dz * dz) > TELEPORT_THRESHOLD_SQ) {
                teleportEndMs = System.currentTimeMillis() + TELEPORT_COOLDOWN_MS;
            }
            // The position is stored even during the cooldown. Walking never extends it, but each
            // further jump restarts the 5 s window.
            lastCamX = cx;
            lastCamZ = cz;
        }

        // Skip rendering during teleport cooldown
        if (System.currentTimeMillis() < teleportEndMs) return;

        // Capture the draw FBO currently bound.
        savedFbo = GL11.glGetInteger(GL30.GL_FRAMEBUFFER_BINDING);
        // This is kept separately because the public savedFbo can be read and changed by other
        // classes during the passes.
        int prevFbo = savedFbo;
        // These are fixed values, not queried from GL. The restore at the end therefore always
        // leaves VAO 0 bound, depth mask on, and depth test, blend and cull enabled.
        int prevVao = 0;
        int prevProgram = 0;
        boolean prevDepth = true;
        boolean prevBlend = true;
        boolean prevCull = true;
        boolean prevDepthMask = true;

        // Reset the buffer renderer's cached state before drawing.
        class_286.method_43436();

        // ── Per-frame shared values ──
        computeSharedFrameValues(context);

        class_310 mc = class_310.method_1551();

        // Default render state for the weather passes.
        RenderSystem.enableDepthTest();
        // Depth is tested against the scene but not written, so translucent weather passes never
        // occlude one another.
        RenderSystem.depthMask(false);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableCull();

        // ── Sky / atmosphere effects ──
        if (RainbowManager.isEnabled())   RainbowRenderer.render(context);
        if (AuroraManager.isEnabled())    AuroraRenderer.render(context);
        if (ShootingStarManager.isEnabled()) ShootingStarRenderer.render(context);

        // Tornado effects render before depth-dependent world effects.
        if (TornadoManager.isActive() && DaldelinWeatherConfig.sunRays && !DeepFogManager.isCameraInsideZone()) {
            // The scene capture has to happen before the tornado and the later world passes draw,
            // while the god-ray composite runs only after all world effects.
            GodRaysRenderer.captureScene();
        }
        if (TornadoManager.isActive()) {
            // TornadoRenderer leaves its own depth, cull and blend settings. The lines below put
            // back the defaults that the later passes assume.
            TornadoRenderer.render(context);
            // Restore render state — TornadoRenderer changes depth/cull/blend
            RenderSystem.depthMask(false);
            RenderSystem.disableCull();
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
        }

        // ── Distant weather markers ──
        if (MarkerManager.hasRainMarkers()) {
            DistantWeatherRenderer.render(context);
        }

        // ── Lightning bolts + cloud glow ──
        if (ThunderManager.isEnabled()) {
            LightningRenderer.renderBolts(context);
            LightningRenderer.renderCloudGlow(context);
        }

        // ── Distance fog ──
        // Skipped in builder mode.
        if (FogManager.isEnabled() && !builderMode) FogRenderer.render(context);

        // ── Surface overlays (render on top of distance fog) ──
        // Rain fog is skipped in builder mode.
        if (!builderMode) RainFogRenderer.render(context);
        if (WetManager.isActive()) WetRenderer.render(context);

        // Snow ground/wall overlay — before player-specific effects.
        // Skipped in builder mode.
        if (DaldelinWeatherConfig.snowField && !builderMode) {
            SnowSurfaceRenderer.render(context);
            SnowContactRenderer.render(context);
            if (DaldelinWeatherConfig.snowyPlants) PlantFrostRenderer.render(context);
        }

        // ── Player-following effects (surface, before sky overlays) ──
        FootprintRenderer.render(context);
        NastRenderer.render(context);

        // Rain splashes and drips — player-attached effects, before precipitation.
        RainSplashParticleSystem.render(context);
        PlayerDripSystem.render(context);

        // ── Precipitation & atmosphere ──
        if (RainManager.isEnabled() || MarkerManager.hasRainMarkers()) RainRenderer.render(context);
        if (HailManager.isEnabled())            HailRenderer.render(context);

        // Blizzard precipitation
        if (BlizzardManager.isEnabled()) {
            BlizzardParticleSystem.render(context);
            SnowVortexRenderer.render(context);
        }

        // Tornado debris — renders after precipitation, before overlays
        if (TornadoManager.isActive()) {
            TornadoDebrisSystem.render(context);
            TornadoBlockDebris.render(context);
        }

        // Ashfall precipitation particles
        if (AshManager.isEnabled())             AshRenderer.render(context);

        // Wind streaks (particles + world-space streaks)
        WindParticleSystem.render(context);
        WindStreakRenderer.render(context);

        // Firefly summer particles
        FireflySystem.render(context);

        // Chimney and indoor smoke
        PlumeRenderer.render(context);

        // ── Light shafts ──
        // Skipped inside the deep fog zone.
        if (DaldelinWeatherConfig.sunRays && !DeepFogManager.isCameraInsideZone()) LightShaftRenderer.render(context);

        // Reset GL state left by the previous passes
        GL20.glUseProgram(0);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);
        GL30.glBindVertexArray(0);
        class_286.method_43436();

        // ── Block glow ──
        // Inside the deep fog zone, push the fog range out (9999/10000) so glow quads are not fogged.
        float savedGlowFogS = 0, savedGlowFogE = 0;
        // The original fog range is saved once here and restored after both the glow pass and the
        // beacon pass. Any fog range set by the deep fog or overlay passes in between is replaced
        // by these saved values after the beacons draw.
        boolean glowFogOverride = DeepFogManager.isCameraInsideZone() && !builderMode;
        if (glowFogOverride) {
            savedGlowFogS = RenderSystem.getShaderFogStart();
            savedGlowFogE = RenderSystem.getShaderFogEnd();
            RenderSystem.setShaderFogStart(9999f);
            RenderSystem.setShaderFogEnd(10000f);
        }
        BlockGlowSystem.render(context);
        if (glowFogOverride) {
            RenderSystem.setShaderFogStart(savedGlowFogS);
            RenderSystem.setShaderFogEnd(savedGlowFogE);
        }

        // ── Deep fog ──
        if (DeepFogManager.isEnabled() && !builderMode) DeepFogRenderer.render(context);

        // Reset state after deep fog shader draws
        GL20.glUseProgram(0);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);
        GL30.glBindVertexArray(0);

        // ── God rays (screen-space effects AFTER world effects) ──
        if (DaldelinWeatherConfig.sunRays && !DeepFogManager.isCameraInsideZone()) GodRaysRenderer.render();

        // ── Overlay passes ──
        // Skipped in builder mode.
        if (StormManager.isEnabled() && !builderMode) TintOverlay.render(StormManager.getTintR(), StormManager.getTintG(), StormManager.getTintB(), StormManager.getTintAlpha());
        if (AshManager.isEnabled() && !builderMode)                  AshRenderer.renderTint();
        // Tornado atmospheric tint
        if (TornadoManager.isActive() && !builderMode) {
            float tIntensity = TornadoManager.getTintAlpha();
            // The small alpha thresholds skip full-screen draws whose tint would be invisible.
            if (tIntensity > 0.005f) {
                TintOverlay.render(0.09f, 0.04f, 0.02f, tIntensity);
            }
            // Darkness when camera is INSIDE the tornado funnel
            float inF = TornadoManager.getInsideIntensity();
            if (inF > 0.01f) {
                // An inside intensity of 1.0 gives an alpha of 0.75, so the funnel interior never
                // goes fully black.
                TintOverlay.render(0.01f, 0.01f, 0.02f, inF * 0.75f);
            }
        }
        // Blizzard fog overlays — skipped in builder mode.
        if (BlizzardManager.isEnabled() && !builderMode) BlizzardFogRenderer.render();
        if (BlizzardManager.isEnabled() && !builderMode) SnowVeilRenderer.render();
        // Deep fog sky overlay — skipped in builder mode.
        if (DeepFogManager.isCameraInsideZone() && !builderMode) DeepFogRenderer.renderSkyOverlay();

        // Reset GL state after deep fog / overlay passes modify VAO/VBO
        GL20.glUseProgram(0);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);
        GL30.glBindVertexArray(0);
        class_286.method_43436();

        // Beacon light beams
        if (glowFogOverride) {
            RenderSystem.setShaderFogStart(9999f);
            RenderSystem.setShaderFogEnd(10000f);
        }
        BlockGlowSystem.renderBeacons(context);
        if (glowFogOverride) {
            RenderSystem.setShaderFogStart(savedGlowFogS);
            RenderSystem.setShaderFogEnd(savedGlowFogE);
        }

        // ── Restore shared state ──
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);
        GL20.glUseProgram(0);
        // The draw framebuffer is put back to the one bound at entry, since the depth copy and
        // some passes bind their own framebuffers.
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, prevFbo);
        GL30.glBindVertexArray(prevVao);
        class_286.method_43436();

        // Clear texture units 1 and 0; binding 1 then 0 forces the tracked binding to update.
        GlStateManager._activeTexture(GL13.GL_TEXTURE1);
        GL11.glBindTexture(GL12.GL_TEXTURE_3D, 0);
        GlStateManager._bindTexture(1);
        GlStateManager._bindTexture(0);
        GlStateManager._activeTexture(GL13.GL_TEXTURE0);
        GL11.glBindTexture(GL12.GL_TEXTURE_3D, 0);
        GlStateManager._bindTexture(1);
        GlStateManager._bindTexture(0);

        RenderSystem.depthMask(prevDepthMask);
        RenderSystem.defaultBlendFunc();
        GL14.glBlendEquation(GL14.GL_FUNC_ADD);
        if (prevDepth) {
            RenderSystem.enableDepthTest();
        } else {
            RenderSystem.disableDepthTest();
        }
        if (prevBlend) {
            RenderSystem.enableBlend();
        } else {
            RenderSystem.disableBlend();
        }
        if (prevCull) {
            RenderSystem.enableCull();
        } else {
            RenderSystem.disableCull();
        }
    }

    /** Releases all GL resources and resets the weather state. */
    public static void destroy() {
        // Release R32F depth copy FBO/texture
        if (depthCopyTex != 0) {
            GlStateManager._deleteTexture(depthCopyTex);
            GL30.glDeleteFramebuffers(depthCopyFbo);
            depthCopyTex = 0;
            depthCopyFbo = 0;
            depthCopyW = 0;
            depthCopyH = 0;
        }
        if (depthCopyShader != null) {
            depthCopyShader.destroy();
            depthCopyShader = null;
        }

        GodRaysRenderer.destroy();
        TintOverlay.destroy();
        FullscreenQuad.destroy();
        LightShaftRenderer.destroy();
        FogRenderer.destroy();
        FogShader.destroy();
        DeepFogRenderer.destroy();
        RainFogRenderer.destroy();
        WetRenderer.destroy();
        CloudRenderer.destroy();
        WindParticleSystem.destroy();
        WindStreakRenderer.destroy();
        WindSoundManager.stopAll();
        LightningRenderer.destroy();
        ThunderManager.destroy();
        ShootingStarRenderer.destroy();
        PlumeRenderer.destroy();
        PlumeManager.reset();
        PlumePuffSystem.clear();
        IndoorSmokeSystem.clear();
        RainbowRenderer.destroy();
        AuroraRenderer.destroy();
        RainRenderer.destroy();
        RainSplashParticleSystem.destroy();
        PlayerDripSystem.destroy();
        HailRenderer.destroy();
        AshRenderer.destroy();
        FootprintRenderer.destroy();
        NastRenderer.destroy();
        SnowSurfaceRenderer.destroy();
        SnowContactRenderer.destroy();
        SnowFieldManager.reset();
        SnowUnderTents.reset();
        SnowFoliage.reset();
        PlantFrostRenderer.destroy();
        PlantFrostManager.reset();
        FireflySystem.destroy();
        SnowVortexRenderer.destroy();
        BlizzardParticleSystem.destroy();
        SnowVeilRenderer.destroy();
        BlizzardFogRenderer.destroy();
        TornadoRenderer.destroy();
        TornadoDebrisSystem.destroy();
        TornadoBlockDebris.destroy();
        TornadoManager.destroy();
        DistantWeatherRenderer.destroy();

        MarkerManager.clear();
        WeatherManager.setTornadoWindBoost(0f);
        HeightmapCache.clear();
        BiomeCache.clear();

        RainManager.setEnabled(false);
        FogManager.setEnabled(false);
        DeepFogManager.reset();
        HailManager.setEnabled(false);
        BlizzardManager.setEnabled(false);
        StormManager.setEnabled(false);
        ThunderManager.setEnabled(false);
        AshManager.setEnabled(false);
        RainbowManager.setEnabled(false);
        ShootingStarManager.setEnabled(false);
        AuroraManager.setEnabled(false);
        MistManager.setEnabled(false);
        LeafFallManager.reset();
        WetManager.destroy();
        FootprintManager.destroy();
        NastManager.destroy();

        savedContext = null;
        deferredToPostIris = false;
        depthCopyFresh = false;
        // Resetting the sentinel prevents the first frame after a reload from triggering the
        // teleport cooldown.
        lastCamX = Double.MAX_VALUE;
        lastCamZ = Double.MAX_VALUE;
        teleportEndMs = 0;

        DaldelinWeatherClient.LOGGER.info("[DaldelinWeather] GL resources released, weather state reset.");
    }

    // ==================== Depth Texture Selection & Copy ====================
    // Depth is copied into our own R32F texture via a fullscreen shader pass.

    private static int depthCopyTex = 0;
    private static int depthCopyFbo = 0;
    private static int depthCopyW = 0, depthCopyH = 0;
    private static ShaderProgram depthCopyShader;
    private static boolean depthCopyFresh = false;

    /** Returns the saved depth copy texture ID (R32F), or 0. */
    public static int getSavedDepthTexture() {
        return depthCopyTex;
    }

    /** True when the depth copy was written during this frame's render(). */
    public static boolean isDepthCopyFresh() {
        return depthCopyFresh;
    }

    // ==================== Distant Horizons Depth ====================
    private static boolean dhUnavailable = false;
    private static Method dhGetDepthMethod;
    private static Object dhRenderProxyInstance;
    private static Field dhResultPayload;
    private static boolean dhDepthLoggedOnce = false;

    /**
     * Returns the Distant Horizons depth texture ID, looked up by reflection, or 0
     * when DH is absent or the lookup fails.
     */
    public static int getDhDepthTextureIdSafe() {
        // Only a missing DH API class disables the lookup for good. Any other failure is tried
        // again on every call.
        if (dhUnavailable) return 0;
        try {
            // The proxy, method and payload field are resolved once and cached. A null proxy
            // returns 0 without caching, so resolution is tried again on the next call.
            if (dhRenderProxyInstance == null || dhGetDepthMethod == null || dhResultPayload == null) {
                // Resolve the DH API render proxy by reflection
                Class<?> delayed = Class.forName("com.seibel.distanthorizons.api.DhApi$Delayed");
                dhRenderProxyInstance = delayed.getField("renderProxy").get(null);
                if (dhRenderProxyInstance == null) return 0;
                dhGetDepthMethod = dhRenderProxyInstance.getClass().getMethod("getDhDepthTextureId");
                // Get the payload field from the result record
                Object sample = dhGetDepthMethod.invoke(dhRenderProxyInstance);
                dhResultPayload = sample.getClass().getField("payload");
            }
            Object result = dhGetDepthMethod.invoke(dhRenderProxyInstance);
            Object value = dhResultPayload.get(result);
            // A payload that is not an Integer gives 0.
            if (value instanceof Integer) {
                int id = (Integer) value;
                if (id > 0 && !dhDepthLoggedOnce) {
                    DaldelinWeatherClient.LOGGER.info("[DaldelinWeather] DH depth texture acquired: id={}", id);
                    dhDepthLoggedOnce = true;
                }
                return id;
            }
        } catch (ClassNotFoundException dhAbsent) {
            dhUnavailable = true;
        } catch (Throwable t) {
            // This flag is shared with the success log, so after one of the two messages the other
            // is never logged.
            if (!dhDepthLoggedOnce) {
                DaldelinWeatherClient.LOGGER.warn("[DaldelinWeather] DH depth reflection failed: {}", t.toString());
                dhDepthLoggedOnce = true;
            }
        }
        return 0;
    }

    // ==================== R32F Depth Copy ====================

    /**
     * Creates the R32F color texture + FBO if needed, recreating them when the size changes.
     */
    private static void ensureDepthCopyResources(int w, int h) {
        // The texture and framebuffer are reused while the size is unchanged. A resize deletes
        // both and allocates new ones.
        if (depthCopyTex != 0 && depthCopyW == w && depthCopyH == h) return;
        if (depthCopyTex != 0) {
            GlStateManager._deleteTexture(depthCopyTex);
            GL30.glDeleteFramebuffers(depthCopyFbo);
        }

        depthCopyTex = GL11.glGenTextures();
        // NEAREST filtering keeps each texel's exact depth and avoids blending depths across
        // edges. Clamping stops reads outside the edge from wrapping to the opposite side.
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, depthCopyTex);
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL30.GL_R32F, w, h, 0,
                GL11.GL_RED, GL11.GL_FLOAT, (FloatBuffer) null);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);

        depthCopyFbo = GL30.glGenFramebuffers();
        // This leaves depthCopyFbo bound as the draw framebuffer. The caller rebinds and restores
        // the framebuffer afterwards.
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, depthCopyFbo);
        GL30.glFramebufferTexture2D(GL30.GL_DRAW_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0,
                GL11.GL_TEXTURE_2D, depthCopyTex, 0);

        depthCopyW = w;
        depthCopyH = h;
    }

    /**
     * Copies depth from GL_TEXTURE_2D `srcDepthTex` into our R32F texture via a
     * fullscreen shader pass (sampler2D path). Restores `restoreFbo` as the active
     * draw framebuffer.
     */
    private static void copyDepthToR32F(int srcDepthTex, int w, int h, int restoreFbo) {
        // When a copy is skipped, the R32F texture keeps whatever depth the last successful copy
        // wrote.
        if (srcDepthTex == 0 || w <= 0 || h <= 0) return;

        // If loading fails the shader stays null, so the copy is skipped and loading is tried
        // again on the next call.
        if (depthCopyShader == null) {
            depthCopyShader = ShaderProgram.load(
                    "assets/votiveweather/shaders/fullscreen.vsh",
                    "assets/votiveweather/shaders/depth_copy.fsh",
                    "in_vertex");
            if (depthCopyShader == null) return;
        }

        ensureDepthCopyResources(w, h);

        // Shader-copy depth into our R32F texture
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, depthCopyFbo);
        GL11.glViewport(0, 0, w, h);
        // Depth test and blend are turned off so every texel of the target is written unchanged.
        // They are not restored here; renderAllEffects sets its own state before drawing.
        RenderSystem.disableDepthTest();
        RenderSystem.disableBlend();
        depthCopyShader.use();
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, srcDepthTex);
        // With compare mode on, sampling a depth texture through a plain sampler2D is undefined in
        // GL. Turning it off makes the shader read raw depth. This changes the source texture's
        // state and the setting is left in place.
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL14.GL_TEXTURE_COMPARE_MODE, GL11.GL_NONE);
        GL20.glUniform1i(depthCopyShader.uniform("u_depth"), 0);
        FullscreenQuad.draw();
        depthCopyFresh = true;
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
        GL20.glUseProgram(0);
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, restoreFbo);
        class_286.method_43436();
    }

    /**
     * Called from {@link #render} when Iris is active. Copies the depth texture
     * attached to the currently bound Iris framebuffer into our R32F texture.
     */
    private static void copyDepthFromIrisFbo() {
        int irisFbo = GL11.glGetInteger(GL30.GL_FRAMEBUFFER_BINDING);
        // Framebuffer 0 is the default framebuffer, which has no texture attachments to query.
        if (irisFbo == 0) return;

        // Query viewport for the copy size.
        GL11.glGetIntegerv(GL11.GL_VIEWPORT, viewportBuf);
        int w = viewportBuf[2], h = viewportBuf[3];
        if (w <= 0 || h <= 0) return;

        // ── Find a texture depth attachment on the Iris FBO ──
        int irisDepthTex = 0;
        // The read binding is switched only so the attachment can be queried, then restored, which
        // leaves the draw binding untouched.
        int prevReadFbo = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, irisFbo);
        // A plain depth attachment is tried first, then a combined depth-stencil one. Renderbuffer
        // attachments are skipped because only textures can be sampled.
        for (int att : DEPTH_ATTACHMENTS) {
            try {
                int attachType = GL30.glGetFramebufferAttachmentParameteri(
                        GL30.GL_READ_FRAMEBUFFER, att,
                        GL30.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_TYPE);
                if (attachType == GL11.GL_TEXTURE) {
                    irisDepthTex = GL30.glGetFramebufferAttachmentParameteri(
                            GL30.GL_READ_FRAMEBUFFER, att,
                            GL30.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_NAME);
                    if (irisDepthTex != 0) break;
                }
            } catch (Throwable ignored) {}
        }
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, prevReadFbo);

        if (irisDepthTex == 0) return;

        // ── Shader-copy depth into our R32F texture (stencil-safe) ──
        copyDepthToR32F(irisDepthTex, w, h, irisFbo);

        if (!loggedFirstFrame) {
            DaldelinWeatherClient.LOGGER.info("[DaldelinWeather] Depth shader-copied from Iris tex {} to R32F tex {} (DH avail: {})",
                    irisDepthTex, depthCopyTex, getDhDepthTextureIdSafe() > 0);
            loggedFirstFrame = true;
        }
    }

    /**
     * Called from {@link #render} when Iris is NOT active. Copies the depth
     * attachment of the bound framebuffer (or the main framebuffer) into our R32F texture.
     */
    private static void copyDepthFromMcFramebuffer() {
        int currentFbo = GL11.glGetInteger(GL30.GL_FRAMEBUFFER_BINDING);
        class_310 mc = class_310.method_1551();
        int w = mc.method_22683().method_4489();
        int h = mc.method_22683().method_4506();
        if (w <= 0 || h <= 0) return;

        // Look for a texture depth attachment on the bound FBO.
        int depthTex = 0;
        if (currentFbo != 0) {
            int prevReadFbo = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, currentFbo);
            for (int att : DEPTH_ATTACHMENTS) {
                try {
                    int attachType = GL30.glGetFramebufferAttachmentParameteri(
                            GL30.GL_READ_FRAMEBUFFER, att,
                            GL30.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_TYPE);
                    if (attachType == GL11.GL_TEXTURE) {
                        depthTex = GL30.glGetFramebufferAttachmentParameteri(
                                GL30.GL_READ_FRAMEBUFFER, att,
                                GL30.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_NAME);
                        if (depthTex != 0) break;
                    }
                } catch (Throwable ignored) {}
            }
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, prevReadFbo);
        }
        // Fall back to the main framebuffer's depth attachment.
        if (depthTex == 0) depthTex = mc.method_1522().method_30278();
        if (depthTex == 0) return;

        // ── Shader-copy depth into our R32F texture (stencil-safe) ──
        copyDepthToR32F(depthTex, w, h, currentFbo);

        if (!loggedFirstFrame) {
            int dhDepth = getDhDepthTextureIdSafe();
            DaldelinWeatherClient.LOGGER.info(
                    "[DaldelinWeather] Depth shader-copied from FBO {} (mcDepth {}, dhDepth avail {}) to R32F tex {}",
                    currentFbo, depthTex, dhDepth, depthCopyTex);
            loggedFirstFrame = true;
        }
    }
}
