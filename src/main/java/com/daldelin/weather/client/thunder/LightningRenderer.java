package com.daldelin.weather.client.thunder;

import com.mojang.blaze3d.systems.RenderSystem;
import com.daldelin.weather.client.render.ShaderProgram;
import com.daldelin.weather.client.render.WeatherRenderPipeline;

import java.util.List;

import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.minecraft.class_243;
import net.minecraft.class_310;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

/**
 * Renders active lightning bolts as VBO ribbon geometry + cloud glow.
 * Two parts:
 *   1. Cloud glow quads at bolt position (additive)
 *   2. Layered ribbons: outer glow (6), mid glow (3), core (1.5)
 * Skipped entirely when no bolts are active.
 */
public class LightningRenderer {

    /**
     * Must match the three attributes set up in initBoltGL: 3 for position, 1 for alpha and 1 for
     * edge.
     */
    private static final int FLOATS_PER_VERTEX = 5; // x, y, z, alpha, edge

    // Layered ribbon widths
    private static final float BOLT_WIDTH = 1.5f;    // Core
    private static final float MID_GLOW_WIDTH = 3.0f; // Mid glow
    private static final float GLOW_WIDTH = 6.0f;     // Outer glow
    /**
     * For example, a branch core is 1.5 * 0.6 = 0.9 wide before the distance scale is applied.
     */
    private static final float BRANCH_SCALE = 0.6f;   // Branches get 60% of main widths

    private static int vao = 0;
    private static int vbo = 0;

    private static ShaderProgram boltShader;

    /**
     * Grows to the largest frame seen and is reused after that, so there is no per-frame array
     * allocation.
     */
    private static float[] boltVertBuf = new float[0];
    // Native upload buffer reused every frame, grown only when too small
    private static java.nio.FloatBuffer boltUploadBuf;

    public static void renderBolts(WorldRenderContext context) {
        List<ThunderManager.LightningBolt> bolts = ThunderManager.getBolts();
        if (bolts.isEmpty()) return;

        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null) return;

        class_243 camPos = context.camera().method_19326();
        // All vertices are written relative to this camera position.
        float camX = (float) camPos.field_1352;
        float camY = (float) camPos.field_1351;
        float camZ = (float) camPos.field_1350;

        // Worst case: 6 vertices per segment per layer, 3 layers
        int maxVerts = 0;
        // Upper bound of 6 vertices per segment for each of the 3 layers. Faded bolts and skipped
        // segments write fewer, so idx can end below this but never above it.
        for (ThunderManager.LightningBolt b : bolts) {
            maxVerts += (b.pointCount - 1) * 6 * 3; // 3 layers
        }
        int needed = maxVerts * FLOATS_PER_VERTEX;
        if (boltVertBuf.length < needed) {
            boltVertBuf = new float[needed];
        }
        float[] vertices = boltVertBuf;
        int idx = 0;

        for (ThunderManager.LightningBolt bolt : bolts) {
            float boltAlpha = bolt.getAlpha();
            if (boltAlpha < 0.01f) continue;

            float widthScale = bolt.isBranch ? BRANCH_SCALE : 1.0f;

            // Distance-based LOD: thin out far bolts
            float dx = bolt.centerX - camX;
            float dz = bolt.centerZ - camZ;
            // Horizontal distance only, so bolt height does not affect LOD.
            float dist = (float) Math.sqrt(dx * dx + dz * dz);
            if (dist > 80) {
                // Distance LOD. At 160 blocks, distScale is 0.5, which halves both width and
                // alpha. At 400 blocks, the width scale is held at 0.25 and the alpha factor is
                // held at 0.4.
                float distScale = Math.max(80.0f / dist, 0.25f);
                widthScale *= distScale;
                boltAlpha *= Math.max(distScale, 0.4f);
            }

            // Layer 1: Outer glow (widest, faintest)
            idx = generateRibbon(vertices, idx, bolt, camX, camY, camZ,
                GLOW_WIDTH * widthScale, boltAlpha * 0.15f);

            // Layer 2: Mid glow
            idx = generateRibbon(vertices, idx, bolt, camX, camY, camZ,
                MID_GLOW_WIDTH * widthScale, boltAlpha * 0.4f);

            // Layer 3: Core (thinnest, brightest)
            idx = generateRibbon(vertices, idx, bolt, camX, camY, camZ,
                BOLT_WIDTH * widthScale, boltAlpha);
        }

        // Zero when every bolt has faded or every segment was skipped. Returning here means no
        // shader or GL objects are created until something is visible.
        int vertexCount = idx / FLOATS_PER_VERTEX;
        if (vertexCount == 0) return;

        // Lazy init shader
        if (boltShader == null) {
            boltShader = ShaderProgram.load(
                "assets/votiveweather/shaders/lightning.vsh",
                "assets/votiveweather/shaders/lightning.fsh",
                "in_position", "in_alpha", "in_edge");
            // A failed load leaves boltShader null, so loading is tried again on the next frame.
            if (boltShader == null) return;
        }

        // A vao of 0 means the GL objects are not yet created. destroy() resets it to 0 so they
        // are rebuilt lazily.
        if (vao == 0) initBoltGL();

        // Upload vertex data (reused buffer — no per-frame native alloc)
        GL30.glBindVertexArray(vao);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vbo);

        // Capacity and idx are both counted in floats. The new buffer is allocated before the old
        // one is freed, and the buffer only grows, never shrinks.
        if (boltUploadBuf == null || boltUploadBuf.capacity() < idx) {
            java.nio.FloatBuffer newBuf = org.lwjgl.system.MemoryUtil.memAllocFloat(idx);
            if (boltUploadBuf != null) org.lwjgl.system.MemoryUtil.memFree(boltUploadBuf);
            boltUploadBuf = newBuf;
        }
        boltUploadBuf.clear();
        // The flip sets the limit to idx, so glBufferData uploads only this frame's floats and not
        // stale data left from a larger earlier frame.
        boltUploadBuf.put(vertices, 0, idx).flip();
        GL15.glBufferData(GL15.GL_ARRAY_BUFFER, boltUploadBuf, GL15.GL_DYNAMIC_DRAW);

        // Render state
        RenderSystem.enableDepthTest();
        // Depth is tested but not written, so bolts stay hidden behind terrain without hiding one
        // another. Additive blending makes the draw order of overlapping layers irrelevant.
        RenderSystem.depthMask(false);
        RenderSystem.enableBlend();
        // Additive blend: GL_SRC_ALPHA + GL_ONE
        RenderSystem.blendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE);
        // Culling is off so both faces of the ribbons are drawn.
        RenderSystem.disableCull();

        boltShader.use();
        boltShader.setMatrix4("u_mvp", WeatherRenderPipeline.sharedMVP);
        // Bluish-white bolt color
        boltShader.setVec3("u_bolt_color", 0.9f, 0.92f, 1.0f);

        GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, vertexCount);

        GL30.glBindVertexArray(0);
        // Restore the default state so later rendering does not inherit additive blending or
        // disabled depth writes.
        RenderSystem.enableDepthTest();
        RenderSystem.enableCull();
        RenderSystem.depthMask(true);
        RenderSystem.defaultBlendFunc();
    }

    /**
     * Generate a ribbon mesh for one layer at the given width and alpha.
     * @return new write index
     */
    private static int generateRibbon(float[] out, int idx,
            ThunderManager.LightningBolt bolt, float camX, float camY, float camZ,
            float width, float alpha) {

        float[] pts = bolt.points;
        int n = bolt.pointCount;

        for (int i = 0; i < n - 1; i++) {
            float p1x = pts[i * 3],     p1y = pts[i * 3 + 1], p1z = pts[i * 3 + 2];
            float p2x = pts[(i+1) * 3], p2y = pts[(i+1) * 3 + 1], p2z = pts[(i+1) * 3 + 2];

            // Direction
            float dx = p2x - p1x, dy = p2y - p1y, dz = p2z - p1z;
            float dlenSq = dx * dx + dy * dy + dz * dz;
            // Segments whose two points nearly coincide are skipped before normalising, so there
            // is no near-zero division and no zero-area triangles.
            if (dlenSq < 1e-6f) continue;

            float dInv = fastInvSqrt(dlenSq);
            dx *= dInv; dy *= dInv; dz *= dInv;

            // Side vector: cross of segment direction with camera-to-midpoint vector
            float mx = (p1x + p2x) * 0.5f - camX;
            float my = (p1y + p2y) * 0.5f - camY;
            float mz = (p1z + p2z) * 0.5f - camZ;
            // The side vector is the cross product of the segment direction and the view ray to
            // the segment midpoint, so each ribbon turns its flat face toward the camera whatever
            // way the bolt leans.
            float sx = dy * mz - dz * my;
            float sy = dz * mx - dx * mz;
            float sz = dx * my - dy * mx;
            float slenSq = sx * sx + sy * sy + sz * sz;
            // When the camera looks almost straight along a segment, the cross product nearly
            // vanishes and no side direction exists, so that segment is dropped.
            if (slenSq < 1e-6f) continue;

            float sInv = fastInvSqrt(slenSq);
            sx *= sInv; sy *= sInv; sz *= sInv;

            // Segment-based width taper: thin at ends, wide in middle.
            float segProgress = (float) i / (n - 1); // 0=top, 1=bottom
            // Taper ramps over the first and last fifth of the bolt. With n = 11: i = 0 gives 30%
            // width, i = 1 gives 0.3 + 0.7*0.5 = 65%, and i = 2 reaches full width. Because i
            // stops at n - 2, the last segment gets 65%, not 30%.
            float taper = Math.min(segProgress * 5.0f, (1.0f - segProgress) * 5.0f);
            taper = Math.min(taper, 1.0f); // cap at 1.0
            // Ends narrow down to 30% of the full width
            float localWidth = width * (0.3f + 0.7f * taper);

            // Half the width goes to each side of the centre line, so the ribbon spans localWidth
            // in total.
            float w = localWidth * 0.5f;
            sx *= w; sy *= w; sz *= w;

            // Camera-relative positions
            float r1x = p1x - camX, r1y = p1y - camY, r1z = p1z - camZ;
            float r2x = p2x - camX, r2y = p2y - camY, r2z = p2z - camZ;

            // 2 triangles: 6 vertices, FLOATS_PER_VERTEX floats each
            // p1 left, p1 right, p2 left, p2 left, p1 right, p2 right

            // Vertex 1: p1 left
            out[idx++] = r1x - sx; out[idx++] = r1y - sy; out[idx++] = r1z - sz;
            // Edge is 0 on the left side and 1 on the right, giving the shader the vertex's
            // position across the ribbon.
            out[idx++] = alpha; out[idx++] = 0f;

            // Vertex 2: p1 right
            out[idx++] = r1x + sx; out[idx++] = r1y + sy; out[idx++] = r1z + sz;
            out[idx++] = alpha; out[idx++] = 1f;

            // Vertex 3: p2 left
            out[idx++] = r2x - sx; out[idx++] = r2y - sy; out[idx++] = r2z - sz;
            out[idx++] = alpha; out[idx++] = 0f;

            // Vertex 4: p2 left
            out[idx++] = r2x - sx; out[idx++] = r2y - sy; out[idx++] = r2z - sz;
            out[idx++] = alpha; out[idx++] = 0f;

            // Vertex 5: p1 right
            out[idx++] = r1x + sx; out[idx++] = r1y + sy; out[idx++] = r1z + sz;
            out[idx++] = alpha; out[idx++] = 1f;

            // Vertex 6: p2 right
            out[idx++] = r2x + sx; out[idx++] = r2y + sy; out[idx++] = r2z + sz;
            out[idx++] = alpha; out[idx++] = 1f;
        }

        return idx;
    }

    // --- Cloud glow billboard ---
    private static int glowVao = 0;
    private static int glowVbo = 0;
    private static ShaderProgram glowShader;
    private static float[] glowVertBuf = new float[0];
    // Native upload buffer reused every frame, grown only when too small
    private static java.nio.FloatBuffer glowUploadBuf;
    private static final int GLOW_FLOATS_PER_VERTEX = 5; // x,y,z,u,v
    private static final float GLOW_HALF_W = 160.0f;  // half width of the billboard
    private static final float GLOW_HALF_H = 80.0f;   // half height of the billboard

    /**
     * Render cloud glow billboards — camera-facing quads at each main bolt's center.
     * One per active main bolt. Brightness follows the strongest bolt alpha.
     */
    public static void renderCloudGlow(WorldRenderContext context) {
        List<ThunderManager.LightningBolt> bolts = ThunderManager.getBolts();
        if (bolts.isEmpty()) return;

        class_243 camPos = context.camera().method_19326();
        float camX = (float) camPos.field_1352;
        float camY = (float) camPos.field_1351;
        float camZ = (float) camPos.field_1350;

        // Camera vectors from WeatherRenderPipeline
        float rx = WeatherRenderPipeline.camRightX, ry = WeatherRenderPipeline.camRightY, rz = WeatherRenderPipeline.camRightZ;
        float ux = WeatherRenderPipeline.camUpX, uy = WeatherRenderPipeline.camUpY, uz = WeatherRenderPipeline.camUpZ;

        // Count main bolts (non-branch) for buffer allocation
        int maxGlowVerts = 0;
        for (ThunderManager.LightningBolt b : bolts) {
            // Only main bolts that are still visible get a glow quad of 6 vertices. Branches never
            // get one.
            if (!b.isBranch && b.getAlpha() > 0.01f) maxGlowVerts += 6;
        }
        if (maxGlowVerts == 0) return;

        int glowNeeded = maxGlowVerts * GLOW_FLOATS_PER_VERTEX;
        if (glowVertBuf.length < glowNeeded) {
            glowVertBuf = new float[glowNeeded];
        }
        float[] glowVerts = glowVertBuf;
        int gIdx = 0;
        float maxAlpha = 0f;

        for (ThunderManager.LightningBolt bolt : bolts) {
            if (bolt.isBranch) continue;
            float alpha = bolt.getAlpha();
            if (alpha < 0.01f) continue;
            maxAlpha = Math.max(maxAlpha, alpha);

            float cx = bolt.centerX - camX;
            float cy = bolt.centerY - camY;
            float cz = bolt.centerZ - camZ;

            // Wide horizontal + tall vertical billboard
            float hw = GLOW_HALF_W, hh = GLOW_HALF_H;

            // Billboard corners along camera right and up vectors
            // Quad centered at (cx,cy,cz)
            float blx = cx - rx * hw - ux * hh, bly = cy - ry * hw - uy * hh, blz = cz - rz * hw - uz * hh;
            // Corners are built along the camera right and up vectors, so the quad always faces
            // the viewer. It is 320 wide and 160 tall.
            float brx = cx + rx * hw - ux * hh, bry = cy + ry * hw - uy * hh, brz = cz + rz * hw - uz * hh;
            float tlx = cx - rx * hw + ux * hh, tly = cy - ry * hw + uy * hh, tlz = cz - rz * hw + uz * hh;
            float trx = cx + rx * hw + ux * hh, trY = cy + ry * hw + uy * hh, trz = cz + rz * hw + uz * hh;

            // V1: bottom-left
            gIdx = addGlowVert(glowVerts, gIdx, blx, bly, blz, 0, 0);
            // V2: bottom-right
            gIdx = addGlowVert(glowVerts, gIdx, brx, bry, brz, 1, 0);
            // V3: top-left
            gIdx = addGlowVert(glowVerts, gIdx, tlx, tly, tlz, 0, 1);
            // V4: bottom-right (same as V2)
            gIdx = addGlowVert(glowVerts, gIdx, brx, bry, brz, 1, 0);
            // V5: top-right
            gIdx = addGlowVert(glowVerts, gIdx, trx, trY, trz, 1, 1);
            // V6: top-left
            gIdx = addGlowVert(glowVerts, gIdx, tlx, tly, tlz, 0, 1);
        }

        int glowVertCount = gIdx / GLOW_FLOATS_PER_VERTEX;
        if (glowVertCount == 0) return;

        // Lazy init
        if (glowShader == null) {
            glowShader = ShaderProgram.load(
                "assets/votiveweather/shaders/cloud_glow.vsh",
                "assets/votiveweather/shaders/cloud_glow.fsh",
                "in_position", "in_uv");
            if (glowShader == null) return;
        }
        if (glowVao == 0) initGlowGL();

        // Upload (reused buffer — no per-frame native alloc)
        GL30.glBindVertexArray(glowVao);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, glowVbo);

        if (glowUploadBuf == null || glowUploadBuf.capacity() < gIdx) {
            java.nio.FloatBuffer newBuf = org.lwjgl.system.MemoryUtil.memAllocFloat(gIdx);
            if (glowUploadBuf != null) org.lwjgl.system.MemoryUtil.memFree(glowUploadBuf);
            glowUploadBuf = newBuf;
        }
        glowUploadBuf.clear();
        glowUploadBuf.put(glowVerts, 0, gIdx).flip();
        GL15.glBufferData(GL15.GL_ARRAY_BUFFER, glowUploadBuf, GL15.GL_DYNAMIC_DRAW);

        // State
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.enableBlend();
        RenderSystem.blendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE); // additive
        RenderSystem.disableCull();

        glowShader.use();
        glowShader.setMatrix4("u_mvp", WeatherRenderPipeline.sharedMVP);
        // Whitish glow tinted by the fog color
        float glowR = 0.6f + WeatherRenderPipeline.fogR * 0.4f;
        // Each channel is 0.6 plus 40% of the fog colour. For example, a fog channel of 0.5 gives
        // 0.8.
        float glowG = 0.6f + WeatherRenderPipeline.fogG * 0.4f;
        float glowB = 0.6f + WeatherRenderPipeline.fogB * 0.4f;
        glowShader.setVec3("u_glow_color", glowR, glowG, glowB);
        // All glow quads share one alpha taken from the brightest bolt, scaled to 40%. For
        // example, a strongest alpha of 1.0 gives 0.4 for every quad.
        glowShader.setFloat("u_alpha", maxAlpha * 0.4f);
        GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, glowVertCount);

        GL30.glBindVertexArray(0);
        RenderSystem.enableDepthTest();
        RenderSystem.enableCull();
        RenderSystem.depthMask(true);
        RenderSystem.defaultBlendFunc();
    }

    private static int addGlowVert(float[] out, int idx, float x, float y, float z, float u, float v) {
        out[idx++] = x; out[idx++] = y; out[idx++] = z;
        out[idx++] = u; out[idx++] = v;
        return idx;
    }

    private static void initGlowGL() {
        glowVao = GL30.glGenVertexArrays();
        GL30.glBindVertexArray(glowVao);

        glowVbo = GL15.glGenBuffers();
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, glowVbo);

        int stride = GLOW_FLOATS_PER_VERTEX * Float.BYTES;
        // Location 0 is position and location 1 is uv, in the same order as the names given when
        // loading glowShader.
        GL20.glVertexAttribPointer(0, 3, GL11.GL_FLOAT, false, stride, 0L);
        GL20.glEnableVertexAttribArray(0);
        GL20.glVertexAttribPointer(1, 2, GL11.GL_FLOAT, false, stride, 3L * Float.BYTES);
        GL20.glEnableVertexAttribArray(1);

        GL30.glBindVertexArray(0);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);
    }

    public static void destroy() {
        if (boltUploadBuf != null) {
            org.lwjgl.system.MemoryUtil.memFree(boltUploadBuf);
            boltUploadBuf = null;
        }
        if (glowUploadBuf != null) {
            org.lwjgl.system.MemoryUtil.memFree(glowUploadBuf);
            glowUploadBuf = null;
        }
        // Every handle is reset to 0 or null, so a later render call re-creates its resources
        // instead of using deleted ones.
        if (vbo != 0) { GL15.glDeleteBuffers(vbo); vbo = 0; }
        if (vao != 0) { GL30.glDeleteVertexArrays(vao); vao = 0; }
        if (glowVbo != 0) { GL15.glDeleteBuffers(glowVbo); glowVbo = 0; }
        if (glowVao != 0) { GL30.glDeleteVertexArrays(glowVao); glowVao = 0; }
        if (boltShader != null) { boltShader.destroy(); boltShader = null; }
        if (glowShader != null) { glowShader.destroy(); glowShader = null; }
    }

    /**
     * Fast inverse square root approximation with one Newton iteration.
     */
    private static float fastInvSqrt(float x) {
        float xhalf = 0.5f * x;
        int i = Float.floatToRawIntBits(x);
        i = 0x5f3759df - (i >> 1);
        float f = Float.intBitsToFloat(i);
        // A single Newton step refines the bit-level estimate. The result is approximate, so
        // normalised vectors are only close to unit length.
        return f * (1.5f - xhalf * f * f);
    }

    private static void initBoltGL() {
        vao = GL30.glGenVertexArrays();
        GL30.glBindVertexArray(vao);

        vbo = GL15.glGenBuffers();
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vbo);

        int stride = FLOATS_PER_VERTEX * Float.BYTES;
        // Keep these locations in step with the order of attribute names passed to
        // ShaderProgram.load.
        GL20.glVertexAttribPointer(0, 3, GL11.GL_FLOAT, false, stride, 0L);
        GL20.glEnableVertexAttribArray(0);
        GL20.glVertexAttribPointer(1, 1, GL11.GL_FLOAT, false, stride, 3L * Float.BYTES);
        GL20.glEnableVertexAttribArray(1);
        GL20.glVertexAttribPointer(2, 1, GL11.GL_FLOAT, false, stride, 4L * Float.BYTES);
        GL20.glEnableVertexAttribArray(2);

        GL30.glBindVertexArray(0);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);
    }

}
