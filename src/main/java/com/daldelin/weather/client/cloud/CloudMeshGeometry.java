package com.daldelin.weather.client.cloud;

import java.nio.FloatBuffer;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.system.MemoryUtil;

/**
 * The cloud plane: a flat grid of vec2 parameters in [-1, 1]² at attribute 0 (in_uv).
 * cloud_mesh.vsh places it at the cloud height, u_halfSize blocks around the camera.
 */
public final class CloudMeshGeometry {

    private CloudMeshGeometry() {}

    // Cells per side; two triangles per cell, drawn without indices.
    private static final int GRID = 64;
    private static final int VERTS = GRID * GRID * 6;

    private static int vao = 0, vbo = 0;

    /** Builds the grid once; later calls return at once until destroy(). */
    public static void init() {
        if (vao != 0) return;
        FloatBuffer buf = MemoryUtil.memAllocFloat(VERTS * 2);
        for (int z = 0; z < GRID; z++) {
            for (int x = 0; x < GRID; x++) {
                float u0 = x * 2f / GRID - 1f, u1 = (x + 1) * 2f / GRID - 1f;
                float v0 = z * 2f / GRID - 1f, v1 = (z + 1) * 2f / GRID - 1f;
                buf.put(u0).put(v0).put(u1).put(v0).put(u0).put(v1);
                buf.put(u1).put(v0).put(u1).put(v1).put(u0).put(v1);
            }
        }
        buf.flip();
        vao = GL30.glGenVertexArrays();
        GL30.glBindVertexArray(vao);
        vbo = GL15.glGenBuffers();
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vbo);
        GL15.glBufferData(GL15.GL_ARRAY_BUFFER, buf, GL15.GL_STATIC_DRAW);
        GL20.glVertexAttribPointer(0, 2, GL11.GL_FLOAT, false, 0, 0L);
        GL20.glEnableVertexAttribArray(0);
        GL30.glBindVertexArray(0);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);
        MemoryUtil.memFree(buf);
    }

    /** Draws the grid with the program and uniforms the caller has set. */
    public static void draw() {
        GL30.glBindVertexArray(vao);
        GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, VERTS);
        GL30.glBindVertexArray(0);
    }

    public static void destroy() {
        if (vbo != 0) { GL15.glDeleteBuffers(vbo); vbo = 0; }
        if (vao != 0) { GL30.glDeleteVertexArrays(vao); vao = 0; }
    }
}
