package com.daldelin.weather.client.render;

import java.nio.FloatBuffer;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.system.MemoryUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reusable instanced quad renderer for billboard particle VFX.
 *
 * Layout:
 *   Attribute 0 — per-vertex quad position (3 floats)
 *   Attributes 1..N — per-instance, split across caller-specified attribute slots.
 *     Each slot gets glVertexAttribDivisor(slot, 1).
 *
 * Usage pattern:
 *   InstancedParticleRenderer r = new InstancedParticleRenderer(FLOATS_PER_INSTANCE);
 *   r.initGL(3, 1, 2, 1);           // call once
 *   // on each frame:
 *   r.upload(instanceArray, n);
 *   r.draw();
 *   // on shutdown:
 *   r.destroy();
 */
public class InstancedParticleRenderer {

    private static final Logger LOGGER = LoggerFactory.getLogger("DaldelinWeather");

    /** Default unit quad: two triangles, corners in [-0.5, 0.5]², facing +Z in local space. */
    public static final float[] DEFAULT_QUAD = {
        -0.5f, -0.5f, 0f,   0.5f, -0.5f, 0f,  -0.5f,  0.5f, 0f,
         0.5f, -0.5f, 0f,   0.5f,  0.5f, 0f,  -0.5f,  0.5f, 0f
    };

    private static final int QUAD_VERTEX_COUNT = 6; // two triangles

    private final int instanceFloats;   // total float count per instance
    private final float[] quadVertices; // per-vertex quad geometry

    private int vao            = 0;
    private int quadVbo        = 0;
    private int instanceVbo    = 0;
    private int activeInstanceCount = 0;
    private boolean glReady    = false;

    // Native upload buffer, grown on demand.
    private FloatBuffer uploadBuf;

    /**
     * @param instanceFloats  total float count per instance
     */
    public InstancedParticleRenderer(int instanceFloats) {
        this(instanceFloats, DEFAULT_QUAD);
    }

    /**
     * @param instanceFloats  total float count per instance
     * @param quadVertices    per-vertex quad geometry (3 floats per vertex)
     */
    public InstancedParticleRenderer(int instanceFloats, float[] quadVertices) {
        this.instanceFloats = instanceFloats;
        // The array is stored without copying. initGL uploads it, and draw derives the vertex
        // count from its length.
        this.quadVertices   = quadVertices;
    }

    /**
     * Allocate GL resources. Must be called on the render thread.
     *
     * @param attribSizes float-component count for each per-instance attribute slot,
     *                    starting at attribute index 1. Must sum to instanceFloats.
     *                    e.g. {@code initGL(3, 1, 2, 1)} → 8 floats,
     *                    bound to attribute slots 1,2,3,4.
     */
    public void initGL(int... attribSizes) {
        // A second call is a no-op, even with different sizes.
        if (glReady) return;

        int sum = 0;
        for (int s : attribSizes) sum += s;
        // On a mismatch nothing is allocated and glReady stays false, so upload, draw and destroy
        // all return immediately.
        if (sum != instanceFloats) {
            LOGGER.error("[InstancedParticleRenderer] attribSizes sum {} != instanceFloats {}",
                    sum, instanceFloats);
            return;
        }

        int quadVertexCount   = quadVertices.length / 3;
        // For example, 8 floats per instance give a 32-byte stride.
        int instanceStride    = instanceFloats * 4; // bytes

        vao = GL30.glGenVertexArrays();
        GL30.glBindVertexArray(vao);

        // Quad attrib (location=0, non-instanced)
        quadVbo = GL15.glGenBuffers();
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, quadVbo);
        GL15.glBufferData(GL15.GL_ARRAY_BUFFER, quadVertices, GL15.GL_STATIC_DRAW);
        // The pointer records the buffer bound at this moment, so each VBO must be bound before
        // its own attribute pointers are set.
        GL20.glVertexAttribPointer(0, 3, GL11.GL_FLOAT, false, 0, 0L);
        GL20.glEnableVertexAttribArray(0);

        // Instance attribs (locations 1..N, instanced); initial room for 4096 instances
        instanceVbo = GL15.glGenBuffers();
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, instanceVbo);
        // Initial room for 4096 instances. upload respecifies the whole store each time.
        GL15.glBufferData(GL15.GL_ARRAY_BUFFER, (long) instanceStride * 4096L, GL15.GL_DYNAMIC_DRAW);

        int offset = 0; // float offset within instance
        for (int i = 0; i < attribSizes.length; i++) {
            int location = i + 1;
            int size     = attribSizes[i];
            // The offset is converted to bytes: sizes 3, 1, 2 start at bytes 0, 12 and 16.
            GL20.glVertexAttribPointer(location, size, GL11.GL_FLOAT, false, instanceStride, (long) offset * 4L);
            GL20.glEnableVertexAttribArray(location);
            // A divisor of 1 advances these attributes once per instance instead of once per
            // vertex.
            GLCompat.vertexAttribDivisor(location, 1);
            offset += size;
        }

        GL30.glBindVertexArray(0);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);

        glReady = true;
    }

    /**
     * Upload per-instance data to the GPU.
     *
     * @param data  pre-normalised float array (caller fills and culls)
     * @param count number of valid instances in data[0 .. count * instanceFloats - 1]
     */
    public void upload(float[] data, int count) {
        if (!glReady) return;
        // Stored before the zero check so that upload(data, 0) makes draw skip.
        activeInstanceCount = count;
        if (count == 0) return;

        // data must hold at least this many floats, otherwise put throws.
        int floats = count * instanceFloats;

        // Grow the upload buffer only when needed.
        if (uploadBuf == null || uploadBuf.capacity() < floats) {
            // Holds at least 4096 floats. The old buffer is freed only after the new one is
            // allocated.
            FloatBuffer newBuf = MemoryUtil.memAllocFloat(Math.max(floats, 4096));
            if (uploadBuf != null) MemoryUtil.memFree(uploadBuf);
            uploadBuf = newBuf;
        }

        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, instanceVbo);
        uploadBuf.clear();
        uploadBuf.put(data, 0, floats);
        uploadBuf.flip();
        // Orphan and re-upload the instance buffer.
        GL15.glBufferData(GL15.GL_ARRAY_BUFFER, uploadBuf, GL15.GL_DYNAMIC_DRAW);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);
    }

    /**
     * Issue the instanced draw call.
     * The appropriate shader must be bound before calling this.
     */
    public void draw() {
        if (!glReady || activeInstanceCount == 0) return;
        GL30.glBindVertexArray(vao);
        // The vertex count follows quadVertices, so custom geometry may have other than 6
        // vertices.
        GLCompat.drawArraysInstanced(GL11.GL_TRIANGLES, 0, quadVertices.length / 3, activeInstanceCount);
        GL30.glBindVertexArray(0);
    }

    /**
     * Delete all GL resources.
     */
    public void destroy() {
        if (!glReady) return;
        GL30.glBindVertexArray(0);
        if (instanceVbo != 0) { GL15.glDeleteBuffers(instanceVbo); instanceVbo = 0; }
        if (quadVbo     != 0) { GL15.glDeleteBuffers(quadVbo);     quadVbo     = 0; }
        if (vao         != 0) { GL30.glDeleteVertexArrays(vao);    vao         = 0; }
        // Native memory is not garbage-collected, so it must be freed here.
        if (uploadBuf   != null) { MemoryUtil.memFree(uploadBuf); uploadBuf = null; }
        glReady = false;
    }

    public boolean isReady()              { return glReady; }
    public int     getActiveCount()       { return activeInstanceCount; }
    public int     getInstanceFloats()    { return instanceFloats; }
}
