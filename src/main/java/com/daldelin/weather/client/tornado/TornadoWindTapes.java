package com.daldelin.weather.client.tornado;

import com.daldelin.weather.client.WeatherManager;
import com.daldelin.weather.client.render.ShaderProgram;
import com.daldelin.weather.client.render.WeatherRenderPipeline;
import com.daldelin.weather.client.util.FastMath;

import java.nio.FloatBuffer;

import net.minecraft.class_243;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.system.MemoryUtil;

// ═══════════════════════════════════════════════════
//  Tornado wind tapes — translucent ribbons circling the funnel
//
//  Stage 0: the only visible part of the tornado. Stage 1+: diffused wind shadows
//  around the funnel. Ribbons are rebuilt each frame, camera-relative, and drawn
//  with the star program (in_position + in_alpha, u_star_color).
// ═══════════════════════════════════════════════════
public final class TornadoWindTapes {

    private TornadoWindTapes() {}

    private static final int TAPES = 10;
    private static final int SEGS = 24;
    // Three rows per tape (bottom, middle, top): two quads per segment, 6 vertices each.
    private static final int FPV = 4; // vec3 pos + alpha
    private static final float[] verts = new float[TAPES * SEGS * 12 * FPV];

    private static int vao = 0, vbo = 0;
    private static FloatBuffer uploadBuf;
    private static ShaderProgram shader;

    /**
     * Expects TornadoRenderer's state: depth test on, no depth writes, default blend, no culling.
     * Leaves the blend function as it found it.
     */
    public static void render(class_243 camPos, float distFade) {
        float cx = (float) (TornadoManager.getPosX() - camPos.field_1352);
        float cz = (float) (TornadoManager.getPosZ() - camPos.field_1350);
        float ground = (float) (TornadoManager.getGroundY() + 4f - camPos.field_1351);
        // At least 60 blocks tall, as the funnel itself.
        float span = Math.max(TornadoManager.getCloudHeight() - TornadoManager.getGroundY() - 4f, 60f);
        float baseR = TornadoManager.getBaseRadius(), topR = TornadoManager.getTopRadius();
        float rot = TornadoManager.getRotation();
        float alpha = 0.5f * TornadoManager.getStrength() * distFade;
        float time = WeatherManager.getTime();

        int o = 0;
        for (int t = 0; t < TAPES; t++) {
            // Each tape climbs slowly and wraps back to the ground; the golden-ratio offset spreads
            // the tapes over the height.
            float h = (t * 0.618f + time * 0.015f) % 1f;
            float hFade = FastMath.sin(h * (float) Math.PI);
            float width = 1.5f + h * 5f;
            float a0 = t * 2.4f + rot * (0.8f + 0.05f * t);
            for (int s = 0; s < SEGS; s++) {
                o = segment(o, cx, cz, ground, span, baseR, topR, h, width, a0, s, alpha * hFade);
            }
        }

        float b = Math.max(0.15f, WeatherRenderPipeline.skyBrightness) * (1f - 0.4f * TornadoManager.getDarkness());
        draw(verts, o, 0.78f * b, 0.76f * b, 0.72f * b);
    }

    /**
     * Uploads v[0..floats) (camera-relative vec3 + alpha per vertex) and draws it as triangles in
     * the given colour with the star program. TornadoGroundDisc draws through it too.
     */
    static void draw(float[] v, int floats, float r, float g, float b) {
        if (shader == null) {
            shader = ShaderProgram.load("assets/votiveweather/shaders/star.vsh",
                    "assets/votiveweather/shaders/star.fsh", "in_position", "in_alpha");
            if (shader == null) return;
        }
        if (vao == 0) initGL();
        GL30.glBindVertexArray(vao);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vbo);
        uploadBuf.clear();
        uploadBuf.put(v, 0, floats).flip();
        GL15.glBufferData(GL15.GL_ARRAY_BUFFER, uploadBuf, GL15.GL_DYNAMIC_DRAW);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);

        shader.use();
        shader.setMatrix4("u_mvp", WeatherRenderPipeline.sharedMVP);
        shader.setVec3("u_star_color", r, g, b);
        GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, floats / FPV);
        GL30.glBindVertexArray(0);
    }

    /** One arc step of a tape: two quads, transparent at the top and bottom edge. */
    private static int segment(int o, float cx, float cz, float ground, float span, float baseR, float topR,
                               float h, float width, float a0, int s, float alpha) {
        // The tape spans 2.6 rad of arc and rises 6 blocks along it; alpha tapers at both ends.
        float arc = 2.6f / SEGS;
        float f0 = s / (float) SEGS, f1 = (s + 1) / (float) SEGS;
        float r = (baseR + (topR - baseR) * h) * 1.35f + 2f;
        float y = ground + 3f + h * span * 0.9f;
        float xa = cx + FastMath.cos(a0 + s * arc) * r, za = cz + FastMath.sin(a0 + s * arc) * r;
        float xb = cx + FastMath.cos(a0 + (s + 1) * arc) * r, zb = cz + FastMath.sin(a0 + (s + 1) * arc) * r;
        float ya = y + f0 * 6f, yb = y + f1 * 6f;
        float aa = alpha * FastMath.sin(f0 * (float) Math.PI), ab = alpha * FastMath.sin(f1 * (float) Math.PI);
        for (int row = 0; row < 2; row++) {
            // Row 0 runs from the lower edge (alpha 0) to the middle, row 1 from the middle to the top.
            float lo = (row - 1) * width * 0.5f, hi = row * width * 0.5f;
            float la = row == 0 ? 0f : 1f, ha = row == 0 ? 1f : 0f;
            o = put(o, xa, ya + lo, za, aa * la); o = put(o, xb, yb + lo, zb, ab * la); o = put(o, xa, ya + hi, za, aa * ha);
            o = put(o, xa, ya + hi, za, aa * ha); o = put(o, xb, yb + lo, zb, ab * la); o = put(o, xb, yb + hi, zb, ab * ha);
        }
        return o;
    }

    private static int put(int o, float x, float y, float z, float a) {
        return put(verts, o, x, y, z, a);
    }

    static int put(float[] v, int o, float x, float y, float z, float a) {
        v[o] = x; v[o + 1] = y; v[o + 2] = z; v[o + 3] = a;
        return o + FPV;
    }

    private static void initGL() {
        vao = GL30.glGenVertexArrays();
        GL30.glBindVertexArray(vao);
        vbo = GL15.glGenBuffers();
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vbo);
        GL20.glVertexAttribPointer(0, 3, GL11.GL_FLOAT, false, FPV * 4, 0L);
        GL20.glEnableVertexAttribArray(0);
        GL20.glVertexAttribPointer(1, 1, GL11.GL_FLOAT, false, FPV * 4, 12L);
        GL20.glEnableVertexAttribArray(1);
        GL30.glBindVertexArray(0);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);
        // The tapes' array is the larger of the two users.
        uploadBuf = MemoryUtil.memAllocFloat(verts.length);
    }

    /** Frees everything; the next render reloads lazily. */
    public static void destroy() {
        if (uploadBuf != null) { MemoryUtil.memFree(uploadBuf); uploadBuf = null; }
        if (vbo != 0) { GL15.glDeleteBuffers(vbo); vbo = 0; }
        if (vao != 0) { GL30.glDeleteVertexArrays(vao); vao = 0; }
        if (shader != null) { shader.destroy(); shader = null; }
    }
}
