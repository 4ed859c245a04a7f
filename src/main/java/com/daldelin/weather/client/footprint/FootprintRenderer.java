/*
 * Draws FootprintManager's marks as instanced flat quads, creating the shader and instance
 * renderer lazily on the first frame that has marks. Each render call rebuilds the GPU records
 * from the manager, uploads them, and draws with the depth test on, depth writes off, polygon
 * offset and multiplicative blending, then restores depth writes, culling, the offset and the
 * blend function. destroy releases both objects so the next render rebuilds them.
 */
package com.daldelin.weather.client.footprint;

import com.mojang.blaze3d.systems.RenderSystem;
import com.daldelin.weather.client.render.InstancedParticleRenderer;
import com.daldelin.weather.client.render.ShaderProgram;
import com.daldelin.weather.client.render.WeatherRenderPipeline;

import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.minecraft.class_243;

import org.lwjgl.opengl.GL11;

/**
 * GPU-instanced renderer for player footprints on snow and dirt.
 * Renders flat quads on top of block surfaces with depth offset to prevent z-fighting.
 */
public final class FootprintRenderer {

    private FootprintRenderer() {}

    // ─── flat quad geometry (XZ plane) ──────────────────────────────────────
    private static final float[] FLAT_QUAD = {
        -0.5f, 0f, -0.5f,   0.5f, 0f, -0.5f,   -0.5f, 0f,  0.5f,
         0.5f, 0f, -0.5f,   0.5f, 0f,  0.5f,   -0.5f, 0f,  0.5f,
    };

    /**
     * Matches PF in FootprintManager and the component sizes 3+1+1+1+1+1 = 8 given to initGL.
     */
    private static final int INSTANCE_FLOATS = 8;

    private static InstancedParticleRenderer renderer;
    private static ShaderProgram shader;

    // ─── lifecycle ───────────────────────────────────────────────────────────
    public static void destroy() {
        if (shader != null) { shader.destroy(); shader = null; }
        if (renderer != null) { renderer.destroy(); renderer = null; }
    }

    // ─── render ──────────────────────────────────────────────────────────────
    public static void render(WorldRenderContext context) {
        if (FootprintManager.getCount() == 0) return;

        if (shader == null) {
            shader = ShaderProgram.load(
                "assets/votiveweather/shaders/footprint.vsh",
                "assets/votiveweather/shaders/footprint.fsh",
                "in_vertex", "in_worldPos", "in_rotation", "in_ageNorm",
                "in_type", "in_scaleX", "in_scaleZ"
            );
            // A failed load leaves shader null, so loading is tried again on the next frame.
            if (shader == null) return;
        }

        if (renderer == null) {
            renderer = new InstancedParticleRenderer(INSTANCE_FLOATS, FLAT_QUAD);
            // One size per instance attribute after in_vertex: worldPos 3, then rotation, ageNorm,
            // type, scaleX and scaleZ at 1 each, in the order buildGpuData writes them.
            renderer.initGL(3, 1, 1, 1, 1, 1); // attribute component sizes
        }

        int instanceCount = FootprintManager.buildGpuData();
        if (instanceCount == 0) return;
        renderer.upload(FootprintManager.gpu, instanceCount);

        class_243 cam = context.camera().method_19326();

        RenderSystem.enableDepthTest();
        // With depth writes off, overlapping marks never hide each other, while the depth test
        // still lets blocks in front cover them.
        RenderSystem.depthMask(false);
        // Culling is off so the quad shows whatever its winding looks like from the camera.
        RenderSystem.disableCull();

        // Depth offset to push footprints above surfaces (prevents z-fighting)
        GL11.glEnable(GL11.GL_POLYGON_OFFSET_FILL);
        GL11.glPolygonOffset(-1f, -1f);

        RenderSystem.enableBlend();
        RenderSystem.blendFunc(774, 0); // GL_DST_COLOR, GL_ZERO (multiplicative)

        shader.use();
        shader.setMatrix4("u_mvp", WeatherRenderPipeline.sharedMVP);
        shader.setVec3("u_camera_pos", (float) cam.field_1352, (float) cam.field_1351, (float) cam.field_1350);

        renderer.draw();

        RenderSystem.defaultBlendFunc();
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        GL11.glDisable(GL11.GL_POLYGON_OFFSET_FILL);
    }
}
