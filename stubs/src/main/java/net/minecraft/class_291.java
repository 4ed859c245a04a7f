// Stand-in for Minecraft 1.21.1 VertexBuffer (intermediary class_291): only what the mod uses.
package net.minecraft;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL30;

public class class_291 implements AutoCloseable {
    private final int usage, vao = GL30.glGenVertexArrays(), vbo = GL15.glGenBuffers(), ebo = GL15.glGenBuffers();
    private static final int[] QUAD = {0, 1, 2, 2, 3, 0};
    private class_293.class_5596 mode;
    private int indexCount;

    public class_291(class_8555 usage) { this.usage = usage.glUsage; }

    public void method_1353() { GL30.glBindVertexArray(vao); }

    public static void method_1354() {
        GL30.glBindVertexArray(0);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);
    }

    /**
     * Unlike vanilla, which takes its index buffer from RenderSystem's shared sequential buffers
     * when none is sorted, this stub builds a fresh index array on each upload and stores it in
     * its own element buffer.
     */
    public void method_1352(class_9801 built) {
        class_9801.class_4574 p = built.method_60822();
        GL30.glBindVertexArray(vao);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vbo);
        GL15.glBufferData(GL15.GL_ARRAY_BUFFER, built.method_60818(), usage);
        p.comp_749().setupState();
        mode = p.comp_752();
        indexCount = mode.indexCount(p.comp_750());
        // Quads become triangles 0-1-2, 2-3-0; other modes draw their vertices in order.
        int[] indices = new int[indexCount];
        for (int i = 0; i < indexCount; i++) {
            indices[i] = mode == class_293.class_5596.field_27382 ? i / 6 * 4 + QUAD[i % 6] : i;
        }
        GL15.glBindBuffer(GL15.GL_ELEMENT_ARRAY_BUFFER, ebo);
        GL15.glBufferData(GL15.GL_ELEMENT_ARRAY_BUFFER, indices, usage);
        built.close();
    }

    public void method_35665() { GL11.glDrawElements(mode.glMode, indexCount, GL11.GL_UNSIGNED_INT, 0L); }

    public void method_34427(Matrix4f modelView, Matrix4f projection, class_5944 program) {
        program.method_60897(mode, modelView, projection, class_310.method_1551().method_22683());
        program.method_34586();
        method_35665();
        program.method_34585();
    }

    @Override public void close() {
        GL15.glDeleteBuffers(vbo);
        GL15.glDeleteBuffers(ebo);
        GL30.glDeleteVertexArrays(vao);
    }

    public enum class_8555 {
        field_44793(GL15.GL_STATIC_DRAW), field_44794(GL15.GL_DYNAMIC_DRAW);
        final int glUsage;
        class_8555(int glUsage) { this.glUsage = glUsage; }
    }
}
