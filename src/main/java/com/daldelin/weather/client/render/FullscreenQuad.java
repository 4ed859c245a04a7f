package com.daldelin.weather.client.render;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

/**
 * One quad covering the screen, in_vertex (vec2, NDC) at location 0. Draws with whatever program,
 * textures, blend and depth state the caller set.
 */
public final class FullscreenQuad {

    private static int vao = 0;
    private static int vbo = 0;

    private FullscreenQuad() {}

    public static void draw() {
        if (vao == 0) {
            vao = GL30.glGenVertexArrays();
            GL30.glBindVertexArray(vao);
            vbo = GL15.glGenBuffers();
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vbo);
            GL15.glBufferData(GL15.GL_ARRAY_BUFFER, new float[] {-1, -1, 1, -1, -1, 1, 1, 1}, GL15.GL_STATIC_DRAW);
            GL20.glVertexAttribPointer(0, 2, GL11.GL_FLOAT, false, 0, 0L);
            GL20.glEnableVertexAttribArray(0);
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);
        } else {
            GL30.glBindVertexArray(vao);
        }
        // Both strip triangles wind counter-clockwise, so culling never drops them.
        GL11.glDrawArrays(GL11.GL_TRIANGLE_STRIP, 0, 4);
        GL30.glBindVertexArray(0);
    }

    /** The next draw() recreates the buffers. */
    public static void destroy() {
        if (vao != 0) { GL30.glDeleteVertexArrays(vao); vao = 0; }
        if (vbo != 0) { GL15.glDeleteBuffers(vbo); vbo = 0; }
    }
}
