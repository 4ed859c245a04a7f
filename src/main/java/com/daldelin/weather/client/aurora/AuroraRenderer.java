/*
 * Draws the aurora as three translucent ribbons whenever AuroraManager's intensity is at least
 * 0.001. The shader and a static vertex buffer are created lazily on the first frame that needs
 * them. The buffer holds only parametric coordinates, and each frame sets shared uniforms plus
 * per-curtain uniforms from a CURTAINS row before drawing that curtain's slice of the buffer.
 * destroy releases the shader, VAO and VBO and clears glReady, so the next render reloads and
 * rebuilds them.
 */
package com.daldelin.weather.client.aurora;

import com.mojang.blaze3d.systems.RenderSystem;
import com.daldelin.weather.client.WeatherManager;
import com.daldelin.weather.client.render.ShaderProgram;
import com.daldelin.weather.client.render.WeatherRenderPipeline;

import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.minecraft.class_243;
import net.minecraft.class_310;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

/**
 * Renders the aurora borealis as three large translucent curtains of color
 * hanging from the sky.
 *
 * Internal: one ribbon strip per curtain (202 verts each, TRIANGLE_STRIP),
 * shaped by the aurora shaders using per-curtain uniforms.
 */
public class AuroraRenderer {

    private static ShaderProgram shader;
    private static int vao, vbo;
    private static boolean glReady = false;

    /**
     * With 100 segments there are 101 columns, each with a bottom and a top vertex, which gives
     * 202 vertices and 200 strip triangles per curtain.
     */
    private static final int SEGMENTS        = 100;
    private static final int VERTS_PER_CURTAIN = (SEGMENTS + 1) * 2;

    // { u_z_offset, u_amplitude, u_phase_offset }
    private static final float[][] CURTAINS = {
        {   0f, 20f, 0.00f },
        { -55f, 15f, 0.33f },
        {  40f, 25f, 0.66f },
    };

    // -------------------------------------------------------------------------
    // Lifecycle
    // -------------------------------------------------------------------------

    public static void destroy() {
        // Nulling the shader and clearing glReady makes the next render() reload the shader and
        // rebuild the buffer instead of using deleted handles.
        if (shader != null) { shader.destroy(); shader = null; }
        if (vao != 0) { GL30.glDeleteVertexArrays(vao); vao = 0; }
        if (vbo != 0) { GL15.glDeleteBuffers(vbo);      vbo = 0; }
        glReady = false;
    }

    // -------------------------------------------------------------------------
    // Render
    // -------------------------------------------------------------------------

    public static void render(WorldRenderContext context) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null || mc.field_1724 == null) return;

        float intensity = AuroraManager.getIntensity();
        // Returns before any GL state is touched, so a faded-out aurora costs nothing.
        if (intensity < 0.001f) return;

        if (shader == null) {
            shader = ShaderProgram.load(
                "assets/votiveweather/shaders/aurora.vsh",
                "assets/votiveweather/shaders/aurora.fsh",
                "in_tv"
            );
            // The shader stays null after a failed load, so loading is tried again on the next
            // frame.
            if (shader == null) return;
        }
        // Runs after the shader check, so the geometry is only built once a usable shader exists.
        if (!glReady) initGL();

        class_243 camPos = context.camera().method_19326();

        // Depth testing stays on so terrain hides the curtains, and depth writes are off so
        // overlapping curtains don't hide each other. Culling is off so each ribbon is visible
        // from both sides.
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.enableBlend();
        RenderSystem.disableCull();
        // The destination is kept at full weight and the source is added scaled by its alpha, so
        // overlapping curtains brighten rather than cover one another.
        RenderSystem.blendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE); // additive glow

        shader.use();
        shader.setMatrix4("u_mvp", WeatherRenderPipeline.sharedMVP);
        shader.setVec3(  "u_camera_pos", (float) camPos.field_1352, (float) camPos.field_1351, (float) camPos.field_1350);
        shader.setFloat( "u_time",       WeatherManager.getTime());
        shader.setFloat( "u_intensity",  intensity);
        shader.setFloat( "u_base_y",        AuroraManager.getBaseY());
        shader.setFloat( "u_curtain_height", AuroraManager.getStripHeight());
        shader.setFloat( "u_curtain_width",  AuroraManager.getCurtainWidth());

        GL30.glBindVertexArray(vao);
        for (int c = 0; c < CURTAINS.length; c++) {
            shader.setFloat("u_z_offset",     CURTAINS[c][0]);
            shader.setFloat("u_amplitude",    CURTAINS[c][1]);
            shader.setFloat("u_phase_offset", CURTAINS[c][2]);
            shader.setFloat("u_curtain_id",   (float) c);
            // Each curtain draws its own slice of the shared buffer: curtain 0 uses vertices
            // 0–201, curtain 1 uses 202–403 and curtain 2 uses 404–605.
            GL11.glDrawArrays(GL11.GL_TRIANGLE_STRIP, c * VERTS_PER_CURTAIN, VERTS_PER_CURTAIN);
        }
        GL30.glBindVertexArray(0);

        RenderSystem.defaultBlendFunc();
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
    }

    // -------------------------------------------------------------------------
    // GL init — build ribbon VBO
    // -------------------------------------------------------------------------

    private static void initGL() {
        // 2 floats per vertex: x = t (0→1 along the ribbon), y = 0 (bottom) or 1 (top)
        int totalVerts = CURTAINS.length * VERTS_PER_CURTAIN;
        // The mesh needs 3 curtains × 202 vertices × 2 floats = 1212 floats.
        float[] mesh = new float[totalVerts * 2];
        int idx = 0;
        for (int c = 0; c < CURTAINS.length; c++) {
            for (int i = 0; i <= SEGMENTS; i++) {
                float t = (float) i / SEGMENTS;
                // Emitting bottom then top for each column makes the strip zigzag between the
                // edges, so every two columns form one quad.
                mesh[idx++] = t; mesh[idx++] = 0f; // bottom
                mesh[idx++] = t; mesh[idx++] = 1f; // top
            }
        }

        vao = GL30.glGenVertexArrays();
        GL30.glBindVertexArray(vao);

        vbo = GL15.glGenBuffers();
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vbo);
        GL15.glBufferData(GL15.GL_ARRAY_BUFFER, mesh, GL15.GL_STATIC_DRAW);

        // Attribute 0 is two tightly packed floats (t, edge) read from offset 0 of the bound VBO,
        // and the VAO records this layout.
        GL20.glVertexAttribPointer(0, 2, GL11.GL_FLOAT, false, 0, 0L);
        GL20.glEnableVertexAttribArray(0);

        // The VAO is unbound before the array buffer so that the recorded attribute binding is
        // left intact.
        GL30.glBindVertexArray(0);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);

        glReady = true;
    }
}
