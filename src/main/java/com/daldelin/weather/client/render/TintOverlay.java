package com.daldelin.weather.client.render;

import com.mojang.blaze3d.systems.RenderSystem;

import org.lwjgl.opengl.GL20;

/**
 * Renders a fullscreen colored tint overlay.
 */
public final class TintOverlay {

    private static ShaderProgram shader;

    private TintOverlay() {}

    /**
     * Render a tint overlay with the given color and alpha intensity.
     *
     * @param r     red component (0-1)
     * @param g     green component (0-1)
     * @param b     blue component (0-1)
     * @param a     overlay opacity (0-1)
     */
    public static void render(float r, float g, float b, float a) {
        // Checked before the shader load, so a nearly transparent tint loads nothing.
        if (a < 0.01f) return;

        // Loaded lazily. If the load fails, it is tried again on the next call.
        if (shader == null) {
            shader = ShaderProgram.load(
                "assets/votiveweather/shaders/fullscreen.vsh",
                "assets/votiveweather/shaders/tint.fsh",
                "in_vertex"
            );
            if (shader == null) return;
        }

        // Lets the quad cover the whole screen regardless of scene depth. The blend state is left
        // as the caller set it.
        RenderSystem.disableDepthTest();

        shader.use();
        GL20.glUniform4f(shader.uniform("u_tint_color"), r, g, b, a);

        FullscreenQuad.draw();

        RenderSystem.enableDepthTest();
    }

    public static void destroy() {
        if (shader != null) {
            shader.destroy();
            shader = null;
        }
    }
}
