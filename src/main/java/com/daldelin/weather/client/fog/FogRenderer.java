package com.daldelin.weather.client.fog;

import com.mojang.blaze3d.systems.RenderSystem;
import com.daldelin.weather.client.render.GLCompat;
import com.daldelin.weather.client.render.WeatherRenderPipeline;
import com.daldelin.weather.client.util.HeightmapCache;

import java.nio.FloatBuffer;

import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.minecraft.class_243;
import net.minecraft.class_310;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.system.MemoryUtil;

/**
 * Renders billboard fog particles as instanced quads using GL_TRIANGLES.
 * Regenerates instance data when the camera moves more than 3.5 blocks on either axis.
 */
public class FogRenderer {

    // Full quad: 2 triangles (6 verts) for GL_TRIANGLES.
    private static final float[] QUAD_VERTICES = {
        // Triangle 1: bottom-left, bottom-right, top-left
        -0.5f, -0.5f, 0.0f,
         0.5f, -0.5f, 0.0f,
        -0.5f,  0.5f, 0.0f,
        // Triangle 2: bottom-right, top-right, top-left
         0.5f, -0.5f, 0.0f,
         0.5f,  0.5f, 0.0f,
        -0.5f,  0.5f, 0.0f,
    };
    /**
     * Must equal QUAD_VERTICES.length / 3; it is the vertex count of each instanced draw.
     */
    private static final int QUAD_VERTEX_COUNT = 6;

    // 5 floats per instance: x, y, z, scale, opacity
    private static final int INSTANCE_FLOATS = 5;
    /**
     * Must match the attribute offsets 0, 12 and 16 set in initGL.
     */
    private static final int INSTANCE_STRIDE = INSTANCE_FLOATS * 4; // 20 bytes

    // Spacing between fog quads — larger = fewer instances
    private static final float SPACING = 7.0f;
    // Half-extent of the generated grid around the camera
    private static final float RADIUS = 55.0f;

    private static int vao = 0;
    private static int quadVbo = 0;
    private static int instanceVbo = 0;

    private static float[] instanceData;
    private static int instanceCount = 0;

    public static int instances() { return instanceCount; }
    private static FloatBuffer uploadBuf; // pre-allocated upload buffer

    // Regeneration tracking
    private static double lastGenX = Double.MAX_VALUE;
    private static double lastGenZ = Double.MAX_VALUE;
    private static float lastGenDensity = -1;
    private static float lastGenSpawnRadius = -1;
    private static boolean dirty = true;
    private static int regenFrames = 0;

    /**
     * Call when fog is toggled off to ensure instance data regenerates on toggle-on.
     */
    public static void invalidateGrid() {
        // MAX_VALUE makes the next squared distance overflow to infinity, so render regenerates
        // and also starts the 40-frame window; -1 likewise forces the density and radius checks.
        lastGenX = Double.MAX_VALUE;
        lastGenZ = Double.MAX_VALUE;
        lastGenDensity = -1;
        lastGenSpawnRadius = -1;
        dirty = true;
    }

    public static void render(WorldRenderContext context) {
        var mc = class_310.method_1551();
        // Skip rendering while either of these is null.
        if (mc.field_1687 == null || mc.field_1724 == null) return;
        // Stricter than the 0.001 in FogManager.isEnabled, so the last part of a fade-out draws
        // nothing.
        if (FogManager.getIntensity() < 0.005f) return;

        // Ensure shader is ready
        if (!FogShader.isReady()) {
            FogShader.init();
            // A failed init leaves the program at 0, and init is tried again on the next frame.
            if (!FogShader.isReady()) return;
        }

        class_243 camPos = context.camera().method_19326();

        float curDensity = FogManager.getIntensity(); // Already 0-1 intensity
        float curSpawnRadius = FogManager.getSpawnRadius();

        // Regenerate when camera moves >3.5 blocks, density changes, or spawn radius changes.
        double dx = camPos.field_1352 - lastGenX;
        double dz = camPos.field_1350 - lastGenZ;
        // A jump of more than 32 blocks in XZ keeps the grid regenerating for the next 40 frames.
        if (dx * dx + dz * dz > 32 * 32) {
            regenFrames = 40;
        }
        boolean needsRegen = Math.abs(dx) > 3.5 || Math.abs(dz) > 3.5
                || Math.abs(curDensity - lastGenDensity) > 0.05f
                || Math.abs(curSpawnRadius - lastGenSpawnRadius) > 5.0f;

        // Keep regenerating every frame for 40 frames after a large camera jump
        if (regenFrames > 0) {
            regenFrames--;
            needsRegen = true;
        }


        if (needsRegen) {
            generateFogGrid(camPos.field_1352, camPos.field_1350, mc);
            lastGenDensity = curDensity;
            lastGenSpawnRadius = curSpawnRadius;
            dirty = true;
        }

        // Returns before any GL setup; dirty stays set, so the data uploads once instances exist.
        if (instanceCount == 0) return;

        // Initialize GL resources on first use
        if (vao == 0) initGL();

        // GL state for transparent billboards
        RenderSystem.enableBlend();
        // Premultiplied alpha: ONE / ONE_MINUS_SRC_ALPHA for both color and alpha.
        RenderSystem.blendFuncSeparate(
            GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA,
            GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA
        );
        // Depth writes are off so overlapping translucent quads do not hide each other; culling is
        // off so quads draw whatever their winding as seen from the camera.
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();

        GL30.glBindVertexArray(vao);

        // Upload instance data only when it changed (buffer persists across frames)
        if (dirty) {
            int neededFloats = instanceCount * INSTANCE_FLOATS;
            // The buffer is off-heap and only grows; the old one is freed after the new one is
            // allocated.
            if (uploadBuf == null || uploadBuf.capacity() < neededFloats) {
                FloatBuffer newBuf = MemoryUtil.memAllocFloat(neededFloats);
                if (uploadBuf != null) MemoryUtil.memFree(uploadBuf);
                uploadBuf = newBuf;
            }
            uploadBuf.clear();
            // flip sets the limit to neededFloats, so glBufferData uploads only this frame's
            // instances, not the whole capacity.
            uploadBuf.put(instanceData, 0, neededFloats).flip();
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, instanceVbo);
            GL15.glBufferData(GL15.GL_ARRAY_BUFFER, uploadBuf, GL15.GL_DYNAMIC_DRAW);
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);
            dirty = false;
        }

        GL20.glUseProgram(FogShader.getProgramId());
        // Unit 0 matches the u_depth_texture sampler value set in FogShader.setUniforms.
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        // Prefer the saved depth texture, falling back to the main framebuffer's depth attachment
        int fogDepth = WeatherRenderPipeline.getSavedDepthTexture();
        int depthTex = fogDepth != 0 ? fogDepth : mc.method_1522().method_30278();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, depthTex);

        // Must follow glUseProgram, since glUniform calls apply to the bound program.
        FogShader.setUniforms(WeatherRenderPipeline.sharedMVP,
                camPos.field_1352, camPos.field_1351, camPos.field_1350,
                FogManager.getTime(), FogManager.getWindOffsetX(), FogManager.getWindOffsetZ(),
                WeatherRenderPipeline.camRightX, WeatherRenderPipeline.camRightY, WeatherRenderPipeline.camRightZ,
                WeatherRenderPipeline.camUpX, WeatherRenderPipeline.camUpY, WeatherRenderPipeline.camUpZ);

        GLCompat.drawArraysInstanced(GL11.GL_TRIANGLES, 0, QUAD_VERTEX_COUNT, instanceCount);

        GL30.glBindVertexArray(0);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);

        // Restore GL state
        RenderSystem.defaultBlendFunc();
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
    }

    /**
     * Generate fog billboard instance data on a fixed world grid.
     * Quads snap to grid cells so they stay anchored in world space and don't
     * float with the camera.
     */
    private static void generateFogGrid(double cx, double cz, class_310 mc) {
        float fogIntensity = FogManager.getIntensity();
        float fogCeiling = FogManager.getFogCeiling(); // Absolute Y

        float density = fogIntensity * 0.035f;

        // Snap to fixed world grid so positions don't follow camera
        float baseX = (float) (Math.floor(cx / SPACING) * SPACING);
        float baseZ = (float) (Math.floor(cz / SPACING) * SPACING);

        // ceil(110 / 7) = 16 cells per side, 256 cells in all; maxInstances counts floats (256 × 5
        // = 1280), and the array only grows.
        int gridSize = (int) Math.ceil(RADIUS * 2 / SPACING);
        int maxInstances = gridSize * gridSize * INSTANCE_FLOATS;
        if (instanceData == null || instanceData.length < maxInstances) {
            instanceData = new float[maxInstances];
        }
        float[] data = instanceData;
        int count = 0;

        for (int ix = 0; ix < gridSize; ix++) {
            for (int iz = 0; iz < gridSize; iz++) {
                // Grid-anchored cell position
                float visX = baseX - RADIUS + ix * SPACING;
                float visZ = baseZ - RADIUS + iz * SPACING;

                // Hashes from the cell position so they're stable per world location
                float h1 = hash(Float.floatToIntBits(visX * 73.1f), Float.floatToIntBits(visZ * 179.3f));
                float h2 = hash(Float.floatToIntBits(visX * 37.7f), Float.floatToIntBits(visZ * 113.9f));
                float h3 = hash(Float.floatToIntBits(visX * 59.3f), Float.floatToIntBits(visZ * 97.1f));

                // Patch noise for minor density variation
                float patchHash = hash(Float.floatToIntBits(visX * 0.007f), Float.floatToIntBits(visZ * 0.007f));
                // patchHash scales density by 0.6 to 1.4. At intensity 1 the keep threshold
                // (localDensity × 20) is 0.42 to 0.98; at intensity 0.5 it is half that.
                float localDensity = density * (0.6f + patchHash * 0.8f);

                // Cull: only keep the cell if its hash is within the scaled density
                if (h1 > localDensity * 20.0f) continue;

                // Wider quads at lower intensity — fewer instances still cover the area
                float baseScale = 14.0f + (1.0f - fogIntensity) * 8.0f;

                // At intensity 1 scale spans 14 to 22; at intensity 0 it spans 22 to 30.
                float scale = baseScale + h2 * 8.0f;
                // Opacity floor plus an intensity-dependent boost
                float baseOpacity = 0.05f + fogIntensity * 0.15f;
                // At intensity 1 opacity spans 0.2 to 0.4; at intensity 0 it is fixed at 0.05.
                float opacity = baseOpacity + h3 * fogIntensity * 0.2f;

                // Query terrain surface from heightmap cache so wisps hug the ground
                int terrainY = HeightmapCache.getTopY(
                        (int) visX, (int) visZ);
                // Lift the quad above the terrain by its half height plus a random offset
                float halfHeight = scale * 0.35f * 0.5f;
                // E.g. scale 20 gives halfHeight 3.5, so the quad centre sits 3.5 to 8.5 blocks
                // above the terrain.
                float wy = terrainY + halfHeight + h2 * 5.0f;

                // Skip particles floating high above fog ceiling
                if (wy > fogCeiling + 10.0f) continue;

                int base = count * INSTANCE_FLOATS;
                // Jitter of up to 0.4 × SPACING = 2.8 blocks inside the cell; the five writes must
                // keep the x, y, z, scale, opacity order used in initGL.
                data[base]     = visX + h1 * SPACING * 0.4f;
                data[base + 1] = wy;
                data[base + 2] = visZ + h3 * SPACING * 0.4f;
                data[base + 3] = scale;
                data[base + 4] = opacity;
                count++;
            }
        }

        // Only the first count × 5 floats are valid; the rest of the array holds older data.
        instanceCount = count;
        // Regeneration distance is measured from this camera position, not from the snapped grid
        // base.
        lastGenX = cx;
        lastGenZ = cz;
    }

    private static float hash(int a, int b) {
        // int multiplication wraps on overflow; masking the sign bit maps the result to [0, 1].
        int n = a * 73856093 ^ b * 19349663;
        n = (n << 13) ^ n;
        n = n * (n * n * 15731 + 789221) + 1376312589;
        return (n & 0x7fffffff) / (float) 0x7fffffff;
    }

    public static void destroy() {
        // Each handle is zeroed after deletion, so a second call does nothing; invalidateGrid
        // leaves dirty set so data uploads again after initGL recreates the buffers.
        if (vao != 0)         { GL30.glDeleteVertexArrays(vao); vao = 0; }
        if (quadVbo != 0)     { GL15.glDeleteBuffers(quadVbo); quadVbo = 0; }
        if (instanceVbo != 0) { GL15.glDeleteBuffers(instanceVbo); instanceVbo = 0; }
        if (uploadBuf != null) { MemoryUtil.memFree(uploadBuf); uploadBuf = null; }
        instanceData = null; instanceCount = 0;
        invalidateGrid();
    }

    private static void initGL() {
        vao = GL30.glGenVertexArrays();
        // The VAO records the attribute pointers and divisors below, including which buffer each
        // one reads from.
        GL30.glBindVertexArray(vao);

        // Static quad vertices (loc 0)
        quadVbo = GL15.glGenBuffers();
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, quadVbo);
        GL15.glBufferData(GL15.GL_ARRAY_BUFFER, QUAD_VERTICES, GL15.GL_STATIC_DRAW);
        // Location 0 has no divisor, so it advances per vertex; it must match in_vertex as bound
        // in FogShader.
        GL20.glVertexAttribPointer(0, 3, GL11.GL_FLOAT, false, 0, 0L);
        GL20.glEnableVertexAttribArray(0);

        // Instance data (locs 1, 2, 3)
        instanceVbo = GL15.glGenBuffers();
        // No data store yet; render allocates it on the first upload.
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, instanceVbo);

        // in_position (vec3): offset 0
        GL20.glVertexAttribPointer(1, 3, GL11.GL_FLOAT, false, INSTANCE_STRIDE, 0L);
        GL20.glEnableVertexAttribArray(1);
        // Divisor 1 advances these attributes once per instance rather than per vertex.
        GLCompat.vertexAttribDivisor(1, 1);

        // in_scale (float): offset 12
        GL20.glVertexAttribPointer(2, 1, GL11.GL_FLOAT, false, INSTANCE_STRIDE, 12L);
        GL20.glEnableVertexAttribArray(2);
        GLCompat.vertexAttribDivisor(2, 1);

        // in_opacity (float): offset 16
        GL20.glVertexAttribPointer(3, 1, GL11.GL_FLOAT, false, INSTANCE_STRIDE, 16L);
        GL20.glEnableVertexAttribArray(3);
        GLCompat.vertexAttribDivisor(3, 1);

        GL30.glBindVertexArray(0);
        // Unbinding GL_ARRAY_BUFFER after the VAO does not detach the pointers already recorded.
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);
    }
}
