/*
 * Replaces how precipitation and clouds are drawn by injecting into four methods of class_761:
 * render, renderSky, renderClouds and renderWeather. At the start of render it copies the frustum
 * and projection matrices into DaldelinWeatherClient and zeroes the u_wind uniform on two shaders.
 * renderSky is skipped when blizzard fog is above 0.35. When customClouds is on, CloudRenderer
 * draws clouds at the end of renderSky and the vanilla renderClouds is cancelled. renderWeather is
 * always cancelled and replaced by a loop that draws crossed rain or snow quads over columns
 * around the camera, tilted by wind and shifted by drift that static fields accumulate once per
 * tick.
 */
package com.daldelin.weather.client.mixin;

import com.mojang.blaze3d.systems.RenderSystem;
import com.daldelin.weather.client.DaldelinWeatherClient;
import com.daldelin.weather.client.WeatherManager;
import com.daldelin.weather.client.blizzard.BlizzardManager;
import com.daldelin.weather.client.cloud.CloudRenderer;
import com.daldelin.weather.client.config.DaldelinWeatherConfig;
import com.daldelin.weather.client.marker.MarkerManager;
import com.daldelin.weather.client.render.WeatherRenderPipeline;
import com.daldelin.weather.client.util.BiomeCache;
import com.daldelin.weather.client.util.HeightmapCache;

import java.util.Random;

import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.minecraft.class_1959;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_284;
import net.minecraft.class_286;
import net.minecraft.class_287;
import net.minecraft.class_289;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_5944;
import net.minecraft.class_638;
import net.minecraft.class_757;
import net.minecraft.class_761;
import net.minecraft.class_765;
import net.minecraft.class_9779;
import net.minecraft.class_9801;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * All added state is static, so every instance of class_761 shares the drift, marker cache and
 * random generator.
 */
@Mixin(class_761.class)
public class WorldRendererMixin {
    @Shadow
    @Final
    private class_310 field_4088;

    /**
     * The 1024 entries are read as a 32 by 32 grid, indexed through the masks below. Interpolated
     * values, halved, give each column quad's horizontal half-extent along x.
     */
    @Shadow
    @Final
    private float[] field_20794;
    /**
     * The same 32 by 32 layout as field_20794, giving the half-extent along z.
     */
    @Shadow
    @Final
    private float[] field_20795;
    /**
     * Treated as the tick count. It is compared with lastDriftTick and lastMarkerCheckTick so work
     * runs once per tick, and it is added to tickDelta for animation time.
     */
    @Shadow
    private int field_4073;

    /**
     * Reseeded for each column from its drifted sample position, so the draws taken from it repeat
     * frame after frame for the same position.
     */
    private static final Random renderRandom = new Random();
    /**
     * Reused for the biome lookup, the column's bottom position and the light sample. Each use
     * sets all three coordinates first.
     */
    private static final class_2338.class_2339 MUTABLE_POS = new class_2338.class_2339();

    // Vanilla rain and snow textures
    private static final class_2960 RAIN_TEX = class_2960.method_60654("textures/environment/rain.png");
    private static final class_2960 SNOW_TEX = class_2960.method_60654("textures/environment/snow.png");

    // Accumulated wind drift of the precipitation grid
    private static double accumDriftX = 0.0;
    /**
     * Drift in blocks. Each tick adds wind direction times speed squared times 0.3.
     */
    private static double accumDriftZ = 0.0;
    /**
     * Value before the latest tick step, kept so rendering can interpolate between the last two
     * drift values.
     */
    private static double prevAccumDriftX = 0.0;
    private static double prevAccumDriftZ = 0.0;
    /**
     * -1 means no drift step has run yet. The first step then advances by exactly one tick.
     */
    private static int lastDriftTick = -1;

    // Cached marker rain gradient, refreshed once per tick
    private static float cachedMarkerRainGradient = 0.0f;
    /**
     * -1 forces the marker scan on the first frame that has rain markers.
     */
    private static int lastMarkerCheckTick = -1;

    /**
     * Capture the view and projection matrices at the start of world rendering.
     */
    @Inject(method = "render(Lnet/minecraft/client/render/RenderTickCounter;ZLnet/minecraft/client/render/Camera;Lnet/minecraft/client/render/GameRenderer;Lnet/minecraft/client/render/LightmapTextureManager;Lorg/joml/Matrix4f;Lorg/joml/Matrix4f;)V",
            at = @At("HEAD"))
    private void votiveweather$captureMatrices(class_9779 tickCounter, boolean blockOutlines, class_4184 camera,
                                               class_757 gameRenderer, class_765 lightmapTextureManager,
                                               Matrix4f frustumMatrix, Matrix4f projectionMatrix, CallbackInfo ci) {
        // set copies the values into the existing matrices, so later changes to the passed
        // matrices do not reach the captured ones.
        DaldelinWeatherClient.capturedViewMatrix.set(frustumMatrix);
        DaldelinWeatherClient.capturedProjMatrix.set(projectionMatrix);

        // Reset the u_wind uniform of these shaders to zero.
        setWind(class_757.method_34497(), 0.0f, 0.0f, 0.0f);
        setWind(class_757.method_34496(), 0.0f, 0.0f, 0.0f);
    }

    /**
     * Does nothing for a null shader or a missing u_wind uniform. Any exception while looking up
     * or setting the uniform is swallowed, so the frame goes on.
     */
    private static void setWind(class_5944 shader, float x, float y, float speed) {
        if (shader == null) return;
        try {
            class_284 uniform = shader.method_34582("u_wind");
            if (uniform != null) {
                uniform.method_1249(x, y, speed);
            }
        } catch (Exception ignored) {}
    }

    /**
     * Suppress sky rendering when blizzard fog is dense.
     */
    @Inject(method = "renderSky(Lorg/joml/Matrix4f;Lorg/joml/Matrix4f;FLnet/minecraft/client/render/Camera;ZLjava/lang/Runnable;)V",
            at = @At("HEAD"), cancellable = true)
    private void votiveweather$suppressSkyInBlizzard(
            Matrix4f modelViewMatrix, Matrix4f projectionMatrix, float tickDelta,
            class_4184 camera, boolean flag, Runnable fogCallback, CallbackInfo ci) {
        // The test is strict: intensity of exactly 0.35 still draws the sky.
        if (BlizzardManager.getFogIntensity() > 0.35f) {
            // Still run the fog callback, but skip the sky
            fogCallback.run();
            // Cancelling at HEAD returns before the TAIL injection below, so custom clouds are not
            // drawn while the sky is suppressed.
            ci.cancel();
        }
    }

    /**
     * Custom cloud rendering, drawn after the sky.
     */
    @Inject(method = "renderSky(Lorg/joml/Matrix4f;Lorg/joml/Matrix4f;FLnet/minecraft/client/render/Camera;ZLjava/lang/Runnable;)V",
            at = @At("TAIL"))
    private void votiveweather$drawCloudsAfterSky(
            Matrix4f modelViewMatrix, Matrix4f projectionMatrix, float tickDelta,
            class_4184 camera, boolean flag, Runnable fogCallback, CallbackInfo ci) {
        // The same flag makes renderClouds cancel, so one of the two cloud paths draws, depending
        // on the flag.
        if (!DaldelinWeatherConfig.customClouds) return;

        // Compute shared frame values for the current render context
        WorldRenderContext ctx = DaldelinWeatherClient.currentContext;
        if (ctx != null) {
            // With no current context, the frame values are not recomputed here before
            // CloudRenderer.render runs.
            WeatherRenderPipeline.computeSharedFrameValues(ctx);
        }

        class_243 pos = camera.method_19326();
        CloudRenderer.render(pos.field_1352, pos.field_1351, pos.field_1350);
    }

    /**
     * Suppress vanilla cloud rendering.
     */
    @Inject(method = "renderClouds(Lnet/minecraft/client/util/math/MatrixStack;Lorg/joml/Matrix4f;Lorg/joml/Matrix4f;FDDD)V",
            at = @At("HEAD"), cancellable = true)
    private void votiveweather$suppressVanillaClouds(
            class_4587 matrices, Matrix4f positionMatrix, Matrix4f projectionMatrix,
            float tickDelta, double cameraX, double cameraY, double cameraZ,
            CallbackInfo ci) {
        // Cancelled only when the custom renderer draws the clouds instead.
        if (DaldelinWeatherConfig.customClouds) ci.cancel();
    }

    @Inject(method = "renderWeather", at = @At("HEAD"), cancellable = true)
    private void votiveweather$renderWeatherWithWind(class_765 manager, float tickDelta, double cameraX, double cameraY, double cameraZ, CallbackInfo ci) {
        // Vanilla weather rendering is always replaced
        ci.cancel();

        // A null world ends the method after the cancel, so nothing is drawn.
        class_638 world = this.field_4088.field_1687;
        if (world == null) return;

        float rainGradient = world.method_8430(tickDelta);

        // Strongest intensity of rain-type markers around the camera
        boolean hasMarkerRain = MarkerManager.hasRainMarkers();
        // The marker scan runs at most once per tick. Between ticks the cached value is used even
        // if the camera moves.
        if (hasMarkerRain && field_4073 != lastMarkerCheckTick) {
            lastMarkerCheckTick = field_4073;
            cachedMarkerRainGradient = 0.0f;
            for (MarkerManager.MarkerInfo m : MarkerManager.getMarkers()) {
                // Only effectType 1, 3, 4, 5 or 12 count. The distance test is horizontal and
                // strict. A marker at x 10, z 0 with radius 5 and the camera at x 13, z 4 gives 9
                // + 16 = 25, which is not below 25, so that marker is excluded.
                if (m.effectType == 1 || m.effectType == 3 || m.effectType == 4 || m.effectType == 5 || m.effectType == 12) {
                    float distX = m.x - (float) cameraX;
                    float distZ = m.z - (float) cameraZ;
                    if (distX * distX + distZ * distZ < (m.radius * m.radius)) {
                        cachedMarkerRainGradient = Math.max(cachedMarkerRainGradient, m.intensity);
                    }
                }
            }
        }
        // With no rain markers the cache is ignored, since it may hold a value from an earlier
        // scan.
        float markerRainGradient = hasMarkerRain ? cachedMarkerRainGradient : 0.0f;

        float effectiveRainGradient = Math.max(rainGradient, markerRainGradient);

        // This returns only when there is neither precipitation nor any rain marker. With markers
        // but zero intensity, render state is set up and the column loop is skipped.
        if (effectiveRainGradient <= 0.0f && !hasMarkerRain) return;

        // Paired with method_3315 at the end. No return exists after this line, so both calls
        // always run.
        manager.method_3316();

        // Flooring keeps negative coordinates correct: -0.5 becomes block -1, whereas a cast would
        // give 0.
        int cx = class_3532.method_15357(cameraX);
        int cy = class_3532.method_15357(cameraY);
        int cz = class_3532.method_15357(cameraZ);

        class_289 tessellator = class_289.method_1348();
        class_287 bufferBuilder = null;
        RenderSystem.disableCull();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.enableDepthTest();
        // Half-width of the column grid, 10 or 5 depending on method_1517.
        int radius = class_310.method_1517() ? 10 : 5;
        RenderSystem.depthMask(class_310.method_29611());
        // Texture of the open buffer: -1 none, 0 rain, 1 snow. Consecutive columns with the same
        // texture are batched into one buffer.
        int lastTextureId = -1;
        float time = this.field_4073 + tickDelta;
        RenderSystem.setShader(class_757::method_34546);
        RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);

        // Wind direction for particle drift
        float windX = WeatherManager.getWindDirX();
        float windZ = WeatherManager.getWindDirZ();
        float windVol = WeatherManager.getWindSpeed();

        // Rain and snow lean with the wind; snow leans further
        float rainLean = windVol * windVol * 0.3f;
        float snowLean = windVol * windVol * 0.4f;
        if (BlizzardManager.isEnabled()) {
            float blizzardInt = BlizzardManager.getIntensity();
            // During a blizzard, intensity 0.5 gives 0.4 + 0.55 = 0.95, so at speed 2 snow leans
            // 3.8 blocks.
            snowLean = windVol * windVol * (0.4f + blizzardInt * 1.1f);
        }

        // Accumulate drift once per tick, at most 5 ticks at a time
        int dt = this.field_4073 - lastDriftTick;
        if (dt > 0) {
            if (lastDriftTick < 0) dt = 1;
            dt = Math.min(dt, 5);
            // The previous value must be saved before adding, or the interpolation below would
            // span no motion.
            prevAccumDriftX = accumDriftX;
            prevAccumDriftZ = accumDriftZ;
            // With windX 1, speed 2 and dt 1, drift grows by 1.2 blocks.
            accumDriftX += (double) windX * (windVol * windVol) * 0.3 * dt;
            accumDriftZ += (double) windZ * (windVol * windVol) * 0.3 * dt;
            lastDriftTick = this.field_4073;
        }
        // Interpolating by tickDelta smooths drift between ticks. With prev 1.0, accum 2.2 and
        // tickDelta 0.5, the result is 1.6.
        double driftX = prevAccumDriftX + (accumDriftX - prevAccumDriftX) * tickDelta;
        double driftZ = prevAccumDriftZ + (accumDriftZ - prevAccumDriftZ) * tickDelta;

        // Splits drift into a whole-block shift and a fraction in [0, 1). A drift of -1.3 gives -2
        // and 0.7.
        int driftIX = (int) Math.floor(driftX);
        int driftIZ = (int) Math.floor(driftZ);
        double driftFracX = driftX - driftIX;
        double driftFracZ = driftZ - driftIZ;

        // Columns are only drawn when there is some precipitation
        if (effectiveRainGradient > 0.0f) {
            // Walks a square of (2 * radius + 1)² columns. The distance check below trims it to a
            // disc.
            for (int z = cz - radius; z <= cz + radius; ++z) {
                for (int x = cx - radius; x <= cx + radius; ++x) {
                    // Shift sampling by the accumulated wind drift
                    int sampleZ = z - driftIZ;
                    int sampleX = x - driftIX;
                    float snX = (float) driftFracX;
                    float snZ = (float) driftFracZ;
                    // Each coordinate wraps to 0..31 via & 0x1F, rows are 32 wide, and & 0x3FF
                    // keeps the index in 0..1023. p00 and p01 use x+1, and p00 and p10 use z+1.
                    int p00 = ((sampleZ + 1 & 0x1F) * 32 + (sampleX + 1 & 0x1F)) & 0x3FF;
                    int p10 = ((sampleZ + 1 & 0x1F) * 32 + (sampleX & 0x1F)) & 0x3FF;
                    int p01 = ((sampleZ & 0x1F) * 32 + (sampleX + 1 & 0x1F)) & 0x3FF;
                    int p11 = ((sampleZ & 0x1F) * 32 + (sampleX & 0x1F)) & 0x3FF;
                    // Bilinear blend: entries at x+1 are weighted 1 - snX and entries at x are
                    // weighted snX. The near row (z+1) is weighted 1 - snZ. With snX 0.25 this
                    // gives 0.75 × the x+1 entry plus 0.25 × the x entry.
                    double nearDx = (double) field_20794[p00] * (1 - snX) + (double) field_20794[p10] * snX;
                    double farDx = (double) field_20794[p01] * (1 - snX) + (double) field_20794[p11] * snX;
                    // Halved because the quad corners sit at plus and minus this value around the
                    // column centre.
                    double halfDx = (nearDx * (1 - snZ) + farDx * snZ) * 0.5;
                    double nearDz = (double) field_20795[p00] * (1 - snX) + (double) field_20795[p10] * snX;
                    double farDz = (double) field_20795[p01] * (1 - snX) + (double) field_20795[p11] * snX;
                    double halfDz = (nearDz * (1 - snZ) + farDz * snZ) * 0.5;
                    // Use original position for render checks (world coordinates)
                    MUTABLE_POS.method_10102(x, cameraY, z);
                    class_1959 biome = BiomeCache.get(world, MUTABLE_POS).comp_349();
                    // Columns whose precipitation at this position equals field_9384 are skipped.
                    if (biome.method_48162(MUTABLE_POS) == class_1959.class_1963.field_9384) continue;
                    int topY = HeightmapCache.getTopY(x, z);
                    int bottomY = cy - radius;
                    int topRenderY = cy + radius;
                    // The drawn span runs from max(cy - radius, topY) to max(cy + radius, topY).
                    // With cy 64, radius 5 and topY 62 that is 62..69. With topY 80 it is 80..80,
                    // which is skipped below.
                    if (bottomY < topY) {
                        bottomY = topY;
                    }
                    if (topRenderY < topY) {
                        topRenderY = topY;
                    }
                    // Sample light at the surface or camera height, whichever is higher
                    int lightSampleY = topY;
                    // Light is sampled at max(topY, cy).
                    if (lightSampleY < cy) {
                        lightSampleY = cy;
                    }
                    if (bottomY == topRenderY) continue;
                    // Per-column variation seeded from the drifted sample position
                    long seed = (long) sampleX * sampleX * 3121L + (long) sampleX * 45238971L ^ (long) sampleZ * sampleZ * 418711L + (long) sampleZ * 13761L;
                    renderRandom.setSeed(seed);
                    MUTABLE_POS.method_10103(x, bottomY, z);
                    // Distance from the camera to the column centre
                    double distX = x + 0.5 - cameraX;
                    double distZ = z + 0.5 - cameraZ;
                    double distSq = distX * distX + distZ * distZ;
                    // Seeding happens before this check, so skipped columns do not disturb others.
                    // The test is strict: with radius 5, offsets of 3.5 and 3.5 give 24.5 and are
                    // drawn.
                    if (distSq > (double) (radius * radius)) continue;
                    // method_39927 picks rain when true. Otherwise the column falls through to
                    // snow.
                    if (biome.method_39927(MUTABLE_POS)) {
                        // Switching texture first builds and draws the open buffer with
                        // method_60794 and method_43433, then starts a new one.
                        if (lastTextureId != 0) {
                            if (lastTextureId >= 0 && bufferBuilder != null) {
                                class_9801 built = bufferBuilder.method_60794();
                                if (built != null) {
                                    class_286.method_43433(built);
                                }
                            }
                            lastTextureId = 0;
                            RenderSystem.setShaderTexture(0, RAIN_TEX);
                            bufferBuilder = tessellator.method_60827(class_293.class_5596.field_27382, class_290.field_1584);
                        }
                        // UV scroll from the drifted sample position
                        int scrollSeed = this.field_4073 + sampleX * sampleX * 3121 + sampleX * 45238971 + sampleZ * sampleZ * 418711 + sampleZ * 13761 & 0x1F;
                        // Scrolls texture V downward at 3 to 4 times a base rate. scrollSeed 16,
                        // tickDelta 0 and nextFloat 0.5 give -0.5 × 3.5 = -1.75.
                        float uvScroll = -((float) scrollSeed + tickDelta) / 32.0f * (3.0f + renderRandom.nextFloat());
                        // Adding the fractional drift moves the quad smoothly between whole-block
                        // shifts of the sample grid.
                        double relX = x - cameraX + 0.5 + driftFracX;
                        double relZ = z - cameraZ + 0.5 + driftFracZ;
                        float distF = (float) Math.sqrt(distSq) / (float) radius;
                        // Fades only the outer quarter of the disc. distF 0.9 gives 0.4, and distF
                        // 0.75 or less gives 1.
                        float edgeFade = class_3532.method_15363((1.0f - distF) * 4.0f, 0.0f, 1.0f);
                        // With distF 0.5 and gradient 1: (0.75 × 0.5 + 0.5) × 1 × 1 = 0.875.
                        float rainFade = ((1.0f - distF * distF) * 0.5f + 0.5f) * effectiveRainGradient * edgeFade;
                        MUTABLE_POS.method_10103(x, lightSampleY, z);
                        int bright = class_761.method_23794(world, MUTABLE_POS);
                        // Wind drift for rain particles (additive tilt)
                        double rainDriftX = windX * rainLean;
                        double rainDriftZ = windZ * rainLean;
                        // First quad, top vertices tilted with the wind
                        bufferBuilder.method_22912((float)(relX - halfDx + rainDriftX), (float)((double) topRenderY - cameraY), (float)(relZ - halfDz + rainDriftZ)).method_22913(0.0f, (float) bottomY * 0.25f + uvScroll).method_22915(1.0f, 1.0f, 1.0f, rainFade).method_60803(bright);
                        bufferBuilder.method_22912((float)(relX + halfDx + rainDriftX), (float)((double) topRenderY - cameraY), (float)(relZ + halfDz + rainDriftZ)).method_22913(1.0f, (float) bottomY * 0.25f + uvScroll).method_22915(1.0f, 1.0f, 1.0f, rainFade).method_60803(bright);
                        bufferBuilder.method_22912((float)(relX + halfDx), (float)((double) bottomY - cameraY), (float)(relZ + halfDz)).method_22913(1.0f, (float) topRenderY * 0.25f + uvScroll).method_22915(1.0f, 1.0f, 1.0f, rainFade).method_60803(bright);
                        bufferBuilder.method_22912((float)(relX - halfDx), (float)((double) bottomY - cameraY), (float)(relZ - halfDz)).method_22913(0.0f, (float) topRenderY * 0.25f + uvScroll).method_22915(1.0f, 1.0f, 1.0f, rainFade).method_60803(bright);
                        // Second quad, crossing the first
                        bufferBuilder.method_22912((float)(relX - halfDz + rainDriftX), (float)((double) topRenderY - cameraY), (float)(relZ + halfDx + rainDriftZ)).method_22913(0.0f, (float) bottomY * 0.25f + uvScroll).method_22915(1.0f, 1.0f, 1.0f, rainFade).method_60803(bright);
                        bufferBuilder.method_22912((float)(relX + halfDz + rainDriftX), (float)((double) topRenderY - cameraY), (float)(relZ - halfDx + rainDriftZ)).method_22913(1.0f, (float) bottomY * 0.25f + uvScroll).method_22915(1.0f, 1.0f, 1.0f, rainFade).method_60803(bright);
                        bufferBuilder.method_22912((float)(relX + halfDz), (float)((double) bottomY - cameraY), (float)(relZ - halfDx)).method_22913(1.0f, (float) topRenderY * 0.25f + uvScroll).method_22915(1.0f, 1.0f, 1.0f, rainFade).method_60803(bright);
                        bufferBuilder.method_22912((float)(relX - halfDz), (float)((double) bottomY - cameraY), (float)(relZ + halfDx)).method_22913(0.0f, (float) topRenderY * 0.25f + uvScroll).method_22915(1.0f, 1.0f, 1.0f, rainFade).method_60803(bright);
                        // Skips the snow code for rain columns.
                        continue;
                    }
                    // The same flush-and-switch as for rain, for the snow texture.
                    if (lastTextureId != 1) {
                        if (lastTextureId >= 0 && bufferBuilder != null) {
                            class_9801 built = bufferBuilder.method_60794();
                            if (built != null) {
                                class_286.method_43433(built);
                            }
                        }
                        lastTextureId = 1;
                        RenderSystem.setShaderTexture(0, SNOW_TEX);
                        bufferBuilder = tessellator.method_60827(class_293.class_5596.field_27382, class_290.field_1584);
                    }
                    // Shared by all snow columns. It cycles every 512 ticks for a slow downward
                    // scroll.
                    float sy = -((float)(this.field_4073 & 0x1FF) + tickDelta) / 512.0f;
                    // Per-column offsets from the seeded generator. The order nextDouble,
                    // nextGaussian, nextDouble, nextGaussian fixes each column's values, so
                    // reordering changes every column.
                    float sx = (float)(renderRandom.nextDouble() + (double)time * 0.01 * renderRandom.nextGaussian());
                    float sz = (float)(renderRandom.nextDouble() + (double)(time * (float)renderRandom.nextGaussian()) * 0.001);
                    // Column centre relative to the camera, shifted by the fractional drift
                    double relX = x - cameraX + 0.5 + driftFracX;
                    double relZ = z - cameraZ + 0.5 + driftFracZ;
                    float distF = (float) Math.sqrt(distSq) / (float) radius;
                    float edgeFade = class_3532.method_15363((1.0f - distF) * 4.0f, 0.0f, 1.0f);
                    // Snow ranges from 0.5 to 0.8 before gradient and edge fade. At distF 0 and
                    // gradient 1 it is 0.8.
                    float snowFade = ((1.0f - distF * distF) * 0.3f + 0.5f) * effectiveRainGradient * edgeFade;
                    MUTABLE_POS.method_10103(x, lightSampleY, z);
                    int packedLight = class_761.method_23794(world, MUTABLE_POS);
                    // Unpacks packed light into its upper and lower 16-bit halves.
                    int skyLight = packedLight >> 16 & 0xFFFF;
                    int blockLight = packedLight & 0xFFFF;
                    // Blends three quarters of the light with 240. Sky light 0 becomes 60, 120
                    // becomes 150, and 240 stays 240.
                    int brightSky = (skyLight * 3 + 240) / 4;
                    int brightBlock = (blockLight * 3 + 240) / 4;
                    // Wind drift for snow particles (additive tilt)
                    double snowDriftX = windX * snowLean;
                    double snowDriftZ = windZ * snowLean;

                    // Crossed quads, texture offset per column by sx/sz
                    bufferBuilder.method_22912((float)(relX - halfDx + snowDriftX), (float)((double) topRenderY - cameraY), (float)(relZ - halfDz + snowDriftZ)).method_22913(0.0f + sx, (float) bottomY * 0.25f + sy + sz).method_22915(1.0f, 1.0f, 1.0f, snowFade).method_22921(brightBlock, brightSky);
                    bufferBuilder.method_22912((float)(relX + halfDx + snowDriftX), (float)((double) topRenderY - cameraY), (float)(relZ + halfDz + snowDriftZ)).method_22913(1.0f + sx, (float) bottomY * 0.25f + sy + sz).method_22915(1.0f, 1.0f, 1.0f, snowFade).method_22921(brightBlock, brightSky);
                    bufferBuilder.method_22912((float)(relX + halfDx), (float)((double) bottomY - cameraY), (float)(relZ + halfDz)).method_22913(1.0f + sx, (float) topRenderY * 0.25f + sy + sz).method_22915(1.0f, 1.0f, 1.0f, snowFade).method_22921(brightBlock, brightSky);
                    bufferBuilder.method_22912((float)(relX - halfDx), (float)((double) bottomY - cameraY), (float)(relZ - halfDz)).method_22913(0.0f + sx, (float) topRenderY * 0.25f + sy + sz).method_22915(1.0f, 1.0f, 1.0f, snowFade).method_22921(brightBlock, brightSky);
                    // Second quad: same snow drift, swapped x/z
                    bufferBuilder.method_22912((float)(relX - halfDz + snowDriftX), (float)((double) topRenderY - cameraY), (float)(relZ + halfDx + snowDriftZ)).method_22913(0.0f + sx, (float) bottomY * 0.25f + sy + sz).method_22915(1.0f, 1.0f, 1.0f, snowFade).method_22921(brightBlock, brightSky);
                    bufferBuilder.method_22912((float)(relX + halfDz + snowDriftX), (float)((double) topRenderY - cameraY), (float)(relZ - halfDx + snowDriftZ)).method_22913(1.0f + sx, (float) bottomY * 0.25f + sy + sz).method_22915(1.0f, 1.0f, 1.0f, snowFade).method_22921(brightBlock, brightSky);
                    bufferBuilder.method_22912((float)(relX + halfDz), (float)((double) bottomY - cameraY), (float)(relZ - halfDx)).method_22913(1.0f + sx, (float) topRenderY * 0.25f + sy + sz).method_22915(1.0f, 1.0f, 1.0f, snowFade).method_22921(brightBlock, brightSky);
                    bufferBuilder.method_22912((float)(relX - halfDz), (float)((double) bottomY - cameraY), (float)(relZ + halfDx)).method_22913(0.0f + sx, (float) topRenderY * 0.25f + sy + sz).method_22915(1.0f, 1.0f, 1.0f, snowFade).method_22921(brightBlock, brightSky);
                }
            }
        }
        // Draws whatever the last column type left in the buffer. Without this, the final batch
        // would never be drawn.
        if (lastTextureId >= 0 && bufferBuilder != null) {
            class_9801 built = bufferBuilder.method_60794();
            if (built != null) {
                class_286.method_43433(built);
            }
            lastTextureId = -1;
        }
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
        // Closes the method_3316 call made before drawing.
        manager.method_3315();
    }
}
