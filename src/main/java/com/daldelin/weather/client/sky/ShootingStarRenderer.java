/*
 * Draws each visible shooting star as two camera-facing ribbons, a wide faint one and a narrow
 * bright one, rebuilt from the manager's star list every frame. render builds camera-relative
 * vertices into the reusable float array through generateSegment. It then loads the shader and
 * creates the VAO/VBO on first use, copies the vertices into a native buffer, uploads them and
 * draws additively. All GL handles and buffers are static and shared across frames. destroy
 * releases them and zeroes the handles, so a later render builds them again.
 */
package com.daldelin.weather.client.sky;

import com.mojang.blaze3d.systems.RenderSystem;
import com.daldelin.weather.client.render.ShaderProgram;
import com.daldelin.weather.client.render.WeatherRenderPipeline;

import java.nio.FloatBuffer;
import java.util.List;

import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.minecraft.class_243;
import net.minecraft.class_310;

import org.lwjgl.system.MemoryUtil;

import static org.lwjgl.opengl.GL11.*;
import static org.lwjgl.opengl.GL15.*;
import static org.lwjgl.opengl.GL20.*;
import static org.lwjgl.opengl.GL30.*;

/**
 * Renders shooting stars as camera-facing ribbon quads with a fading trail.
 * Each star is two segments along the same trail: a wide, faint glow and a
 * narrow, bright core; alpha fades from head to tail.
 * No draw call when no stars are visible.
 *
 * <p>One VAO/VBO (in_position vec3 + in_alpha float). The vertex array and
 * upload buffer grow on demand to the live star count. Drawn additively via
 * the shared MVP with star.vsh/fsh.
 */
public class ShootingStarRenderer {

    /**
     * The GL stride is 4 × 4 = 16 bytes, and in_alpha starts at byte 12, just after the three
     * position floats.
     */
    private static final int FLOATS_PER_VERTEX = 4; // vec3 pos + float alpha

    /**
     * Core ribbon width in world units; the glow ribbon uses three times this, 1.2.
     */
    private static final float STAR_WIDTH = 0.4f;
    /**
     * The tail point is the head minus the star's direction times this; with a unit direction the
     * trail is 15 blocks long.
     */
    private static final float TRAIL_LENGTH = 15f; // blocks of trail

    /**
     * A value of 0 means not yet created: render calls initGL while vao is 0, and destroy sets
     * both back to 0.
     */
    private static int vao = 0;
    private static int vbo = 0;
    /**
     * Stays null if loading fails, so loading is tried again on the next frame.
     */
    private static ShaderProgram shader;
    // Grows on demand to the peak star count.
    private static float[] vertBuf = new float[0];
    /**
     * Native memory from MemoryUtil that must be released with memFree; it is replaced only when
     * its capacity is smaller than the frame's float count.
     */
    private static FloatBuffer uploadBuf;

    public static void render(WorldRenderContext context) {
        List<ShootingStarManager.ShootingStar> stars = ShootingStarManager.getStars();
        if (stars.isEmpty()) return;

        // Nothing is drawn when the client has no world loaded.
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null) return;

        // generateSegment subtracts this position from every point, so the vertices it writes are
        // camera-relative.
        class_243 camPos = context.camera().method_19326();
        float camX = (float) camPos.field_1352;
        float camY = (float) camPos.field_1351;
        float camZ = (float) camPos.field_1350;

        // Worst case of 2 segments × 6 vertices × 4 floats = 48 floats per star, so 10 stars need
        // 480 floats; skipped stars use less.
        int needed = stars.size() * 6 * FLOATS_PER_VERTEX * 2;
        if (vertBuf.length < needed) vertBuf = new float[needed];
        float[] vertices = vertBuf;
        int idx = 0;

        for (ShootingStarManager.ShootingStar star : stars) {
            float alpha = star.getAlpha();
            // Nearly invisible stars add no vertices, so idx can end below needed.
            if (alpha < 0.01f) continue;

            float cx = star.getCurrentX(), cy = star.getCurrentY(), cz = star.getCurrentZ();
            float tx = cx - star.dirX * TRAIL_LENGTH;
            float ty = cy - star.dirY * TRAIL_LENGTH;
            float tz = cz - star.dirZ * TRAIL_LENGTH;

            // Outer glow (wide, faint)
            idx = generateSegment(vertices, idx, cx, cy, cz, tx, ty, tz, camX, camY, camZ, STAR_WIDTH * 3f, alpha * 0.3f);
            // Active core (narrow, bright)
            idx = generateSegment(vertices, idx, cx, cy, cz, tx, ty, tz, camX, camY, camZ, STAR_WIDTH, alpha);
        }

        // One star with both segments gives 48 floats, which is 12 vertices.
        int vertexCount = idx / FLOATS_PER_VERTEX;
        // When every star is faded or degenerate, no GL work happens and the shader is not even
        // loaded.
        if (vertexCount == 0) return;

        if (shader == null) {
            shader = ShaderProgram.load(
                    "assets/votiveweather/shaders/star.vsh",
                    "assets/votiveweather/shaders/star.fsh",
                    "in_position", "in_alpha");
            if (shader == null) return;
        }

        // initGL leaves the VAO unbound, so it is bound again here every frame.
        if (vao == 0) initGL();
        glBindVertexArray(vao);
        glBindBuffer(GL_ARRAY_BUFFER, vbo);

        // The new buffer is allocated before the old one is freed; the capacity only ever grows.
        if (uploadBuf == null || uploadBuf.capacity() < idx) {
            FloatBuffer newBuf = MemoryUtil.memAllocFloat(idx);
            if (uploadBuf != null) MemoryUtil.memFree(uploadBuf);
            uploadBuf = newBuf;
        }
        uploadBuf.clear();
        // flip sets the limit to idx, so glBufferData uploads exactly this frame's floats.
        uploadBuf.put(vertices, 0, idx).flip();
        glBufferData(GL_ARRAY_BUFFER, uploadBuf, GL_DYNAMIC_DRAW);

        // Additive blending (src × alpha + dst) makes the overlapping glow and core brighten each
        // other.
        RenderSystem.blendFunc(GL_SRC_ALPHA, GL_ONE); // additive
        shader.use();
        shader.setMatrix4("u_mvp", WeatherRenderPipeline.sharedMVP);
        shader.setVec3("u_star_color", 0.95f, 0.95f, 1.0f);

        glDrawArrays(GL_TRIANGLES, 0, vertexCount);

        glBindVertexArray(0);
        RenderSystem.defaultBlendFunc();
    }

    /**
     * Appends one quad from p1 (head) to p2 (tail) as two triangles, 24 floats in all, and returns
     * the advanced index. The side vector is the cross product of the trail direction and the view
     * ray to the midpoint. It is therefore perpendicular to both, which keeps the ribbon facing
     * the camera. A degenerate input leaves idx unchanged.
     */
    private static int generateSegment(float[] out, int idx,
                                        float p1x, float p1y, float p1z,
                                        float p2x, float p2y, float p2z,
                                        float camX, float camY, float camZ,
                                        float width, float alpha) {
        float dx = p2x - p1x, dy = p2y - p1y, dz = p2z - p1z;
        float dlen = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        // A zero-length trail has no direction to normalise.
        if (dlen < 0.001f) return idx;
        dx /= dlen; dy /= dlen; dz /= dlen;

        float mx = (p1x + p2x) * 0.5f - camX;
        float my = (p1y + p2y) * 0.5f - camY;
        float mz = (p1z + p2z) * 0.5f - camZ;

        float sx = dy * mz - dz * my;
        float sy = dz * mx - dx * mz;
        float sz = dx * my - dy * mx;
        float slen = (float) Math.sqrt(sx * sx + sy * sy + sz * sz);
        // When the camera lies on the trail's line, the cross product vanishes and no side
        // direction exists.
        if (slen < 0.001f) return idx;
        sx /= slen; sy /= slen; sz /= slen;

        // The ribbon extends half its width to each side: ±0.2 for the core and ±0.6 for the glow.
        float w = width * 0.5f;
        sx *= w; sy *= w; sz *= w;

        float r1x = p1x - camX, r1y = p1y - camY, r1z = p1z - camZ;
        float r2x = p2x - camX, r2y = p2y - camY, r2z = p2z - camZ;
        // The tail gets 10% of the head alpha; interpolation across the quad produces the fade. A
        // core at alpha 1 goes from 1 to 0.1, and its glow from 0.3 to 0.03.
        float headAlpha = alpha, tailAlpha = alpha * 0.1f;

        // Triangle 1: head-left, head-right, tail-left
        out[idx++] = r1x - sx; out[idx++] = r1y - sy; out[idx++] = r1z - sz; out[idx++] = headAlpha;
        out[idx++] = r1x + sx; out[idx++] = r1y + sy; out[idx++] = r1z + sz; out[idx++] = headAlpha;
        out[idx++] = r2x - sx; out[idx++] = r2y - sy; out[idx++] = r2z - sz; out[idx++] = tailAlpha;
        // Triangle 2: tail-left, head-right, tail-right
        out[idx++] = r2x - sx; out[idx++] = r2y - sy; out[idx++] = r2z - sz; out[idx++] = tailAlpha;
        out[idx++] = r1x + sx; out[idx++] = r1y + sy; out[idx++] = r1z + sz; out[idx++] = headAlpha;
        out[idx++] = r2x + sx; out[idx++] = r2y + sy; out[idx++] = r2z + sz; out[idx++] = tailAlpha;

        return idx;
    }

    /**
     * The CPU-side vertBuf is kept; only native memory and GL objects are freed.
     */
    public static void destroy() {
        if (uploadBuf != null) {
            MemoryUtil.memFree(uploadBuf);
            uploadBuf = null;
        }
        if (vbo != 0) { glDeleteBuffers(vbo); vbo = 0; }
        if (vao != 0) { glDeleteVertexArrays(vao); vao = 0; }
        if (shader != null) { shader.destroy(); shader = null; }
    }

    /**
     * Locations 0 and 1 follow the order of the attribute names passed to ShaderProgram.load.
     */
    private static void initGL() {
        vao = glGenVertexArrays();
        glBindVertexArray(vao);
        vbo = glGenBuffers();
        glBindBuffer(GL_ARRAY_BUFFER, vbo);

        int stride = FLOATS_PER_VERTEX * 4;
        glVertexAttribPointer(0, 3, GL_FLOAT, false, stride, 0L);
        glEnableVertexAttribArray(0);
        glVertexAttribPointer(1, 1, GL_FLOAT, false, stride, 3 * 4L);
        glEnableVertexAttribArray(1);

        // The VAO keeps the attribute setup and the VBO each attribute reads from after it is
        // unbound.
        glBindVertexArray(0);
        glBindBuffer(GL_ARRAY_BUFFER, 0);
    }
}
