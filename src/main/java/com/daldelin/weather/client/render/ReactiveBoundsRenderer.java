/*
 * Collects spheres during a frame and draws their projected screen rectangles in one batch into
 * whatever draw framebuffer is bound. begin resets the batch and decides whether collecting is
 * allowed. submit projects each sphere with projectBounds through WeatherRenderPipeline.sharedMVP
 * and appends six vertices. flush uploads the batch, draws it with colour writes on buffer 0
 * switched off, and writes the saved GL state back. Calls go begin, then any number of submits,
 * then flush; submits outside that window are dropped, and the GL objects are created lazily in
 * flush.
 */
package com.daldelin.weather.client.render;

import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

import net.minecraft.class_286;

import org.joml.Matrix4f;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

/**
 * Draws the screen-space bounds of submitted spheres as clip-space quads for
 * the TAA weather reactivity pass. Bounds are projected on the CPU; draw
 * buffer 0 is masked during the draw.
 */
public final class ReactiveBoundsRenderer {
    private ReactiveBoundsRenderer() {}

    /**
     * Cap on quads per batch; further submits are dropped until the next begin.
     */
    private static final int MAX_BOUNDS = 120;
    /**
     * Holds 18 floats per bound: two triangles of three vertices with x, y and z each.
     */
    private static final FloatBuffer VERTICES
        = BufferUtils.createFloatBuffer(MAX_BOUNDS * 18);
    /**
     * Scratch space for the eight box corners in clip space, four floats each.
     */
    private static final float[] CLIP = new float[32];
    /**
     * Receives the left, bottom, right, top and nearest depth values filled in by projectBounds.
     */
    private static final float[] BOUNDS = new float[5];
    /**
     * Holds the RGBA write mask of draw buffer 0 saved at the start of flush.
     */
    private static final ByteBuffer COLOR_MASK = BufferUtils.createByteBuffer(4);

    private static ShaderProgram shader;
    private static int vao;
    private static int vbo;
    private static int count;
    /**
     * True only between a begin whose checks passed and the next flush.
     */
    private static boolean collecting;

    public static void begin() {
        count = 0;
        VERTICES.clear();
        // When TAA is inactive or the depth copy is stale, every submit in this batch returns at
        // once.
        collecting = TaaWeatherBridge.isActive()
            && WeatherRenderPipeline.isDepthCopyFresh();
    }

    public static void submit(float x, float y, float z, float radius) {
        // NaN, infinite, zero and negative radii are rejected, as are spheres beyond the
        // MAX_BOUNDS limit.
        if (!collecting || count >= MAX_BOUNDS
            || !Float.isFinite(radius) || radius <= 0.0f) return;
        // The projection reads the shared MVP at submit time, so that matrix must already hold
        // this frame's value.
        if (!projectBounds(WeatherRenderPipeline.sharedMVP, x, y, z, radius, BOUNDS)) return;
        float left = BOUNDS[0];
        float bottom = BOUNDS[1];
        float right = BOUNDS[2];
        float top = BOUNDS[3];
        float nearest = BOUNDS[4];
        // two triangles in clip space at the nearest depth
        vertex(left, bottom, nearest);
        vertex(right, bottom, nearest);
        vertex(right, top, nearest);
        vertex(left, bottom, nearest);
        vertex(right, top, nearest);
        vertex(left, top, nearest);
        // count counts bounds, not vertices; flush draws count * 6 vertices.
        count++;
    }

    private static void vertex(float x, float y, float z) {
        VERTICES.put(x).put(y).put(z);
    }

    // Projects the radius box around (x, y, z) to an NDC rectangle plus its
    // nearest depth; false when nothing is on screen.
    static boolean projectBounds(Matrix4f m, float x, float y, float z, float radius, float[] out) {
        float minX = Float.POSITIVE_INFINITY;
        float minY = Float.POSITIVE_INFINITY;
        float maxX = Float.NEGATIVE_INFINITY;
        float maxY = Float.NEGATIVE_INFINITY;
        float minZ = Float.POSITIVE_INFINITY;
        // transform the eight corners of the radius box to clip space
        for (int i = 0; i < 8; i++) {
            // Bits 0, 1 and 2 of i pick the minus or plus radius on x, y and z, so i runs over all
            // eight corners of the cube enclosing the sphere.
            float px = x + ((i & 1) == 0 ? -radius : radius);
            float py = y + ((i & 2) == 0 ? -radius : radius);
            float pz = z + ((i & 4) == 0 ? -radius : radius);
            int o = i * 4;
            // JOML's mCR accessors are column then row, so this computes the matrix times (px, py,
            // pz, 1).
            CLIP[o] = m.m00() * px + m.m10() * py + m.m20() * pz + m.m30();
            CLIP[o + 1] = m.m01() * px + m.m11() * py + m.m21() * pz + m.m31();
            CLIP[o + 2] = m.m02() * px + m.m12() * py + m.m22() * pz + m.m32();
            CLIP[o + 3] = m.m03() * px + m.m13() * py + m.m23() * pz + m.m33();
            // Any non-finite clip coordinate aborts the whole projection with false.
            if (!Float.isFinite(CLIP[o]) || !Float.isFinite(CLIP[o + 1])
                || !Float.isFinite(CLIP[o + 2]) || !Float.isFinite(CLIP[o + 3]))
                return false;
        }

        for (int i = 0; i < 8; i++) {
            int o = i * 4;
            // a is z + w, which is non-negative on the visible side of the near plane; only those
            // corners with positive w are divided into NDC and contribute directly.
            float a = CLIP[o + 2] + CLIP[o + 3];
            if (a >= 0.0f && CLIP[o + 3] > 0.00001f) {
                float inv = 1.0f / CLIP[o + 3];
                minX = Math.min(minX, CLIP[o] * inv);
                maxX = Math.max(maxX, CLIP[o] * inv);
                minY = Math.min(minY, CLIP[o + 1] * inv);
                maxY = Math.max(maxY, CLIP[o + 1] * inv);
                minZ = Math.min(minZ, CLIP[o + 2] * inv);
            }
            // box edges crossing the near plane contribute their intersection
            for (int bit = 1; bit <= 4; bit <<= 1) {
                // Stepping only to the neighbour with the bit set visits each of the twelve cube
                // edges exactly once.
                if ((i & bit) != 0) continue;
                int other = (i | bit) * 4;
                float b = CLIP[other + 2] + CLIP[other + 3];
                if (a < 0.0f == b < 0.0f) continue;
                // Where a and b differ in sign, the edge crosses the near plane at fraction a / (a
                // - b); for example, a = 2 and b = -2 give 0.5, the midpoint, whose NDC x and y
                // widen the rectangle.
                float mix = a / (a - b);
                float w = CLIP[o + 3] + (CLIP[other + 3] - CLIP[o + 3]) * mix;
                if (w <= 0.00001f) continue;
                float px = (CLIP[o] + (CLIP[other] - CLIP[o]) * mix) / w;
                float py = (CLIP[o + 1] + (CLIP[other + 1] - CLIP[o + 1]) * mix) / w;
                minX = Math.min(minX, px);
                maxX = Math.max(maxX, px);
                minY = Math.min(minY, py);
                maxY = Math.max(maxY, py);
                minZ = -1.0f; // the box reaches the near plane
            }
        }
        // Rejects the box when no point was collected (min still above max), when every visible
        // point lies past the far plane, or when the rectangle lies fully off one side of the
        // screen.
        if (minX > maxX || minY > maxY || minZ > 1.0f
            || maxX < -1.0f || minX > 1.0f || maxY < -1.0f || minY > 1.0f)
            return false;
        // Clamps to the screen; for example, an x range of -0.5 to 1.4 becomes -0.5 to 1. A
        // rectangle left with zero width or height after clamping returns false.
        out[0] = Math.max(-1.0f, minX);
        out[1] = Math.max(-1.0f, minY);
        out[2] = Math.min(1.0f, maxX);
        out[3] = Math.min(1.0f, maxY);
        out[4] = Math.max(-1.0f, minZ);
        return out[0] < out[2] && out[1] < out[3];
    }

    public static void flush() {
        collecting = false;
        // A batch collected while TAA was active is discarded if TAA is found inactive at flush.
        if (count == 0 || !TaaWeatherBridge.isActive()) {
            count = 0;
            return;
        }

        // Each piece of state changed below is read here first and written back in finally.
        int previousDrawFbo = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        int previousProgram = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
        int previousVao = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
        int previousBuffer = GL11.glGetInteger(GL15.GL_ARRAY_BUFFER_BINDING);
        boolean depth = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
        boolean depthMask = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
        boolean cull = GL11.glIsEnabled(GL11.GL_CULL_FACE);
        // Blend is read for draw buffer 0 only, through the indexed query.
        boolean blend = GL30.glIsEnabledi(GL11.GL_BLEND, 0);
        GL30.glGetBooleani_v(GL11.GL_COLOR_WRITEMASK, 0, COLOR_MASK);
        try {
            if (shader == null)
                shader = ShaderProgram.load(
                    "assets/votiveweather/shaders/reactive_bounds.vsh",
                    "assets/votiveweather/shaders/reactive_bounds.fsh",
                    "in_clip");
            // Returning inside try still runs finally, so a failed shader load still clears the
            // batch and restores state; the load is tried again on the next flush.
            if (shader == null) return;
            if (vao == 0) {
                vao = GL30.glGenVertexArrays();
                vbo = GL15.glGenBuffers();
                GL30.glBindVertexArray(vao);
                GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vbo);
                // Attribute 0 reads three tightly packed floats, which matches the layout written
                // by vertex().
                GL20.glVertexAttribPointer(0, 3, GL11.GL_FLOAT, false, 0, 0);
                GL20.glEnableVertexAttribArray(0);
            }
            // clear vanilla's cached buffer bindings before using our own
            class_286.method_43436();
            RenderSystem.disableDepthTest();
            RenderSystem.depthMask(false);
            RenderSystem.disableCull();
            RenderSystem.enableBlend();
            shader.useForGeometry();
            shader.setFloat("u_weather_reactivity", 1.0f);
            // With colour writes to draw buffer 0 off, and depth testing and depth writes
            // disabled, the quads can reach only the other draw buffers of the bound framebuffer.
            GL30.glColorMaski(0, false, false, false, false);
            GL30.glBindVertexArray(vao);
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vbo);
            // flip limits the upload to the floats written since begin.
            VERTICES.flip();
            GL15.glBufferData(GL15.GL_ARRAY_BUFFER, VERTICES, GL15.GL_STREAM_DRAW);
            GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, count * 6);
        } finally {
            // The count is cleared on every path here, including the early return above.
            count = 0;
            GL30.glColorMaski(0, COLOR_MASK.get(0) != 0, COLOR_MASK.get(1) != 0,
                COLOR_MASK.get(2) != 0, COLOR_MASK.get(3) != 0);
            if (depth) RenderSystem.enableDepthTest(); else RenderSystem.disableDepthTest();
            RenderSystem.depthMask(depthMask);
            if (cull) RenderSystem.enableCull(); else RenderSystem.disableCull();
            if (blend) RenderSystem.enableBlend(); else RenderSystem.disableBlend();
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER,
                previousDrawFbo);
            GL20.glUseProgram(previousProgram);
            GL30.glBindVertexArray(previousVao);
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, previousBuffer);
            class_286.method_43436();
        }
    }

    /**
     * Only releases objects; the next flush recreates the shader, VAO and VBO.
     */
    public static void destroy() {
        collecting = false;
        count = 0;
        if (shader != null) { shader.destroy(); shader = null; }
        if (vao != 0) { GL30.glDeleteVertexArrays(vao); vao = 0; }
        if (vbo != 0) { GL15.glDeleteBuffers(vbo); vbo = 0; }
    }
}
