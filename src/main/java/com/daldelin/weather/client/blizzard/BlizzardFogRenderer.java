/*
 * Tints the finished frame with blizzard fog by drawing a fullscreen quad that reads the saved
 * scene depth, once BlizzardManager's fog intensity reaches 0.01. The shader is loaded lazily and
 * dropped by destroy. Each frame, the fog color is computed into the reused colorBuf by blending
 * the vanilla fog color toward a blizzard tint that darkens with the sky angle. A second depth
 * texture is bound alongside the scene depth when available, and otherwise the scene depth is
 * bound again with a flag telling the shader which case applies.
 */
package com.daldelin.weather.client.blizzard;

import com.mojang.blaze3d.systems.RenderSystem;
import com.daldelin.weather.client.render.FullscreenQuad;
import com.daldelin.weather.client.render.ShaderProgram;
import com.daldelin.weather.client.render.WeatherRenderPipeline;

import net.minecraft.class_310;
import net.minecraft.class_638;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL20;

/**
 * Applies a pale-icy fog tint to terrain based on scene depth.
 */
public final class BlizzardFogRenderer {

    private static ShaderProgram shader;
    private static final float[] colorBuf = new float[3];

    private BlizzardFogRenderer() {}

    public static void destroy() {
        if (shader != null) { shader.destroy(); shader = null; }
    }

    public static void render() {
        float intensity = BlizzardManager.getFogIntensity();
        if (intensity < 0.01f) return;

        int depthTex = WeatherRenderPipeline.getSavedDepthTexture();
        // A depth texture ID of 0 means no depth texture is available, and fog can't be placed
        // without depth, so the pass is skipped.
        if (depthTex == 0) return;

        if (shader == null) {
            shader = ShaderProgram.load(
                "assets/votiveweather/shaders/fullscreen.vsh",
                "assets/votiveweather/shaders/blizzard_fog.fsh",
                "in_vertex"
            );
            if (shader == null) return;
        }

        class_310 mc = class_310.method_1551();
        computeBlizzFogColor(mc, colorBuf);

        RenderSystem.enableBlend();
        // Source color is added unscaled and the destination is scaled by 1 − alpha, which is the
        // premultiplied-alpha blend form.
        RenderSystem.blendFuncSeparate(GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA,
                                        GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA);
        // Depth testing is off so the fullscreen quad covers every pixel, because depth comes from
        // the bound texture instead.
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);

        shader.use();

        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, depthTex);
        shader.setInt("u_depth", 0);

        int dhDepthTex = WeatherRenderPipeline.getDhDepthTextureIdSafe();
        GL13.glActiveTexture(GL13.GL_TEXTURE1);
        // Unit 1 always gets a valid texture. When there is no second depth texture, the scene
        // depth is bound again and u_dh_active is set to 0.
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, dhDepthTex > 0 ? dhDepthTex : depthTex);
        // Disabling compare mode makes sampling return raw depth values instead of
        // shadow-comparison results.
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL14.GL_TEXTURE_COMPARE_MODE, 0);
        shader.setInt("u_dh_depth", 1);
        shader.setFloat("u_dh_active", dhDepthTex > 0 ? 1f : 0f);

        GL13.glActiveTexture(GL13.GL_TEXTURE0);

        shader.setVec3("u_fog_color", colorBuf[0], colorBuf[1], colorBuf[2]);
        shader.setFloat("u_intensity", intensity);
        shader.setFloat("u_fog_end",   BlizzardManager.getFogEnd());
        shader.setVec2("u_near_far",   WeatherRenderPipeline.sharedNear, WeatherRenderPipeline.sharedFar);

        FullscreenQuad.draw();

        // Both texture units and the program are unbound so later rendering does not sample these
        // textures by accident.
        GL13.glActiveTexture(GL13.GL_TEXTURE1);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
        GL20.glUseProgram(0);

        RenderSystem.defaultBlendFunc();
        RenderSystem.enableDepthTest();
    }

    private static void computeBlizzFogColor(class_310 mc, float[] out) {
        float fogIntensity = BlizzardManager.getFogIntensity();
        // The tint reaches its full weight at a fog intensity of 0.4. For example, a fog intensity
        // of 0.2 gives a colorBlend of 0.5.
        float colorBlend = Math.min(fogIntensity * 2.5f, 1f);

        float blizzR = BlizzardManager.getFogR();
        float blizzG = BlizzardManager.getFogG();
        float blizzB = BlizzardManager.getFogB();

        class_638 world = mc.field_1687;
        if (world != null) {
            float tickDelta = mc.method_60646().method_60637(true);
            float skyAngle = world.method_30274(tickDelta);
            // skyBright maps the sky angle to 1 at angle 0 and to 0 at angle 0.5. Each channel is
            // then pulled toward a dark bluish floor, so with a red value of 0.85 and skyBright
            // 0.5, red becomes 0.10 + 0.75 × 0.5 = 0.475.
            float skyBright = (float) Math.cos(skyAngle * Math.PI * 2) * 0.5f + 0.5f;
            blizzR = 0.10f + (blizzR - 0.10f) * skyBright;
            blizzG = 0.11f + (blizzG - 0.11f) * skyBright;
            blizzB = 0.16f + (blizzB - 0.16f) * skyBright;
        }

        float[] vanillaColor = RenderSystem.getShaderFogColor();
        // Linear blend from the current vanilla fog color toward the blizzard color by colorBlend,
        // so weak fog stays close to the vanilla color.
        out[0] = vanillaColor[0] + (blizzR - vanillaColor[0]) * colorBlend;
        out[1] = vanillaColor[1] + (blizzG - vanillaColor[1]) * colorBlend;
        out[2] = vanillaColor[2] + (blizzB - vanillaColor[2]) * colorBlend;
    }
}
