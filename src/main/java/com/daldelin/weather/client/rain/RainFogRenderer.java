/*
 * Draws grounded rain fog as instanced quads spread over a ring 30 to 60 blocks around the camera.
 * render rebuilds a per-instance array of position, size and opacity when the camera moves more
 * than 3 blocks or wetness changes by more than 0.05. That array is uploaded to the GPU only after
 * such a rebuild. initGL builds, on first use, a vertex array that pairs one shared six-vertex
 * quad with the per-instance buffer, and setUniforms feeds camera, matrix and colour values to the
 * fog program. destroy frees GPU and native memory and resets the change trackers so the next
 * render starts fresh.
 */
package com.daldelin.weather.client.rain;

import com.mojang.blaze3d.systems.RenderSystem;
import com.daldelin.weather.client.WeatherManager;
import com.daldelin.weather.client.fog.FogShader;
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
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

/**
 * Renders billboard fog patches in a ring around the camera, placed on top of
 * the terrain heightmap.
 * <p>
 * Patches fade in and out across the ring and only render while the global
 * wet value is at least 0.05.
 */
public final class RainFogRenderer {

    private RainFogRenderer() {}

    /**
     * Two triangles forming a unit square centred at the origin; their six vertices match the
     * vertex count of 6 passed to the instanced draw.
     */
    private static final float[] QUAD = {
        -0.5f, -0.5f, 0,  0.5f, -0.5f, 0, -0.5f, 0.5f, 0,
         0.5f, -0.5f, 0,  0.5f,  0.5f, 0, -0.5f, 0.5f, 0,
    };

    private static final int   IF        = 5;  // xyz + size + opacity

    private static final float SPACING   = 6.0f;   // grid spacing in blocks

    // Patches only spawn in the ring between INNER and OUTER blocks from the camera
    private static final float INNER     = 30.0f;
    private static final float OUTER     = 60.0f;
    /**
     * Squared radii let generateGrid reject cells by comparing squared distances, so the square
     * root is only taken for cells inside the ring.
     */
    private static final float INNER_SQ  = INNER * INNER;
    private static final float OUTER_SQ  = OUTER * OUTER;

    private static int vao, quadVbo, instanceVbo;
    /**
     * Grown but never shrunk by generateGrid; only the first instanceCount * IF floats are valid,
     * anything past that is stale.
     */
    private static float[] instanceData;
    private static int instanceCount = 0;
    /**
     * Native memory from MemoryUtil lives outside the Java heap, so it is freed explicitly on
     * resize in render and in destroy.
     */
    private static FloatBuffer uploadBuf = null;

    /**
     * Starting far away and at -1 makes the change test in render pass on the first frame, and
     * again after destroy, forcing an initial grid build.
     */
    private static double lastX = Double.MAX_VALUE, lastZ = Double.MAX_VALUE;
    private static float lastWetness = -1f;
    /**
     * Cleared only after a successful upload, so a grid rebuilt on a frame that returns early is
     * still uploaded on a later frame.
     */
    private static boolean dirty = true;

    private static int uMvp = -1, uCamPos, uTime, uDepth, uColor, uWind, uRight, uUp, uNearFar;
    private static int uFogCeiling, uSpawnRadius;
    /**
     * Program id 0 is never a created program, so the first render always reads the uniform
     * locations.
     */
    private static int cachedProgramId = 0;

    public static void render(WorldRenderContext context) {
        float wetness = WetManager.getWetness();
        // Below the threshold nothing is rebuilt or drawn; the old grid and GPU buffer are kept
        // until wetness rises again.
        if (wetness < 0.05f) return;

        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null) return;

        if (!FogShader.isReady()) {
            // One init attempt per frame; if the shader is still not ready the frame is skipped
            // and init is retried next frame.
            FogShader.init();
            if (!FogShader.isReady()) return;
        }

        // Re-cache uniforms if the program changed
        int currentProgram = FogShader.getProgramId();
        if (currentProgram != cachedProgramId) {
            cacheUniforms();
            cachedProgramId = currentProgram;
        }

        class_243 cam = context.camera().method_19326();
        float time = WeatherManager.getTime();

        // Regenerate grid on significant camera movement or wetness change
        if (Math.abs(cam.field_1352 - lastX) > 3 || Math.abs(cam.field_1350 - lastZ) > 3
                || Math.abs(wetness - lastWetness) > 0.05f) {
            generateGrid(cam.field_1352, cam.field_1350, wetness, mc);
            lastWetness = wetness;
            dirty = true;
        }

        // An empty ring returns before initGL, so no GL objects exist until there is something to
        // draw.
        if (instanceCount == 0) return;

        if (vao == 0) initGL();

        GL30.glBindVertexArray(vao);

        // Upload only when dirty (grid changed)
        if (dirty) {
            int needed = instanceCount * IF;
            // Example: 150 instances need 750 floats; a larger buffer is allocated before the old
            // one is freed, and a big enough one is reused.
            if (uploadBuf == null || uploadBuf.capacity() < needed) {
                FloatBuffer newBuf = MemoryUtil.memAllocFloat(needed);
                if (uploadBuf != null) MemoryUtil.memFree(uploadBuf);
                uploadBuf = newBuf;
            }
            uploadBuf.clear();
            uploadBuf.put(instanceData, 0, needed);
            // flip sets the limit to exactly the valid floats, so glBufferData uploads none of the
            // stale tail.
            uploadBuf.flip();

            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, instanceVbo);
            GL15.glBufferData(GL15.GL_ARRAY_BUFFER, uploadBuf, GL15.GL_DYNAMIC_DRAW);
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);
            dirty = false;
        }

        RenderSystem.enableBlend();
        // Source factor ONE adds the shader's colour unscaled by its alpha, so the output is
        // blended as premultiplied alpha.
        RenderSystem.blendFuncSeparate(GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA,
                GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA);
        // Depth writes are off so the translucent patches don't occlude each other; the mask is
        // restored to true after the draw.
        RenderSystem.depthMask(false);

        GL20.glUseProgram(FogShader.getProgramId());

        // Prefer the saved depth texture, fall back to the main framebuffer's depth attachment
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        int rainFogDepth = WeatherRenderPipeline.getSavedDepthTexture();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D,
            rainFogDepth != 0 ? rainFogDepth : mc.method_1522().method_30278());

        setUniforms(cam, mc, time);

        // Six vertices per instance, with attributes 1 to 3 read once per instance from
        // instanceVbo.
        GLCompat.drawArraysInstanced(GL11.GL_TRIANGLES, 0, 6, instanceCount);

        GL30.glBindVertexArray(0);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
        RenderSystem.defaultBlendFunc();
        RenderSystem.depthMask(true);
    }

    /** Regenerate grid with radial density falloff around camera. */
    private static void generateGrid(double cx, double cz, float wetness, class_310 mc) {
        // Snapping to multiples of 6 keeps cell positions fixed in world space, so a cell hashes
        // to the same patch on every rebuild. Example: cx=17.3 gives floor(2.88)=2 and baseX=12.
        float baseX = (float) (Math.floor(cx / SPACING) * SPACING);
        float baseZ = (float) (Math.floor(cz / SPACING) * SPACING);

        // ceil(120 / 6) = 20, so 400 cells are tested and the array is sized for 2000 floats.
        int gridSize = (int) Math.ceil(OUTER * 2 / SPACING);
        int maxInstances = gridSize * gridSize * IF;

        if (instanceData == null || instanceData.length < maxInstances) {
            instanceData = new float[maxInstances];
        }

        float[] data = instanceData;
        int count = 0;

        for (int ix = 0; ix < gridSize; ix++) {
            for (int iz = 0; iz < gridSize; iz++) {
                // With baseX=12 this runs from -48 to 66 in steps of 6, covering the camera's x of
                // 17.3 plus or minus 60.
                float wx = baseX - OUTER + ix * SPACING;
                float wz = baseZ - OUTER + iz * SPACING;

                float dx = wx - (float) cx;
                float dz = wz - (float) cz;
                float distSq = dx * dx + dz * dz;

                if (distSq < INNER_SQ || distSq > OUTER_SQ) continue;

                float dist = (float) Math.sqrt(distSq);

                // Hash-based variation
                float h1 = hash(Float.floatToIntBits(wx * 73.1f), Float.floatToIntBits(wz * 179.3f));
                float h2 = hash(Float.floatToIntBits(wx * 37.7f), Float.floatToIntBits(wz * 113.9f));
                float h3 = hash(Float.floatToIntBits(wx * 59.3f), Float.floatToIntBits(wz * 97.1f));

                // Wetness-based skip — h1 lies in [0, 1], so patches are only
                // skipped while wetness * 1.5 is below 1
                if (h1 > wetness * 1.5f) continue;

                // Radial density: fades in from 30 to 45, fades out from 45 to 60
                float r1 = smoothstep(30f, 45f, dist);
                float r2 = 1f - smoothstep(45f, 60f, dist);
                // Example: at dist 37.5, r1=0.5 and r2=1, giving 0.5; at 45 both are 1; at 30 or
                // 60 the fade is 0, so the ring edges are invisible.
                float radialFade = r1 * r2;

                float scale = 12.0f + h2 * 16.0f;
                // Example: h2=0.5 gives scale 20; h3=0.5 with fade 0.5 and wetness 1 gives 0.12 *
                // 0.5 = 0.06 opacity.
                float opacity = (0.06f + h3 * 0.12f) * radialFade * wetness;

                // Place at terrain surface + small offset to hover above ground
                // Using topY + half-height ensures fog starts above terrain/foundation
                // instead of intersecting it horizontally from one side
                int terrainY = HeightmapCache.getTopY((int) wx, (int) wz);
                float halfH = scale * 0.35f * 0.5f;
                // With scale 20 (h2=0.5), halfH is 3.5 and h2 * 8 adds 4, so the patch centre sits
                // 7.5 blocks above terrainY.
                float wy = terrainY + halfH + h2 * 8.0f;

                int b = count * IF;
                // The jitter is always positive, up to 2.4 blocks, shifting patches off the exact
                // grid corners.
                data[b]   = wx + (h1 * SPACING * 0.4f);
                data[b+1] = wy;
                data[b+2] = wz + (h3 * SPACING * 0.4f);
                data[b+3] = scale;
                data[b+4] = opacity;
                count++;
            }
        }

        // lastX and lastZ are recorded here, while lastWetness is recorded by the caller.
        instanceCount = count;
        lastX = cx;
        lastZ = cz;
    }

    private static void setUniforms(class_243 cam, class_310 mc, float time) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            // The 16 floats come from the thread's MemoryStack and are released when the try block
            // ends.
            FloatBuffer buf = stack.mallocFloat(16);
            WeatherRenderPipeline.sharedMVP.get(buf);
            buf.rewind();
            GL20.glUniformMatrix4fv(uMvp, false, buf);
        }
        GL20.glUniform3f(uCamPos, (float)cam.field_1352, (float)cam.field_1351, (float)cam.field_1350);
        GL20.glUniform1f(uTime, time);
        // Unit 0 matches the GL_TEXTURE0 binding of the depth texture in render.
        GL20.glUniform1i(uDepth, 0);

        // Cool white-blue fog
        float sky = Math.max(0.15f, WeatherRenderPipeline.skyBrightness);
        GL20.glUniform3f(uColor, 0.58f * sky, 0.62f * sky, 0.72f * sky);

        GL20.glUniform2f(uWind, 0f, 0f); // No wind drift on grounded fog
        GL20.glUniform1f(uFogCeiling, 1000f); // No ceiling fade for grounded fog
        GL20.glUniform1f(uSpawnRadius, 80f);

        GL20.glUniform3f(uRight, WeatherRenderPipeline.camRightX,
            WeatherRenderPipeline.camRightY, WeatherRenderPipeline.camRightZ);
        GL20.glUniform3f(uUp, WeatherRenderPipeline.camUpX,
            WeatherRenderPipeline.camUpY, WeatherRenderPipeline.camUpZ);
        GL20.glUniform2f(uNearFar, WeatherRenderPipeline.sharedNear, WeatherRenderPipeline.sharedFar);
    }

    private static float smoothstep(float edge0, float edge1, float x) {
        float t = Math.max(0, Math.min(1, (x - edge0) / (edge1 - edge0)));
        // t is clamped to [0, 1] and then shaped as 3t² - 2t³, so the fade starts and ends with
        // zero slope.
        return t * t * (3 - 2 * t);
    }

    private static float hash(int a, int b) {
        // Java int overflow wraps, so these products scramble the bits deterministically. Masking
        // the sign bit and dividing maps the result into [0, 1].
        int n = a * 73856093 ^ b * 19349663;
        n = (n << 13) ^ n;
        n = n * (n * n * 15731 + 789221) + 1376312589;
        return (n & 0x7fffffff) / (float) 0x7fffffff;
    }

    private static void cacheUniforms() {
        int program = FogShader.getProgramId();
        // A name the program lacks yields -1, and GL ignores uniform calls at location -1.
        uMvp    = GL20.glGetUniformLocation(program, "u_mvp");
        uCamPos = GL20.glGetUniformLocation(program, "u_camera_pos");
        uTime   = GL20.glGetUniformLocation(program, "u_time");
        uDepth  = GL20.glGetUniformLocation(program, "u_depth_texture");
        uColor  = GL20.glGetUniformLocation(program, "u_fog_color");
        uWind   = GL20.glGetUniformLocation(program, "u_wind_offset");
        uRight  = GL20.glGetUniformLocation(program, "u_camera_right");
        uUp     = GL20.glGetUniformLocation(program, "u_camera_up");
        uNearFar = GL20.glGetUniformLocation(program, "u_near_far");
        uFogCeiling = GL20.glGetUniformLocation(program, "u_fog_ceiling");
        uSpawnRadius = GL20.glGetUniformLocation(program, "u_spawn_radius");
    }

    /** Must be called while the GL context is active. */
    public static void destroy() {
        // Each handle is checked and zeroed, so destroy is harmless before initGL or when called
        // twice.
        if (vao != 0)         { GL30.glDeleteVertexArrays(vao); vao = 0; }
        if (quadVbo != 0)     { GL15.glDeleteBuffers(quadVbo); quadVbo = 0; }
        if (instanceVbo != 0) { GL15.glDeleteBuffers(instanceVbo); instanceVbo = 0; }
        instanceData = null; instanceCount = 0;
        if (uploadBuf != null) { MemoryUtil.memFree(uploadBuf); uploadBuf = null; }
        // Resetting the trackers and program id forces a grid rebuild and a uniform re-cache on
        // the next render.
        lastX = Double.MAX_VALUE; lastZ = Double.MAX_VALUE; lastWetness = -1f;
        dirty = true; uMvp = -1; cachedProgramId = 0;
    }

    private static void initGL() {
        vao = GL30.glGenVertexArrays();
        GL30.glBindVertexArray(vao);

        quadVbo = GL15.glGenBuffers();
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, quadVbo);
        GL15.glBufferData(GL15.GL_ARRAY_BUFFER, QUAD, GL15.GL_STATIC_DRAW);
        GL20.glVertexAttribPointer(0, 3, GL11.GL_FLOAT, false, 0, 0L);
        GL20.glEnableVertexAttribArray(0);

        instanceVbo = GL15.glGenBuffers();
        // No data goes in here. The pointers below record this buffer in the vertex array, so
        // later glBufferData calls in render replace its contents without redefining the layout.
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, instanceVbo);

        // The stride is IF * 4 = 20 bytes, and offsets 0, 12 and 16 select xyz, size and opacity.
        // A divisor of 1 advances each attribute once per instance, not per vertex.
        GL20.glVertexAttribPointer(1, 3, GL11.GL_FLOAT, false, IF * 4, 0L);
        GL20.glEnableVertexAttribArray(1);
        GLCompat.vertexAttribDivisor(1, 1);

        GL20.glVertexAttribPointer(2, 1, GL11.GL_FLOAT, false, IF * 4, 12L);
        GL20.glEnableVertexAttribArray(2);
        GLCompat.vertexAttribDivisor(2, 1);

        GL20.glVertexAttribPointer(3, 1, GL11.GL_FLOAT, false, IF * 4, 16L);
        GL20.glEnableVertexAttribArray(3);
        GLCompat.vertexAttribDivisor(3, 1);

        GL30.glBindVertexArray(0);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);
    }
}
