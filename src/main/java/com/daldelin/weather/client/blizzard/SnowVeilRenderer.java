/*
 * Draws a full-screen blizzard overlay whenever veil intensity is at least 0.01, lazily loading
 * its shader on first use. It feeds the shader veil intensity, time, wind direction, screen size,
 * a floored sky exposure and a flag for certain items held in either hand. render() turns depth
 * testing off for the quad and afterwards turns depth testing and depth writes back on; destroy()
 * frees the shader so the next render reloads it.
 */
package com.daldelin.weather.client.blizzard;

import com.mojang.blaze3d.systems.RenderSystem;
import com.daldelin.weather.client.WeatherManager;
import com.daldelin.weather.client.render.FullscreenQuad;
import com.daldelin.weather.client.render.ShaderProgram;

import net.minecraft.class_1268;
import net.minecraft.class_1792;
import net.minecraft.class_1802;
import net.minecraft.class_310;

import org.lwjgl.opengl.GL20;

/**
 * Snow veil / whiteout overlay for blizzard.
 * <p>
 * Renders a full-screen shader effect driven by veil intensity, wind
 * direction, sky exposure and whether the player holds a light source.
 */
public final class SnowVeilRenderer {

   /**
    * Null until the first render with a visible veil; a failed load leaves it null, so loading is
    * tried again on the next call.
    */
   private static ShaderProgram shader;

   private SnowVeilRenderer() {
   }

   public static void destroy() {
      if (shader != null) {
         shader.destroy();
         shader = null;
      }
   }

   public static void render() {
      float veilIntensity = BlizzardManager.getVeilIntensity();
      if (veilIntensity < 0.01f)
         return;

      class_310 mc = class_310.method_1551();
      if (mc.field_1724 == null || mc.field_1687 == null)
         return;

      // Lazy-init shader
      if (shader == null) {
         shader = ShaderProgram.load(
               "assets/votiveweather/shaders/fullscreen.vsh",
               "assets/votiveweather/shaders/snow_veil.fsh",
               "in_vertex");
         if (shader == null)
            return;
      }

      float rawExposure = BlizzardManager.getSkyExposure();
      // Dampen effects under shelter but never go to zero
      float skyExposure = 0.15f + rawExposure * 0.85f; // 15% floor instead of 0
      float hasLantern = 0f;
      if (mc.field_1724 != null) {
         class_1792 mainHand = mc.field_1724.method_5998(class_1268.field_5808).method_7909();
         class_1792 offHand = mc.field_1724.method_5998(class_1268.field_5810).method_7909();
         // hasLantern becomes 1 when either hand holds any of the four listed item constants; it
         // is a float because the shader receives it as a float uniform.
         if (mainHand == class_1802.field_16539 ||
               mainHand == class_1802.field_22016 ||
               mainHand == class_1802.field_8810 ||
               mainHand == class_1802.field_22001 ||
               offHand == class_1802.field_16539 ||
               offHand == class_1802.field_22016 ||
               offHand == class_1802.field_8810 ||
               offHand == class_1802.field_22001) {
            hasLantern = 1.0f;
         }
      }

      // GL state
      RenderSystem.disableDepthTest();
      RenderSystem.depthMask(false);
      RenderSystem.enableBlend();
      RenderSystem.defaultBlendFunc();

      shader.use();
      GL20.glUniform1f(shader.uniform("u_veil_intensity"), veilIntensity);
      GL20.glUniform1f(shader.uniform("u_time"), BlizzardManager.getTime());
      GL20.glUniform2f(shader.uniform("u_wind_dir"),
            WeatherManager.getWindDirX(),
            WeatherManager.getWindDirZ());
      GL20.glUniform2f(shader.uniform("u_screen_size"),
            mc.method_22683().method_4489(), mc.method_22683().method_4506());
      GL20.glUniform1f(shader.uniform("u_has_lantern"), hasLantern);
      GL20.glUniform1f(shader.uniform("u_sky_exposure"), skyExposure);

      FullscreenQuad.draw();

      // Unbinds the program after the draw, then sets depth writes and depth testing on whatever
      // their state was before.
      GL20.glUseProgram(0);

      RenderSystem.depthMask(true);
      RenderSystem.enableDepthTest();
   }
}
