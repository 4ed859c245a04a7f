/*
 * Blends weather fog into the fog and sky clear color that class_758 has already produced. The two
 * applyFog hooks read the fog start, end and color held in RenderSystem and move them toward
 * blizzard or deep-fog targets by that system's intensity. The two render hooks pull the shadowed
 * clear-color fields toward the same colors. Each hook returns early when its system is inactive,
 * builder mode is on, or intensity is not above zero, so the vanilla values pass through
 * unchanged.
 */
package com.daldelin.weather.client.mixin;

import com.mojang.blaze3d.systems.RenderSystem;
import com.daldelin.weather.client.blizzard.BlizzardManager;
import com.daldelin.weather.client.deepfog.DeepFogManager;
import com.daldelin.weather.client.deepfog.DeepFogRenderer;
import com.daldelin.weather.client.render.WeatherRenderPipeline;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;
import net.minecraft.class_4184;
import net.minecraft.class_638;
import net.minecraft.class_6854;
import net.minecraft.class_758;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_758.class)
public class BackgroundRendererMixin {
  /**
   * The render hooks read these shadowed fields as the red, green and blue for
   * RenderSystem.clearColor and write the blended values back into them.
   */
  @Shadow private static float field_4034;

  @Shadow private static float field_4033;

  @Shadow private static float field_4032;

  // Whether Distant Horizons is loaded
  private static final boolean votiveweather$dhInstalled = FabricLoader.getInstance().isModLoaded("distanthorizons");

  /**
   * This runs at the end of applyFog, so the start, end and color read below are the values
   * applyFog has just set.
   */
  @Inject(method = "applyFog", at = @At("TAIL"))
  private static void votiveweather$blizzardFog(
      class_4184 camera, class_758.class_4596 fogType,
      float viewDistance, boolean thickFog, float tickDelta, CallbackInfo ci) {
    if (!BlizzardManager.isEnabled()) return;
    if (WeatherRenderPipeline.builderMode) return;

    // Gate fog visuals on actual intensity
    float intensity = BlizzardManager.getFogIntensity();
    // At zero intensity every lerp below would land on the vanilla value, so returning here skips
    // all RenderSystem writes.
    if (intensity <= 0f) return;

    float targetFogEnd = BlizzardManager.getFogEnd();
    // The fog starts at 30% of the blizzard end distance; an end of 40 gives a target start of 12.
    float targetFogStart = targetFogEnd * 0.30f;

    float vanillaFogStart = RenderSystem.getShaderFogStart();
    float vanillaFogEnd = RenderSystem.getShaderFogEnd();

    // Lerp fog distance between vanilla and blizzard target
    float finalStart = vanillaFogStart + (targetFogStart - vanillaFogStart) * intensity;
    // Lerp by intensity: a vanilla end of 200, a target of 40 and an intensity of 0.5 give 200 +
    // (40 - 200) * 0.5 = 120, and an intensity of 1 lands exactly on the target.
    float finalEnd = vanillaFogEnd + (targetFogEnd - vanillaFogEnd) * intensity;

    // Leave vanilla fog distances alone when Distant Horizons is installed
    if (!votiveweather$dhInstalled) {
      RenderSystem.setShaderFogStart(finalStart);
      RenderSystem.setShaderFogEnd(finalEnd);
      RenderSystem.setShaderFogShape(class_6854.field_36350);
    }

    // Lerp fog color toward the blizzard color — same technique as fog distance
    float colorBlend = Math.min(intensity * 2.5f, 1f);
    float blizzardFogR = BlizzardManager.getFogR();
    float blizzardFogG = BlizzardManager.getFogG();
    float blizzardFogB = BlizzardManager.getFogB();
    class_638 world = class_310.method_1551().field_1687;
    // When there is no world, the blizzard color is used without the day/night adjustment.
    if (world != null) {
      float celestialAngle = world.method_30274(tickDelta);
      // The cosine maps the celestial angle to 0..1: an angle of 0 gives 1 (the full blizzard
      // color), 0.25 gives 0.5, and 0.5 gives 0 (the night color below).
      float sunFactor = (float) Math.cos(celestialAngle * Math.PI * 2) * 0.5f + 0.5f;
      // Blend between dark night fog and bright day fog
      float nightR = 0.10f, nightG = 0.11f, nightB = 0.16f;
      blizzardFogR = nightR + (blizzardFogR - nightR) * sunFactor;
      blizzardFogG = nightG + (blizzardFogG - nightG) * sunFactor;
      blizzardFogB = nightB + (blizzardFogB - nightB) * sunFactor;
    }
    // colorBlend reaches 1 at an intensity of 0.4 (0.4 * 2.5), so the fog color reaches the
    // blizzard color well before the fog distance reaches its target.
    float[] vanillaColor = RenderSystem.getShaderFogColor();
    float r = vanillaColor[0] + (blizzardFogR - vanillaColor[0]) * colorBlend;
    float g = vanillaColor[1] + (blizzardFogG - vanillaColor[1]) * colorBlend;
    float b = vanillaColor[2] + (blizzardFogB - vanillaColor[2]) * colorBlend;
    RenderSystem.setShaderFogColor(r, g, b);
  }

  @Inject(method = "applyFog", at = @At("TAIL"))
  private static void votiveweather$deepFog(
      class_4184 camera, class_758.class_4596 fogType,
      float viewDistance, boolean thickFog, float tickDelta, CallbackInfo ci) {
    if (!DeepFogManager.isCameraInsideZone()) return;
    if (com.daldelin.weather.client.render.WeatherRenderPipeline.builderMode) return;
    // Skip the vanilla fog override while the deep fog renderer is in Iris fallback mode
    if (com.daldelin.weather.client.deepfog.DeepFogRenderer.isIrisFallback()) return;

    // Lerp fog distance toward the view-distance-based deep fog range
    float intensity = DeepFogManager.getInsideFogIntensity();
    if (intensity <= 0f) return;
    // The deep-fog targets come from this call's viewDistance argument, so they scale with render
    // distance; they are then lerped by intensity as in the blizzard hook.
    float targetEnd = DeepFogManager.getFogEnd(viewDistance);
    float targetStart = DeepFogManager.getFogStart(viewDistance);

    float vanillaStart = RenderSystem.getShaderFogStart();
    float vanillaEnd = RenderSystem.getShaderFogEnd();
    float finalStart = vanillaStart + (targetStart - vanillaStart) * intensity;
    float finalEnd = vanillaEnd + (targetEnd - vanillaEnd) * intensity;
    RenderSystem.setShaderFogStart(finalStart);
    RenderSystem.setShaderFogEnd(finalEnd);
    // Unlike the blizzard hook, these distance writes are not skipped when Distant Horizons is
    // installed.
    RenderSystem.setShaderFogShape(class_6854.field_36350);

    // Blend fog color toward the inside-fog color, darkened at night
    float colorBlend = Math.min(intensity * 2.0f, 1f);
    float targetR = DeepFogManager.getInsideFogR();
    float targetGr = DeepFogManager.getInsideFogG();
    float targetB = DeepFogManager.getInsideFogB();
    class_638 dfWorld = class_310.method_1551().field_1687;
    if (dfWorld != null) {
      float celestial = dfWorld.method_30274(tickDelta);
      float sunFactor = (float) Math.cos(celestial * Math.PI * 2) * 0.5f + 0.5f;
      // The deep-fog night floors (0.15, 0.16, 0.20) are brighter than the blizzard ones (0.10,
      // 0.11, 0.16); sunFactor uses the same cosine mapping.
      targetR = 0.15f + (targetR - 0.15f) * sunFactor;
      targetGr = 0.16f + (targetGr - 0.16f) * sunFactor;
      targetB = 0.20f + (targetB - 0.20f) * sunFactor;
    }
    float[] vc = RenderSystem.getShaderFogColor();
    // Here colorBlend is double the intensity, capped at 1, so from an intensity of 0.5 upward the
    // fog color equals the target adjusted for time of day.
    RenderSystem.setShaderFogColor(
        vc[0] + (targetR - vc[0]) * colorBlend,
        vc[1] + (targetGr - vc[1]) * colorBlend,
        vc[2] + (targetB - vc[2]) * colorBlend);
  }

  @Inject(method = "render", at = @At("TAIL"))
  private static void votiveweather$blizzardSky(
      class_4184 camera, float tickDelta,
      class_638 world, int viewDistance, float skyDarkness,
      CallbackInfo ci) {
    if (!BlizzardManager.isEnabled()) return;
    if (WeatherRenderPipeline.builderMode) return;

    // Gate sky clear color on actual intensity
    float skyIntensity = BlizzardManager.getFogIntensity();
    if (skyIntensity <= 0f) return;

    // Same blend as the fog color so sky and fog fade together
    float colorBlend = Math.min(skyIntensity * 2.5f, 1f);
    float blizzardR = BlizzardManager.getFogR();
    float blizzardG = BlizzardManager.getFogG();
    float blizzardB = BlizzardManager.getFogB();
    float celestialAngle = world.method_30274(tickDelta);
    float sunFactor = (float) Math.cos(celestialAngle * Math.PI * 2) * 0.5f + 0.5f;
    float nightR = 0.10f, nightG = 0.11f, nightB = 0.16f;
    blizzardR = nightR + (blizzardR - nightR) * sunFactor;
    blizzardG = nightG + (blizzardG - nightG) * sunFactor;
    blizzardB = nightB + (blizzardB - nightB) * sunFactor;
    // Each channel moves colorBlend of the way to its target: a field of 0.5, a target of 0.9 and
    // a blend of 0.5 give 0.7, which clearColor then uses with alpha 0.
    field_4034 += (blizzardR - field_4034) * colorBlend;
    field_4033 += (blizzardG - field_4033) * colorBlend;
    field_4032 += (blizzardB - field_4032) * colorBlend;
    RenderSystem.clearColor(field_4034, field_4033, field_4032, 0f);
  }

  @Inject(method = "render", at = @At("TAIL"))
  private static void votiveweather$deepFogSky(
      class_4184 camera, float tickDelta,
      class_638 world, int viewDistance, float skyDarkness,
      CallbackInfo ci) {
    if (!DeepFogManager.isCameraInsideZone()) return;
    if (com.daldelin.weather.client.render.WeatherRenderPipeline.builderMode) return;
    float intensity = DeepFogManager.getInsideFogIntensity();
    if (intensity <= 0f) return;

    // Fade sky clear color toward the current fog color so sky matches fog seamlessly
    float[] fogColor = RenderSystem.getShaderFogColor();
    // The hook reads the fog color RenderSystem holds now, not the deep-fog color, so the sky
    // follows whatever blend was last set there.
    float colorBlend = Math.min(intensity * 2f, 1f);
    field_4034 += (fogColor[0] - field_4034) * colorBlend;
    field_4033 += (fogColor[1] - field_4033) * colorBlend;
    field_4032 += (fogColor[2] - field_4032) * colorBlend;
    RenderSystem.clearColor(field_4034, field_4033, field_4032, 0f);
  }
}
