/*
 * Draws the plant frost mesh that PlantFrostManager bakes, using one indexed call per frame.
 * render loads the shader lazily and calls ensureGL, which creates the VAO, vertex buffer and
 * index buffer once. Vertex data is re-uploaded only when the manager reports its mesh dirty. Each
 * frame it then sets the camera offset, strength and atlas uniforms and draws with depth testing
 * but no depth writes. The manager's shared arrays and dirty flag tie the two classes together.
 * destroy frees everything, and the next render rebuilds it.
 */
package com.daldelin.weather.client.snow;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.daldelin.weather.client.render.ShaderProgram;
import com.daldelin.weather.client.render.WeatherRenderPipeline;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.minecraft.class_1044;
import net.minecraft.class_1723;
import net.minecraft.class_243;
import net.minecraft.class_286;
import net.minecraft.class_310;

import org.lwjgl.system.MemoryUtil;

import static org.lwjgl.opengl.GL11.*;
import static org.lwjgl.opengl.GL15.*;
import static org.lwjgl.opengl.GL20.*;
import static org.lwjgl.opengl.GL30.*;

/**
 * In-world plant frost draw: one VAO over the plant quads baked by
 * PlantFrostManager (9 floats/vertex) with the shared index buffer, drawn
 * in a single indexed call. Positions are origin-relative; u_originOffset
 * moves them to camera space. u_atlas samples the block atlas.
 */
public final class PlantFrostRenderer {

    /**
     * Static-only class; it is never instantiated.
     */
    private PlantFrostRenderer() {}

    /** Vertex stride: pos3 + uv2 + lm3 + wt1 = 9 floats = 36 B. */
    private static final int STRIDE = PlantFrostManager.FPV * 4;

    /**
     * All three are created together in ensureGL and deleted together in destroy when meshReady is
     * set.
     */
    private static int vao = 0, vbo = 0, ebo = 0;
    /**
     * Gates both the one-time creation in ensureGL and the deletion in destroy.
     */
    private static boolean meshReady = false;
    private static ShaderProgram shader;

    /**
     * Sized once for the whole capped vertex array, 16384 quads × 4 × 9 = 589,824 floats, so every
     * later partial upload fits.
     */
    private static FloatBuffer uploadBuf;
    /**
     * The draw uses this count rather than the manager's live count, so it never indexes past the
     * data actually on the GPU.
     */
    private static int uploadedQuads = 0;

    /**
     * Resetting uploadedQuads means nothing is drawn after a rebuild until the manager next marks
     * its mesh dirty.
     */
    public static void destroy() {
        if (shader != null) { shader.destroy(); shader = null; }
        if (meshReady) {
            if (vao != 0) glDeleteVertexArrays(vao);
            if (vbo != 0) glDeleteBuffers(vbo);
            if (ebo != 0) glDeleteBuffers(ebo);
            vao = vbo = ebo = 0;
            meshReady = false;
        }
        if (uploadBuf != null) {
            MemoryUtil.memFree(uploadBuf);
            uploadBuf = null;
        }
        uploadedQuads = 0;
    }

    private static void ensureGL() {
        if (meshReady) return;
        // The indices repeat 0,1,2,0,2,3 per quad and never change, so they are uploaded once as
        // static data.
        int[] idx = PlantFrostManager.indexData();
        IntBuffer ib = MemoryUtil.memAllocInt(idx.length);
        ib.put(idx).flip();

        // Upload buffer sized for the full capped mesh.
        uploadBuf = MemoryUtil.memAllocFloat(PlantFrostManager.vboData().length);
        vao = glGenVertexArrays();
        glBindVertexArray(vao);
        uploadBuf.clear();
        uploadBuf.put(PlantFrostManager.vboData());
        uploadBuf.flip();
        vbo = glGenBuffers();
        glBindBuffer(GL_ARRAY_BUFFER, vbo);
        glBufferData(GL_ARRAY_BUFFER, uploadBuf, GL_DYNAMIC_DRAW);

        // Byte offsets within the 36-byte vertex: position at 0, uv at 12, light colour at 20,
        // height weight at 32.
        glVertexAttribPointer(0, 3, GL_FLOAT, false, STRIDE, 0L);
        glEnableVertexAttribArray(0);
        glVertexAttribPointer(1, 2, GL_FLOAT, false, STRIDE, 12L);
        glEnableVertexAttribArray(1);
        glVertexAttribPointer(2, 3, GL_FLOAT, false, STRIDE, 20L);
        glEnableVertexAttribArray(2);
        glVertexAttribPointer(3, 1, GL_FLOAT, false, STRIDE, 32L);
        glEnableVertexAttribArray(3);

        ebo = glGenBuffers();
        glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, ebo);
        // The element buffer binding is stored in the VAO because the VAO is still bound here.
        glBufferData(GL_ELEMENT_ARRAY_BUFFER, ib, GL_STATIC_DRAW);

        // The VAO is unbound first; unbinding the element buffer while it was bound would detach
        // the buffer from it.
        glBindVertexArray(0);
        glBindBuffer(GL_ARRAY_BUFFER, 0);
        glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, 0);
        // glBufferData has already copied the indices, so the native buffer can be freed.
        MemoryUtil.memFree(ib);
        meshReady = true;
    }

    public static void render(WorldRenderContext context) {
        // False while frost is off or the baked mesh has no quads.
        if (!PlantFrostManager.isActive()) return;
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null || mc.field_1724 == null) return;

        if (shader == null) {
            shader = ShaderProgram.load(
                    "assets/votiveweather/shaders/plant_frost.vsh",
                    "assets/votiveweather/shaders/plant_frost.fsh",
                    "in_pos", "in_uv", "in_lm", "in_t");
            if (shader == null) return;
        }

        ensureGL();
        if (!meshReady) return;

        // consumeDirty clears the flag, so each rebuild is uploaded once; for example, 100 quads
        // copy 3,600 floats.
        if (PlantFrostManager.consumeDirty()) {
            uploadedQuads = PlantFrostManager.quadCount();
            glBindBuffer(GL_ARRAY_BUFFER, vbo);
            uploadBuf.clear();
            uploadBuf.put(PlantFrostManager.vboData(), 0, uploadedQuads * 4 * PlantFrostManager.FPV);
            uploadBuf.flip();
            glBufferData(GL_ARRAY_BUFFER, uploadBuf, GL_DYNAMIC_DRAW);
            glBindBuffer(GL_ARRAY_BUFFER, 0);
        }
        if (uploadedQuads <= 0) return;

        class_243 cam = context.camera().method_19326();
        RenderSystem.enableDepthTest();
        // Depth writes are off so the translucent frost does not hide what lies behind it, and
        // culling is off so both sides of a plant quad are drawn.
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        // The frost quads are coplanar with the plant models: pull them
        // toward the camera so they pass the depth test.
        glEnable(GL_POLYGON_OFFSET_FILL);
        glPolygonOffset(-1f, -1f);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();

        shader.use();
        shader.setMatrix4("u_mvp", WeatherRenderPipeline.sharedMVP);
        // Vertices are stored relative to the bake origin; adding origin minus camera makes them
        // camera-relative.
        shader.setVec3("u_originOffset",
                (float) (PlantFrostManager.originWorldX() - cam.field_1352),
                (float) (PlantFrostManager.originWorldY() - cam.field_1351),
                (float) (PlantFrostManager.originWorldZ() - cam.field_1350));
        shader.setFloat("u_strength", PlantFrostManager.strength());

        // The block atlas is bound to texture unit 0, which u_atlas then names.
        class_1044 atlas = mc.method_1531().method_4619(class_1723.field_21668);
        GlStateManager._activeTexture(GL_TEXTURE0);
        GlStateManager._bindTexture(atlas.method_4624());
        shader.setInt("u_atlas", 0);

        glBindVertexArray(vao);
        // Six indices per quad, read as unsigned ints to match the int index array.
        glDrawElements(GL_TRIANGLES, uploadedQuads * 6, GL_UNSIGNED_INT, 0L);
        glBindVertexArray(0);

        RenderSystem.defaultBlendFunc();
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        glDisable(GL_POLYGON_OFFSET_FILL);
        glUseProgram(0);
        glBindBuffer(GL_ARRAY_BUFFER, 0);
        glBindVertexArray(0);
        class_286.method_43436();
    }
}
