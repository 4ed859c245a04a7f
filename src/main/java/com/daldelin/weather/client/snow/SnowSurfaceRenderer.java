/*
 * Draws the snow field mesh that SnowFieldManager builds and answers height queries against the
 * same data. ensureGL uploads the vertex array (14 floats per vertex, 4 vertices per quad) and the
 * index array once. After that, render re-uploads only the first quadCount quads whenever
 * consumeDirty reports a change, then draws. capCorners and surfaceY read the same CPU-side vertex
 * array that is uploaded, so their heights match what is drawn. markBlocks and biomesChanged only
 * forward areas to SnowFieldManager.markArea. destroy releases the shader, the GL objects and the
 * native buffer, and the next render rebuilds them.
 */
package com.daldelin.weather.client.snow;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.daldelin.weather.client.WeatherManager;
import com.daldelin.weather.client.render.ShaderProgram;
import com.daldelin.weather.client.render.WeatherRenderPipeline;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.minecraft.class_1044;
import net.minecraft.class_243;
import net.minecraft.class_286;
import net.minecraft.class_2960;
import net.minecraft.class_310;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.system.MemoryUtil;

/** Renders the shovelable snow field mesh. */
public final class SnowSurfaceRenderer {
    private SnowSurfaceRenderer() {}

    /**
     * Bytes per vertex: 14 floats of 4 bytes, 56 in all. The attribute layout in ensureGL splits
     * this as 3 + 3 + 4 + 2 + 2 floats.
     */
    private static final int STRIDE = 14 * 4;
    private static final class_2960 SNOW_TEX =
            class_2960.method_60655("minecraft", "textures/block/snow.png");

    private static int vao, vbo, ebo;
    private static int uploadedQuads;
    private static boolean meshReady;
    private static ShaderProgram shader;
    /**
     * Native buffer sized once in ensureGL to the full vboData length and reused for every
     * re-upload; only destroy frees it.
     */
    private static FloatBuffer uploadBuf;

    /**
     * Scratch corners reused by surfaceY so a height query allocates nothing.
     */
    private static final float[] SURF = new float[4];

    /** Absolute world Y of the drawn cap's four corners at column (bx, bz); false when none is drawn. */
    public static boolean capCorners(int bx, int bz, float[] out) {
        // A negative quad index means the column has no cap.
        int q = SnowFieldManager.topQuad(bx, bz);
        if (q < 0) return false;
        float[] v = SnowFieldManager.vboData();
        // Vertex c of quad q starts at float (q*4 + c) * 14, and float 1 of a vertex is its local
        // Y. For example, q = 2 and c = 3 reads index 11*14 + 1 = 155. Adding originBaseY turns
        // the local height into world Y.
        for (int c = 0; c < 4; c++) out[c] = v[(q * 4 + c) * 14 + 1] + (float) SnowFieldManager.originBaseY();
        return true;
    }

    /** World Y of the drawn snow top at (x, z), NaN where no cap is drawn. */
    public static float surfaceY(double x, double z) {
        // Math.floor keeps negative coordinates in the right column: x = -0.3 gives bx = -1 and fx
        // = 0.7.
        int bx = (int) Math.floor(x), bz = (int) Math.floor(z);
        if (!capCorners(bx, bz, SURF)) return Float.NaN;
        // The interpolation places corner 0 at (0,0), corner 1 at +x, corner 2 at +z and corner 3
        // at (1,1). With corners 10, 11, 12, 13 and fx = fz = 0.25, it gives 10 + 0.25*1 + 0.25*2
        // = 10.75. At fx = fz = 0.75 it takes the other triangle: 13 - 0.25 - 0.5 = 12.25.
        float fx = (float) (x - bx), fz = (float) (z - bz);
        // The field's index template splits each quad along the corner 1–2 diagonal.
        return fx + fz <= 1f ? SURF[0] + fx * (SURF[1] - SURF[0]) + fz * (SURF[2] - SURF[0])
                : SURF[3] + (1f - fx) * (SURF[2] - SURF[3]) + (1f - fz) * (SURF[1] - SURF[3]);
    }

    /** Rebuilds the field where the inclusive block box meets it. */
    public static void markBlocks(int x0, int y0, int z0, int x1, int y1, int z1) {
        // The Y range is ignored; only the x/z footprint is passed on.
        SnowFieldManager.markArea(x0, z0, x1, z1);
    }

    /**
     * Ignores k and delegates to the six-argument form.
     */
    public static void markBlocks(int x0, int y0, int z0, int x1, int y1, int z1, int k) {
        markBlocks(x0, y0, z0, x1, y1, z1);
    }

    /** New biome data for chunk (chunkX, chunkZ): rebuild the field over it and its neighbours. */
    public static void biomesChanged(int chunkX, int chunkZ) {
        // Covers the chunk plus one chunk on every side. For chunk (2, -1) that is x 16..63 and z
        // -32..15.
        SnowFieldManager.markArea(chunkX * 16 - 16, chunkZ * 16 - 16, chunkX * 16 + 31, chunkZ * 16 + 31);
    }

    /**
     * After this, the next render reloads the shader and ensureGL rebuilds the mesh from the
     * current SnowFieldManager data.
     */
    public static void destroy() {
        if (shader != null) { shader.destroy(); shader = null; }
        if (meshReady) {
            if (vao != 0) GL30.glDeleteVertexArrays(vao);
            if (vbo != 0) GL15.glDeleteBuffers(vbo);
            if (ebo != 0) GL15.glDeleteBuffers(ebo);
            vao = vbo = ebo = 0;
            meshReady = false;
        }
        if (uploadBuf != null) { MemoryUtil.memFree(uploadBuf); uploadBuf = null; }
        uploadedQuads = 0;
    }

    /**
     * Returns at once while meshReady is set, so GL objects are created only on the first call
     * after startup or after destroy.
     */
    private static void ensureGL() {
        if (meshReady) return;

        // Index data is uploaded once as static data and never refreshed, so it has to cover every
        // quad render may later draw.
        int[] idx = SnowFieldManager.indexData();
        IntBuffer ib = MemoryUtil.memAllocInt(idx.length);
        ib.put(idx).flip();
        // The buffer's capacity is the whole vertex array, which bounds every later re-upload in
        // render.
        int maxFloats = SnowFieldManager.vboData().length;
        uploadBuf = MemoryUtil.memAllocFloat(maxFloats);
        uploadBuf.clear();
        uploadBuf.put(SnowFieldManager.vboData());
        uploadBuf.flip();

        vao = GL30.glGenVertexArrays();
        GL30.glBindVertexArray(vao);
        vbo = GL15.glGenBuffers();
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vbo);
        GL15.glBufferData(GL15.GL_ARRAY_BUFFER, uploadBuf, GL15.GL_DYNAMIC_DRAW);
        // Attributes 0 to 4 take 3, 3, 4, 2 and 2 floats at byte offsets 0, 12, 24, 40 and 48.
        // Float 1 of attribute 0 is the local Y that capCorners reads.
        GL20.glVertexAttribPointer(0, 3, GL11.GL_FLOAT, false, STRIDE, 0L);  GL20.glEnableVertexAttribArray(0);
        GL20.glVertexAttribPointer(1, 3, GL11.GL_FLOAT, false, STRIDE, 12L); GL20.glEnableVertexAttribArray(1);
        GL20.glVertexAttribPointer(2, 4, GL11.GL_FLOAT, false, STRIDE, 24L); GL20.glEnableVertexAttribArray(2);
        GL20.glVertexAttribPointer(3, 2, GL11.GL_FLOAT, false, STRIDE, 40L); GL20.glEnableVertexAttribArray(3);
        GL20.glVertexAttribPointer(4, 2, GL11.GL_FLOAT, false, STRIDE, 48L); GL20.glEnableVertexAttribArray(4);
        ebo = GL15.glGenBuffers();
        GL15.glBindBuffer(GL15.GL_ELEMENT_ARRAY_BUFFER, ebo);
        GL15.glBufferData(GL15.GL_ELEMENT_ARRAY_BUFFER, ib, GL15.GL_STATIC_DRAW);
        // The VAO is unbound first so that unbinding the element buffer afterwards does not clear
        // the index buffer the VAO recorded.
        GL30.glBindVertexArray(0);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);
        GL15.glBindBuffer(GL15.GL_ELEMENT_ARRAY_BUFFER, 0);
        // glBufferData has already copied the indices into GL memory, so the native buffer can be
        // freed.
        MemoryUtil.memFree(ib);
        uploadedQuads = SnowFieldManager.quadCount();
        meshReady = true;
    }

    /**
     * Reads per-frame values that WeatherRenderPipeline exposes (sharedMVP, sun direction, sky
     * brightness).
     */
    public static void render(WorldRenderContext ctx) {
        if (!SnowFieldManager.isActive()) return;
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null || mc.field_1724 == null) return;
        if (shader == null) {
            shader = ShaderProgram.load(
                    "assets/votiveweather/shaders/snow_field.vsh",
                    "assets/votiveweather/shaders/snow_field.fsh",
                    "in_local", "in_normal", "in_color", "in_extra", "in_uv");
            // If loading fails, nothing is drawn and the load is tried again on the next frame.
            if (shader == null) return;
        }
        ensureGL();
        if (!meshReady) return;
        // Only quadCount * 4 * 14 floats are sent; for example, 100 quads send 5600 floats.
        if (SnowFieldManager.consumeDirty()) {
            uploadedQuads = SnowFieldManager.quadCount();
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vbo);
            uploadBuf.clear();
            uploadBuf.put(SnowFieldManager.vboData(), 0, uploadedQuads * 4 * 14);
            uploadBuf.flip();
            GL15.glBufferData(GL15.GL_ARRAY_BUFFER, uploadBuf, GL15.GL_DYNAMIC_DRAW);
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);
        }
        if (uploadedQuads <= 0) return;

        class_243 cam = ctx.camera().method_19326();
        RenderSystem.enableDepthTest();
        // Depth is tested but not written, and culling is off so both faces show. The -1/-1
        // polygon offset pulls the snow toward the camera so it is not hidden by the surface it
        // lies on.
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        GL11.glEnable(GL11.GL_POLYGON_OFFSET_FILL);
        GL11.glPolygonOffset(-1.0f, -1.0f);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        shader.use();
        shader.setMatrix4("u_mvp", WeatherRenderPipeline.sharedMVP);
        // Vertex positions are local to the field origin; subtracting the camera here gives
        // camera-relative offsets that stay small as floats.
        shader.setVec3("u_originOffset",
                (float) (SnowFieldManager.originWorldX() - cam.field_1352),
                (float) (SnowFieldManager.originBaseY()  - cam.field_1351),
                (float) (SnowFieldManager.originWorldZ() - cam.field_1350));
        // Sends sunDirX, sunDirXZ and 0 as the three components.
        shader.setVec3("u_sun_dir",
                WeatherRenderPipeline.sunDirX,
                WeatherRenderPipeline.sunDirXZ,
                0f);
        shader.setFloat("u_sky_brightness", WeatherRenderPipeline.skyBrightness);
        shader.setFloat("u_time", WeatherManager.getTime());
        class_1044 tex =
                mc.method_1531().method_4619(SNOW_TEX);
        GlStateManager._activeTexture(GL13.GL_TEXTURE0);
        GlStateManager._bindTexture(tex.method_4624());
        // Sets repeat wrapping and nearest filtering on the shared block texture, so these
        // settings stay on it after this draw.
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL11.GL_REPEAT);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL11.GL_REPEAT);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
        shader.setInt("u_tex", 0);
        GL30.glBindVertexArray(vao);
        // Six indices per quad, drawing two triangles.
        GL11.glDrawElements(GL11.GL_TRIANGLES, uploadedQuads * 6, GL11.GL_UNSIGNED_INT, 0L);
        GL30.glBindVertexArray(0);
        // Restores the default blend function and turns off the polygon offset and shader program.
        // Depth writes and culling are left off, as set before the draw.
        RenderSystem.defaultBlendFunc();
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        GL11.glDisable(GL11.GL_POLYGON_OFFSET_FILL);
        GL20.glUseProgram(0);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);
        GL30.glBindVertexArray(0);
        class_286.method_43436();
    }
}
