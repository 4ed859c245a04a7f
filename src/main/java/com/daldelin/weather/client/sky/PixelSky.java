/*
 * Generates a procedural night sky and draws it with either the mod's own GL shader or the game's
 * stock programs. Geometry is built on the CPU from fixed random seeds into Batch vertex arrays: a
 * thinned star field with zodiac fill stars, a dense band of stars, soft dust and a textured ring
 * along that band, plus per-day sparkles for zodiac stars and planets. Each batch is uploaded
 * once, either to its own VAO/VBO or into phase-sorted stock buffers, depending on whether shader
 * packs are active. render rebuilds the static batches when the path or the moon-occlusion key
 * changes, and the dynamic batches when the day changes, then draws them in a fixed order. Stars
 * behind the moons are dropped at build time using the shared OCC_ arrays, so setupOcclusion must
 * run before any batch is filled.
 */
package com.daldelin.weather.client.sky;

import com.mojang.blaze3d.systems.RenderSystem;
import com.daldelin.weather.client.DaldelinWeatherClient;
import com.daldelin.weather.client.compat.IrisCompat;
import com.daldelin.weather.client.render.ShaderProgram;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import net.minecraft.class_1044;
import net.minecraft.class_156;
import net.minecraft.class_284;
import net.minecraft.class_287;
import net.minecraft.class_289;
import net.minecraft.class_290;
import net.minecraft.class_291;
import net.minecraft.class_293;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_5944;
import net.minecraft.class_757;
import net.minecraft.class_9801;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

/**
 * Holds only static state and is never instantiated. Batches, cached keys and the shader persist
 * between frames until destroy or destroyShader clears them.
 */
final class PixelSky {
    private PixelSky() {
    }

    /**
     * Texture ids bound by both render paths: CROSS for sparkles and planets, SOFT for dust, RING
     * for the band ring.
     */
    private static final class_2960 CROSS = class_2960.method_60655("votiveweather", "textures/sky/star_cross.png");
    private static final class_2960 SOFT = class_2960.method_60655("votiveweather", "textures/sky/star_soft.png");
    private static final class_2960 RING = class_2960.method_60655("votiveweather", "textures/sky/web_ring.png");

    /**
     * Candidate counts, not final counts: field stars can be thinned near the band, and any
     * candidate can be skipped by occlusion.
     */
    private static final int FIELD_STARS = 1400;
    private static final int WEB_STARS = 4000;
    private static final int WEB_CORE = 400;
    private static final int WEB_DUST = 1000;
    private static final float WEB_BRIGHT = 0.5F;
    /**
     * RING_HALF is the ring's half-height as a band offset passed to onBand. RING_VC scales the
     * ring's colour relative to starB.
     */
    private static final float RING_HALF = 0.26F;
    private static final float RING_VC = 0.18F;

    /**
     * The ring is 720 columns of 0.5 degrees each. A column is split into RING_CELLS rows only
     * when a moon is near it.
     */
    private static final int RING_COLS = 720;
    private static final int RING_CELLS = 48;
    private static final float WEB_SIGMA = 0.100F;
    private static final float WEB_CORE_SIGMA = 0.035F;
    /**
     * A field star at band offset w below THIN_RADIUS is dropped with probability
     * THIN_STRENGTH*(1-w/THIN_RADIUS). That gives 55% at w=0, 27.5% at w=0.175, and none from 0.35
     * outward.
     */
    private static final float THIN_RADIUS = 0.35F;
    private static final float THIN_STRENGTH = 0.55F;
    private static final float SPARKLE_SCALE = 0.65F;

    /**
     * Twinkle amplitudes, sent as u_amp in the own path or passed as amp to drawVanilla.
     */
    private static final float TWINKLE_FIELD = 0.120F;
    private static final float TWINKLE_WEB = 0.120F;
    private static final float TWINKLE_SPARKLE = 0.100F;

    /**
     * Half-sizes of star quads on a sky sphere of radius 100, since quad places its centre at
     * d*100. A K_BIG quad is therefore 0.52 units across.
     */
    private static final float K_SMALL = 0.13F;
    private static final float K_BIG = 0.26F;
    private static final float K_TINY = 0.065F;

    /**
     * Number of twinkle-phase buckets used by the stock path, which cannot twinkle each vertex
     * separately.
     */
    private static final int GROUPS = 6;

    /**
     * Compared against the lowercased, trimmed pack name, either exactly or followed by a space or
     * underscore.
     */
    private static final String[] LIGHT_PACKS = {"taa project", "tea"};
    private static ShaderProgram shader;
    private static Batch field;
    private static Batch web;
    private static Batch dust;
    private static Batch ring;
    private static Batch sparkles;
    private static Batch planets;
    /**
     * Day the sparkles and planets were last built for. MIN_VALUE forces render to rebuild them.
     */
    private static int dynDoy = Integer.MIN_VALUE;

    /**
     * Encodes the day and whether moon 0 is shown. For example, day 40 with the moon shown gives
     * 81. A change forces a full rebuild because occluded stars are removed from the baked
     * geometry.
     */
    private static int occKey(int doy) {
        return doy * 2 + (CelestialState.getMoonAlpha() > 0.5F ? 1 : 0);
    }

    /**
     * Per moon: its direction in star-field coordinates, its direction in frame coordinates, its
     * angular radius in radians, and whether it occludes.
     */
    private static final float[][] OCC_FIELD = new float[3][3];
    private static final float[][] OCC_FRAME = new float[3][3];
    private static final float[] OCC_RADIUS = new float[3];
    private static final boolean[] OCC_ON = new boolean[3];
    private static int occKey = Integer.MIN_VALUE;

    /**
     * Moon rows are longitude, latitude and size. Each radius is atan(size/100), so size 12 gives
     * about 0.119 rad. Rotating by minus the sun longitude about X maps frame directions into
     * field coordinates.
     */
    private static void setupOcclusion(int doy) {
        float sun = (float) Math.toRadians(SkyLore.sunLongitude(doy));
        Matrix3f toField = new Matrix3f().rotationX(-sun);
        float[][] moons = {
                {180.0F, 0.0F, 12.0F},
                {210.0F, 8.0F, 9.66F},
                {180.0F - SkyLore.emilsonOffset(doy), -12.0F, 1.875F}};
        for (int i = 0; i < 3; i++) {
            Vector3f f = CelestialRenderer.dir(moons[i][0], moons[i][1]);
            OCC_FRAME[i][0] = f.x;
            OCC_FRAME[i][1] = f.y;
            OCC_FRAME[i][2] = f.z;
            // Copies first because transform writes into its receiver, and f is still needed as
            // the frame direction.
            Vector3f fd = toField.transform(new Vector3f(f)).normalize();
            OCC_FIELD[i][0] = fd.x;
            OCC_FIELD[i][1] = fd.y;
            OCC_FIELD[i][2] = fd.z;
            OCC_RADIUS[i] = (float) Math.atan(moons[i][2] / 100.0);
            OCC_ON[i] = true;
        }
        // Moon 0 occludes only while its alpha is above 0.5; the other two always occlude. occKey
        // records this so a change in visibility triggers a rebuild.
        OCC_ON[0] = CelestialState.getMoonAlpha() > 0.5F;
        occKey = occKey(doy);
    }

    /**
     * Returns true when the angle between d and a moon centre is smaller than the moon radius plus
     * the star's half-size atan(k/100). K_SMALL adds about 0.0013 rad, and k=0 makes it a point
     * test. inFrame picks which moon direction set to compare against.
     */
    private static boolean occluded(Vector3f d, float k, boolean inFrame) {
        float starHalf = (float) Math.atan(k / 100.0);
        for (int i = 0; i < 3; i++) if (OCC_ON[i]) {
            float[] m = inFrame ? OCC_FRAME[i] : OCC_FIELD[i];
            float dot = (d.x * m[0] + d.y * m[1] + d.z * m[2]) / Math.max(1.0e-6F, d.length());
            // Clamping keeps acos defined when rounding pushes the dot product just outside [-1,
            // 1].
            if (Math.acos(Math.max(-1.0F, Math.min(1.0F, dot))) < OCC_RADIUS[i] + starHalf) return true;
        }
        return false;
    }

    /**
     * Each flag makes the filter setting for its texture run only once. destroyShader resets them
     * so the setting is applied again.
     */
    private static boolean crossFiltered = false;
    private static boolean softFiltered = false;
    /**
     * Path the current batches were uploaded for. A batch holds buffers for one path only, so
     * render rebuilds when the wanted path differs.
     */
    private static boolean builtOwn = true;
    private static boolean lightCached = false;
    private static long lightCheckMs = Long.MIN_VALUE;
    private static String lightLoggedName = null;

    /**
     * Returns false whenever no shader pack is active. Otherwise it re-reads the pack name at most
     * every 2000 ms and returns the cached answer in between.
     */
    static boolean lightPackActive() {
        if (!IrisCompat.areShadersActive()) return false;
        long now = class_156.method_658();
        if (lightCheckMs != Long.MIN_VALUE && now - lightCheckMs < 2000L) return lightCached;
        lightCheckMs = now;
        String raw = IrisCompat.getActiveShaderPackName();
        // Matching is case-insensitive after trimming: "TEA_v2" and "taa project x" match, but
        // "teapot" does not.
        String name = raw.toLowerCase(Locale.ROOT).trim();
        boolean light = false;
        for (String p : LIGHT_PACKS)
            if (name.equals(p) || name.startsWith(p + " ") || name.startsWith(p + "_")) {
                light = true;
                break;
            }
        // Logs once per distinct raw pack name, not on every two-second check.
        if (!raw.equals(lightLoggedName)) {
            DaldelinWeatherClient.LOGGER.info("[Celestial] Iris pack '{}' → {}", raw,
                    light ? "пиксельное небо (ванильные программы)" : "старый путь");
            lightLoggedName = raw;
        }
        return lightCached = light;
    }

    /**
     * Set when the own shader fails to compile. Nothing here clears it, so the stock path is used
     * from then on.
     */
    private static boolean ownFailed = false;

    static boolean wantOwnShader() {
        return !ownFailed && !IrisCompat.areShadersActive();
    }

    /**
     * Floats per vertex: position (3), RGBA (4), UV (2) and twinkle phase (1). uploadOwn's
     * attribute offsets depend on this order.
     */
    private static final int STRIDE = 10;

    /**
     * On unless the property is exactly "false". When on, drawVanilla sets up the program once per
     * batch and, for later groups, only refreshes the colour uniform.
     */
    private static final boolean SKY_SESSION = !"false".equals(
            System.getProperty("votiveweather.skySession"));

    /**
     * Off unless the property is "true". When on, each later group's full program setup is
     * compared with the first group's.
     */
    private static final boolean SKY_SESSION_CHECK = Boolean.getBoolean("votiveweather.skySessionCheck");

    /**
     * Compares a flattened snapshot of a program's uniform values and bound sampler textures
     * between the first group of a batch and each later group, logging any difference.
     */
    private static final class SessionCheck {
        private static int[] first = new int[0];
        private static long checked, mismatches, logged, reportMs;

        /**
         * Fixed list of 13 program uniform fields. Null entries are skipped by snapshot.
         */
        private static class_284[] uniforms(class_5944 program) {
            return new class_284[]{
                    program.field_29470, program.field_29471, program.field_29472,
                    program.field_29473, program.field_29475, program.field_29476,
                    program.field_42231, program.field_29477, program.field_29478,
                    program.field_29479, program.field_36373, program.field_29480,
                    program.field_29481};
        }

        /**
         * Flattens float uniforms as raw int bits, so values compare bit for bit, and int uniforms
         * as their values, then appends the texture ids of sampler slots 0 to 11. When names is
         * non-null it receives a label for each slot, in the same order.
         */
        private static int[] snapshot(class_5944 program, List<String> names) {
            ArrayList<Integer> out = new ArrayList<>();
            for (class_284 uniform : uniforms(program)) {
                if (uniform == null) continue;
                FloatBuffer fb = uniform.method_35664();
                IntBuffer ib = uniform.method_35663();
                // A uniform with neither buffer adds no values.
                int count = fb != null ? fb.capacity() : (ib != null ? ib.capacity() : 0);
                for (int i = 0; i < count; i++) {
                    if (names != null) names.add(uniform.method_1298() + "[" + i + "]");
                    out.add(fb != null ? Float.floatToRawIntBits(fb.get(i)) : ib.get(i));
                }
            }
            for (int i = 0; i < 12; i++) {
                if (names != null) names.add("Sampler" + i);
                out.add(RenderSystem.getShaderTexture(i));
            }
            return out.stream().mapToInt(Integer::intValue).toArray();
        }

        static void capture(class_5944 program) {
            first = snapshot(program, null);
        }

        /**
         * Reruns the program's full setup with the current matrices, snapshots it and compares the
         * result with the captured one. Only the first 10 mismatches ever are logged, since logged
         * is never reset. Every 60 s a count summary is logged and the counters restart.
         */
        static boolean same(class_5944 program, Matrix4f mv, Matrix4f proj) {
            program.method_60897(class_293.class_5596.field_27379, mv, proj, class_310.method_1551().method_22683());
            int[] now = snapshot(program, null);
            boolean same = Arrays.equals(first, now);
            checked++;
            if (!same) {
                mismatches++;
                if (logged++ < 10) {
                    List<String> names = new ArrayList<>();
                    snapshot(program, names);
                    int i = 0;
                    // Finds the first differing slot. Stopping at n-1 keeps i a valid index into
                    // both arrays, and n is at least 12 because sampler slots are always appended.
                    for (int n = Math.min(first.length, now.length); i < n - 1 && first[i] == now[i]; i++)
                        ;
                    DaldelinWeatherClient.LOGGER.warn("[DaldelinWeather] самопроверка неба: группа разошлась с первой — {}: было {}, стало {} (значений {} / {})",
                            names.get(i), first[i], now[i], first.length, now.length);
                }
            }
            long ms = class_156.method_658();
            // The first call only starts the report window.
            if (reportMs == 0L) reportMs = ms;
            if (ms - reportMs >= 60000L) {
                DaldelinWeatherClient.LOGGER.info("[DaldelinWeather] самопроверка неба за {} с: групп сверено {}, расхождений {}",
                        (ms - reportMs) / 1000L, checked, mismatches);
                mismatches = 0L;
                checked = 0L;
                reportMs = ms;
            }
            return same;
        }
    }

    /**
     * CPU-side vertex list for one layer. It must be completely filled before upload, which
     * releases data, and afterwards it owns either a VAO/VBO pair or the per-group stock buffers.
     */
    private static final class Batch {
        final boolean textured;
        /**
         * Starts with room for 1536 vertices.
         */
        float[] data = new float[1536 * STRIDE];
        int n = 0;
        int vao, vbo, verts;
        class_291[] groups;

        Batch(boolean textured) {
            this.textured = textured;
        }

        /**
         * Grows to the larger of double the size or the exact need. For example, a full
         * 15360-float array needing 60 more grows to 30720.
         */
        void ensure(int floats) {
            if (n + floats > data.length) data = Arrays.copyOf(data, Math.max(data.length * 2, n + floats));
        }

        /**
         * Takes UV before colour in its arguments but stores colour at offsets 3 to 6 and UV at 7
         * to 8, matching the attribute layout.
         */
        void vert(float x, float y, float z, float u, float v, float r, float g, float b, float a, float phase) {
            float[] d = data;
            int i = n;
            d[i] = x;
            d[i + 1] = y;
            d[i + 2] = z;
            d[i + 3] = r;
            d[i + 4] = g;
            d[i + 5] = b;
            d[i + 6] = a;
            d[i + 7] = u;
            d[i + 8] = v;
            d[i + 9] = phase;
            n += STRIDE;
        }

        /**
         * Builds a square centred on d*100 with corners at plus or minus k along t1 and t2, so
         * each side is 2k. It is emitted as triangles a-b-q and a-q-p, and all six vertices share
         * one phase.
         */
        void quad(Vector3f d, Vector3f t1, Vector3f t2, float k, float u0, float v0, float u1, float v1,
                  float r, float g, float b, float a, float phase) {
            // Reserves space for all six vertices at once, because vert does not check capacity.
            ensure(6 * STRIDE);
            float cx = d.x * 100, cy = d.y * 100, cz = d.z * 100;
            float ax = cx - k * t1.x - k * t2.x, ay = cy - k * t1.y - k * t2.y, az = cz - k * t1.z - k * t2.z;
            float bx = cx + k * t1.x - k * t2.x, by = cy + k * t1.y - k * t2.y, bz = cz + k * t1.z - k * t2.z;
            float qx = cx + k * t1.x + k * t2.x, qy = cy + k * t1.y + k * t2.y, qz = cz + k * t1.z + k * t2.z;
            float px = cx - k * t1.x + k * t2.x, py = cy - k * t1.y + k * t2.y, pz = cz - k * t1.z + k * t2.z;
            vert(ax, ay, az, u1, v1, r, g, b, a, phase);
            vert(bx, by, bz, u0, v1, r, g, b, a, phase);
            vert(qx, qy, qz, u0, v0, r, g, b, a, phase);
            vert(ax, ay, az, u1, v1, r, g, b, a, phase);
            vert(qx, qy, qz, u0, v0, r, g, b, a, phase);
            vert(px, py, pz, u1, v0, r, g, b, a, phase);
        }

        /**
         * Uses the full texture height, with the top edge at v=1 and the bottom at v=0.
         */
        void rawQuad(Vector3f p00, Vector3f p10, Vector3f p11, Vector3f p01, float u0, float u1) {
            rawQuad(p00, p10, p11, p01, u0, u1, 1.0F, 0.0F);
        }

        /**
         * Corners lie on the unit sphere and are scaled to radius 100. Vertices are opaque white
         * with phase 0, so the stock path puts the whole ring in group 0.
         */
        void rawQuad(Vector3f p00, Vector3f p10, Vector3f p11, Vector3f p01,
                     float u0, float u1, float vTop, float vBot) {
            ensure(6 * STRIDE);
            vert(p00.x * 100, p00.y * 100, p00.z * 100, u0, vTop, 1, 1, 1, 1, 0);
            vert(p10.x * 100, p10.y * 100, p10.z * 100, u1, vTop, 1, 1, 1, 1, 0);
            vert(p11.x * 100, p11.y * 100, p11.z * 100, u1, vBot, 1, 1, 1, 1, 0);
            vert(p00.x * 100, p00.y * 100, p00.z * 100, u0, vTop, 1, 1, 1, 1, 0);
            vert(p11.x * 100, p11.y * 100, p11.z * 100, u1, vBot, 1, 1, 1, 1, 0);
            vert(p01.x * 100, p01.y * 100, p01.z * 100, u0, vBot, 1, 1, 1, 1, 0);
        }

        /**
         * The vertex count must be taken before data is released.
         */
        void upload(boolean own) {
            verts = n / STRIDE;
            if (own) uploadOwn();
            else uploadVanilla();
            data = null;
        }

        private void uploadOwn() {
            vao = GL30.glGenVertexArrays();
            vbo = GL15.glGenBuffers();
            GL30.glBindVertexArray(vao);
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vbo);
            // Copying trims the unused capacity so only n floats are uploaded.
            GL15.glBufferData(GL15.GL_ARRAY_BUFFER, Arrays.copyOf(data, n), GL15.GL_STATIC_DRAW);
            // The stride is 40 bytes, with attributes at byte offsets 0, 12, 28 and 36.
            int s = STRIDE * 4;
            GL20.glVertexAttribPointer(0, 3, GL11.GL_FLOAT, false, s, 0L);
            GL20.glVertexAttribPointer(1, 4, GL11.GL_FLOAT, false, s, 3 * 4L);
            GL20.glVertexAttribPointer(2, 2, GL11.GL_FLOAT, false, s, 7 * 4L);
            GL20.glVertexAttribPointer(3, 1, GL11.GL_FLOAT, false, s, 9 * 4L);
            GL20.glEnableVertexAttribArray(0);
            GL20.glEnableVertexAttribArray(1);
            GL20.glEnableVertexAttribArray(2);
            GL20.glEnableVertexAttribArray(3);
            // Unbinds so later GL calls from other code do not modify this VAO or buffer.
            GL30.glBindVertexArray(0);
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);
        }

        // Vertices are split by their twinkle phase into GROUPS buffers, each drawn with its own color.
        private void uploadVanilla() {
            // Makes one full pass over the vertices per group, keeping only those whose phase
            // falls in that group.
            groups = new class_291[GROUPS];
            class_289 tess = class_289.method_1348();
            for (int g = 0; g < GROUPS; g++) {
                class_287 bb = tess.method_60827(
                        class_293.class_5596.field_27379,
                        textured ? class_290.field_1575 : class_290.field_1576);
                for (int v = 0; v < verts; v++) {
                    int i = v * STRIDE;
                    // Maps a phase in [0, 2π) to a bucket: phase 3.0 gives 3.0/6.2832*6 ≈ 2.86, so
                    // group 2. The min guards the upper edge. Since a quad's vertices share one
                    // phase, triangles are never split across groups.
                    int grp = Math.min(GROUPS - 1, (int) (data[i + 9] / 6.2832F * GROUPS));
                    if (grp != g) continue;
                    if (textured)
                        bb.method_22912(data[i], data[i + 1], data[i + 2]).method_22913(data[i + 7], data[i + 8])
                                .method_22915(data[i + 3], data[i + 4], data[i + 5], data[i + 6]);
                    else
                        bb.method_22912(data[i], data[i + 1], data[i + 2])
                                .method_22915(data[i + 3], data[i + 4], data[i + 5], data[i + 6]);
                }
                // A null result means the group received no vertices. groups[g] then stays null
                // and the draw methods skip it.
                class_9801 built = bb.method_60794();
                if (built != null) {
                    class_291 vb = new class_291(class_291.class_8555.field_44793);
                    vb.method_1353();
                    vb.method_1352(built);
                    class_291.method_1354();
                    groups[g] = vb;
                }
            }
        }

        /**
         * Draws with whatever program and uniforms the caller has set, and leaves the VAO bound.
         * renderOwn unbinds it at the end.
         */
        void drawOwn() {
            if (vao == 0 || verts == 0) return;
            GL30.glBindVertexArray(vao);
            GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, verts);
        }

        void drawVanilla(Matrix4f mv, Matrix4f proj, float starB, float amp, long nowMs, int seed) {
            drawVanilla(mv, proj, starB, amp, nowMs, seed, false);
        }

        /**
         * Each group is tinted starB*twinkle(g+seed, …). Different seeds give each batch different
         * twinkle inputs for the same group index. Alpha follows the tint unless alphaOne keeps it
         * at 1.
         */
        void drawVanilla(Matrix4f mv, Matrix4f proj, float starB, float amp, long nowMs, int seed, boolean alphaOne) {
            if (groups == null) return;
            class_5944 prog = textured ? class_757.method_34543() : class_757.method_34540();
            // Without the session mode, every group is a complete bind, draw with its matrices and
            // program, and unbind.
            if (!SKY_SESSION) {
                for (int g = 0; g < GROUPS; g++) {
                    if (groups[g] == null) continue;
                    float f = starB * CelestialRenderer.twinkle(g + seed, GROUPS, amp, nowMs);
                    RenderSystem.setShaderColor(f, f, f, alphaOne ? 1.0F : f);
                    groups[g].method_1353();
                    groups[g].method_34427(mv, proj, prog);
                    class_291.method_1354();
                }
                return;
            }
            // The program is set up and bound only for the first non-null group. Later groups
            // upload only the colour uniform from the current shader colour before drawing.
            boolean bound = false;
            try {
                for (int g = 0; g < GROUPS; g++) {
                    if (groups[g] == null) continue;
                    float f = starB * CelestialRenderer.twinkle(g + seed, GROUPS, amp, nowMs);
                    RenderSystem.setShaderColor(f, f, f, alphaOne ? 1.0F : f);
                    groups[g].method_1353();
                    if (!bound) {
                        prog.method_60897(class_293.class_5596.field_27379, mv, proj, class_310.method_1551().method_22683());
                        prog.method_34586();
                        bound = true;
                        if (SKY_SESSION_CHECK) SessionCheck.capture(prog);
                    } else if (SKY_SESSION_CHECK && !SessionCheck.same(prog, mv, proj)) {
                        prog.method_34585();
                        prog.method_34586();
                    } else {
                        if (prog.field_29474 != null) {
                            prog.field_29474.method_1253(RenderSystem.getShaderColor());
                            prog.field_29474.method_1300();
                        }
                    }
                    groups[g].method_35665();
                }
            } finally {
                // Runs even if a draw throws, so the program and buffer are released whenever they
                // were bound.
                if (bound) {
                    prog.method_34585();
                    class_291.method_1354();
                }
            }
        }

        /**
         * Safe to call more than once: handles are zeroed and groups nulled after release.
         */
        void close() {
            if (vao != 0) GL30.glDeleteVertexArrays(vao);
            if (vbo != 0) GL15.glDeleteBuffers(vbo);
            vao = 0;
            vbo = 0;
            verts = 0;
            data = null;
            if (groups != null) {
                for (class_291 vb : groups) if (vb != null) vb.close();
                groups = null;
            }
        }
    }

    /**
     * Angle of d above or below the band plane, as the arcsine of its dot product with the band
     * pole: 0 on the band and ±π/2 at the poles. d is expected to be unit length.
     */
    private static float bandOff(Vector3f d) {
        return (float) Math.asin(Math.max(-1.0F, Math.min(1.0F, d.dot(CelestialRenderer.BAND_POLE))));
    }

    private static final float MW_BRIGHT = 0.50F;
    private static final float MW_TINT_R = 0.7137255F;
    private static final float MW_TINT_G = 0.78431374F;
    private static final float MW_TINT_B = 1.0f;


    /**
     * Size comes from brightness thresholds. Alpha runs from 0.03 at brightness 0 to
     * (0.06+0.65)*0.5 = 0.355 at brightness 1. Red and green are blended up to 35% toward white.
     * Both random draws happen before the occlusion test, so the random sequence for later stars
     * does not depend on which stars are hidden.
     */
    private static void webStar(Batch b, Random rnd, Vector3f d, float bright) {
        float k = bright > 0.75F ? K_BIG : bright > 0.3F ? K_SMALL : K_TINY;
        float al = Math.min(1.0F, (0.06F + 0.65F * bright) * MW_BRIGHT);
        float m = rnd.nextFloat() * 0.35F;
        float r = MW_TINT_R + (1 - MW_TINT_R) * m, g = MW_TINT_G + (1 - MW_TINT_G) * m, phase = rnd.nextFloat() * 6.283F;
        if (occluded(d, k, false)) return;
        Vector3f[] t = CelestialRenderer.tangents(d);
        b.quad(d, t[0], t[1], k, 0, 0, 1, 1, r, g, 1.0F, al, phase);
    }

    /**
     * Tests the band centre at column angle a against each enabled moon, using the ring
     * half-height plus the moon radius plus a 0.02 margin.
     */
    private static boolean ringColumnNearMoon(double a) {
        for (int i = 0; i < 3; i++) if (OCC_ON[i]) {
            float[] m = OCC_FIELD[i];
            Vector3f c = CelestialRenderer.onBand(a, 0);
            double ang = Math.acos(Math.max(-1.0F, Math.min(1.0F, c.x * m[0] + c.y * m[1] + c.z * m[2])));
            if (ang < RING_HALF + OCC_RADIUS[i] + 0.02) return true;
        }
        return false;
    }

    /**
     * Closes everything first, then fixes the path and occlusion before generating. Seed 777 and
     * the fixed order of batches make every rebuild draw the same stars, so inserting or
     * reordering random draws shifts every later star.
     */
    static void build(int doy) {
        destroy();
        builtOwn = wantOwnShader();
        setupOcclusion(doy);
        Random rnd = new Random(777);

        field = new Batch(false);
        for (int i = 0; i < FIELD_STARS; i++) {
            // A uniform z in [-1, 1] combined with a uniform azimuth gives directions spread
            // evenly over the sphere.
            double z = rnd.nextDouble() * 2 - 1;
            double a = rnd.nextDouble() * Math.PI * 2;
            double r = Math.sqrt(1 - z * z);
            Vector3f d = new Vector3f((float) (r * Math.cos(a)), (float) z, (float) (r * Math.sin(a)));
            // Cubing-like skew toward dim stars: the median is 0.5^3.2 ≈ 0.11, and b > 0.6 needs a
            // draw above about 0.85, so roughly 15% of stars are big.
            float b = (float) Math.pow(rnd.nextDouble(), 3.2);
            double colR = rnd.nextDouble();
            // Colour index 2 for 50% of stars, 3 for 30% and 4 for 20%.
            float[] c = CelestialRenderer.STAR_COLORS[colR < 0.5 ? 2 : colR < 0.8 ? 3 : 4];
            float w = Math.abs(bandOff(d));
            if (w < THIN_RADIUS && rnd.nextDouble() < THIN_STRENGTH * (1 - w / THIN_RADIUS))
                continue;
            float k = b > 0.6F ? K_BIG : K_SMALL;
            float al = b > 0.6F ? 0.90F : b > 0.25F ? 0.50F : 0.28F;
            float phase = rnd.nextFloat() * 6.283F;
            if (occluded(d, k, false)) continue;
            Vector3f[] t = CelestialRenderer.tangents(d);
            field.quad(d, t[0], t[1], k, 0, 0, 1, 1, c[0], c[1], c[2], al, phase);
        }
        // Adds 8 fill stars per zodiac constellation, within ±40% of its width in longitude and ±9
        // degrees in latitude. They are oriented by the longitude and latitude tangents.
        for (SkyLore.Constellation con : SkyLore.ZODIAC) {
            float lc = con.center(), wd = con.width();
            for (int i = 0; i < 8; i++) {
                float lon = lc + (float) (rnd.nextDouble() - 0.5) * wd * 0.8F;
                float lat = (float) (rnd.nextDouble() - 0.5) * 18;
                float phase = rnd.nextFloat() * 6.283F;
                Vector3f d = CelestialRenderer.dir(lon, lat);
                if (occluded(d, K_SMALL, false)) continue;
                field.quad(d, CelestialRenderer.tanLon(lon), CelestialRenderer.tanLat(lon, lat),
                        K_SMALL, 0, 0, 1, 1, 0.8627451F, 0.89411765F, 1.0f, 0.50F, phase);
            }
        }
        field.upload(builtOwn);

        // 70% of band stars use a spread of 0.8*WEB_SIGMA and the rest 1.8*WEB_SIGMA.
        web = new Batch(false);
        for (int i = 0; i < WEB_STARS; i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            double off = rnd.nextGaussian() * WEB_SIGMA * (rnd.nextDouble() < 0.7 ? 0.8 : 1.8);
            webStar(web, rnd, CelestialRenderer.onBand(a, off), (float) Math.pow(rnd.nextDouble(), 3.2));
        }
        // Core brightness is at least 0.3, so these stars are almost always K_SMALL or K_BIG.
        for (int i = 0; i < WEB_CORE; i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            double off = rnd.nextGaussian() * WEB_CORE_SIGMA;
            webStar(web, rnd, CelestialRenderer.onBand(a, off), 0.3F + 0.7F * (float) Math.pow(rnd.nextDouble(), 1.5));
        }
        web.upload(builtOwn);

        // Dust quads have half-sizes from 0.33 to 0.60 and alpha from 0.04 to 0.12, halved by
        // MW_BRIGHT.
        dust = new Batch(true);
        for (int i = 0; i < WEB_DUST; i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            double off = rnd.nextGaussian() * 0.100F;
            Vector3f d = CelestialRenderer.onBand(a, off);
            float k = 0.33F + 0.27F * rnd.nextFloat();
            float al = 0.04F + 0.08F * (float) Math.pow(rnd.nextDouble(), 1.5);
            float phase = rnd.nextFloat() * 6.283F;
            if (occluded(d, k, false)) continue;
            Vector3f[] t = CelestialRenderer.tangents(d);
            dust.quad(d, t[0], t[1], k, 0, 0, 1, 1,
                    MW_TINT_R, MW_TINT_G, MW_TINT_B, al * MW_BRIGHT, phase);
        }
        dust.upload(builtOwn);

        ring = new Batch(true);
        // The texture's u runs once around the full band. Columns clear of every moon are a single
        // quad spanning the whole ring height.
        for (int i = 0; i < RING_COLS; i++) {
            double a0 = (double) i / RING_COLS * Math.PI * 2;
            double a1 = (double) (i + 1) / RING_COLS * Math.PI * 2;
            float u0 = (float) i / RING_COLS, u1 = (float) (i + 1) / RING_COLS;
            if (!ringColumnNearMoon((a0 + a1) / 2)) {
                ring.rawQuad(CelestialRenderer.onBand(a0, RING_HALF), CelestialRenderer.onBand(a1, RING_HALF),
                        CelestialRenderer.onBand(a1, -RING_HALF), CelestialRenderer.onBand(a0, -RING_HALF), u0, u1);
            } else {
                // Near a moon the column is cut into 48 cells of height 2*0.26/48 ≈ 0.0108, and
                // each cell is tested at its centre as a point. v follows the offset: cell 0 runs
                // from v=1.0 at 0.26 down to about 0.979.
                for (int r = 0; r < RING_CELLS; r++) {
                    float top = RING_HALF - 2 * RING_HALF * r / RING_CELLS;
                    float bot = RING_HALF - 2 * RING_HALF * (r + 1) / RING_CELLS;
                    if (occluded(CelestialRenderer.onBand((a0 + a1) / 2, (top + bot) / 2), 0, false)) continue;
                    ring.rawQuad(CelestialRenderer.onBand(a0, top), CelestialRenderer.onBand(a1, top),
                            CelestialRenderer.onBand(a1, bot), CelestialRenderer.onBand(a0, bot), u0, u1,
                            (top + RING_HALF) / (2 * RING_HALF), (bot + RING_HALF) / (2 * RING_HALF));
                }
            }
        }
        ring.upload(builtOwn);
        dynDoy = Integer.MIN_VALUE;
    }

    /**
     * Rebuilds the day-dependent layers from seed 99. It reads builtOwn and the occlusion arrays,
     * so it must run after build for the same day.
     */
    private static void buildDynamic(int doy) {
        if (sparkles != null) sparkles.close();
        if (planets != null) planets.close();
        Random rnd = new Random(99);

        sparkles = new Batch(true);
        for (SkyLore.Constellation con : SkyLore.ZODIAC)
            for (SkyLore.Star st : con.stars()) {
                float lon = con.center() + st.dLon();
                // Variable stars pulse with sin(doy*1.3) between 45% and 100% alpha; other stars
                // are fully opaque.
                float a = st.variable() ? 0.45F + 0.55F * (0.5F + 0.5F * (float) Math.sin(doy * 1.3)) : 1.0F;
                float phase = rnd.nextFloat() * 6.283F;
                float k = CelestialRenderer.sizeK(st.size()) * SPARKLE_SCALE;
                Vector3f d = CelestialRenderer.dir(lon, st.lat());
                if (occluded(d, k, false)) continue;
                sparkles.quad(d, CelestialRenderer.tanLon(lon), CelestialRenderer.tanLat(lon, st.lat()),
                        k, 0, 0, 1, 1, CelestialRenderer.cr(st.rgb()), CelestialRenderer.cg(st.rgb()),
                        CelestialRenderer.cb(st.rgb()), a, phase);
            }
        sparkles.upload(builtOwn);

        planets = new Batch(true);
        for (SkyLore.Planet p : SkyLore.PLANETS) {
            // Planets are placed relative to longitude 180 by their orbit offset for the day, then
            // tested in frame coordinates because they are drawn with the frame matrix.
            float dl = 180.0F - p.orbit().offsetFromMoon(doy);
            float phase = rnd.nextFloat() * 6.283F;
            float k = CelestialRenderer.sizeK(p.size()) * SPARKLE_SCALE;
            Vector3f d = CelestialRenderer.dir(dl, p.lat());
            if (occluded(d, k, true)) continue;
            planets.quad(d, CelestialRenderer.tanLon(dl), CelestialRenderer.tanLat(dl, p.lat()),
                    k, 0, 0, 1, 1, CelestialRenderer.cr(p.rgb()), CelestialRenderer.cg(p.rgb()),
                    CelestialRenderer.cb(p.rgb()), 1, phase);
        }
        planets.upload(builtOwn);
        dynDoy = doy;
    }

    /**
     * Also resets both keys so the next render rebuilds everything.
     */
    static void destroy() {
        if (field != null) {
            field.close();
            field = null;
        }
        if (web != null) {
            web.close();
            web = null;
        }
        if (dust != null) {
            dust.close();
            dust = null;
        }
        if (ring != null) {
            ring.close();
            ring = null;
        }
        if (sparkles != null) {
            sparkles.close();
            sparkles = null;
        }
        if (planets != null) {
            planets.close();
            planets = null;
        }
        dynDoy = Integer.MIN_VALUE;
        occKey = Integer.MIN_VALUE;
    }

    static void destroyShader() {
        if (shader != null) {
            shader.destroy();
            shader = null;
        }
        crossFiltered = false;
        softFiltered = false;
    }

    /**
     * Rebuilds when there are no batches, the path has changed or the occlusion key has changed.
     * build runs first because it resets dynDoy, which makes buildDynamic run for the same day.
     */
    static boolean render(Matrix4f field, Matrix4f frame, Matrix4f projection, float starB, int doy) {
        boolean own = wantOwnShader();
        if (PixelSky.field == null || own != builtOwn || occKey != occKey(doy)) build(doy);
        if (dynDoy != doy) buildDynamic(doy);
        if (own) return renderOwn(field, frame, projection, starB);
        return renderVanilla(field, frame, projection, starB);
    }

    /**
     * Loads the shader on first use. On failure it sets ownFailed and re-enters render with
     * dynDoy, which equals doy after render's rebuild, so the batches are rebuilt for the stock
     * path and drawn there.
     */
    private static boolean renderOwn(Matrix4f field, Matrix4f frame, Matrix4f projection, float starB) {
        if (shader == null) {
            shader = ShaderProgram.load("assets/votiveweather/shaders/celestial.vsh",
                    "assets/votiveweather/shaders/celestial.fsh",
                    "in_pos", "in_color", "in_uv", "in_phase");
            if (shader == null) {
                DaldelinWeatherClient.LOGGER.warn("[Celestial] celestial.vsh/fsh не собрались — небо через ванильные программы");
                ownFailed = true;
                return render(field, frame, projection, starB, dynDoy);
            }
        }
        // Wraps every hour so the float time stays below 3600 s and keeps fine precision.
        float time = (float) ((class_156.method_658() % 3_600_000L) / 1000.0);
        shader.use();
        shader.setFloat("u_time", time);
        shader.setVec4("u_mod", starB, starB, starB, starB);
        shader.setFloat("u_textured", 0);
        Matrix4f mvp = new Matrix4f(projection).mul(field);
        shader.setMatrix4("u_mvp", mvp);
        shader.setFloat("u_amp", TWINKLE_FIELD);
        PixelSky.field.drawOwn();

        shader.setFloat("u_amp", TWINKLE_WEB);
        web.drawOwn();

        class_310 mc = class_310.method_1551();

        class_1044 soft = mc.method_1531().method_4619(SOFT);
        // Unit 0 is bound once. Later layers only swap the texture on that unit, and u_tex points
        // at it.
        RenderSystem.activeTexture(org.lwjgl.opengl.GL13.GL_TEXTURE0);
        RenderSystem.bindTexture(soft.method_4624());
        if (!softFiltered) {
            soft.method_4527(true, false);
            softFiltered = true;
        }
        shader.setInt("u_tex", 0);
        shader.setFloat("u_textured", 1);
        shader.setFloat("u_amp", TWINKLE_WEB * 0.5F);
        dust.drawOwn();

        class_1044 ringTex = mc.method_1531().method_4619(RING);
        RenderSystem.bindTexture(ringTex.method_4624());
        // The ring's colour is scaled without touching its alpha, and amp 0 stops it from
        // twinkling.
        float bc = RING_VC * starB;
        shader.setVec4("u_mod", bc, bc, bc, 1.0F);
        shader.setFloat("u_amp", 0);
        ring.drawOwn();

        // Restores the full starB modulation for sparkles and planets.
        shader.setVec4("u_mod", starB, starB, starB, starB);

        class_1044 cross = mc.method_1531().method_4619(CROSS);
        RenderSystem.bindTexture(cross.method_4624());
        if (!crossFiltered) {
            cross.method_4527(false, false);
            crossFiltered = true;
        }
        shader.setFloat("u_amp", TWINKLE_SPARKLE);
        sparkles.drawOwn();

        // Planets are placed in the frame space, so they use a separate MVP.
        mvp.set(projection).mul(frame);
        shader.setMatrix4("u_mvp", mvp);
        planets.drawOwn();

        // Leaves no VAO or program bound for later drawing.
        GL30.glBindVertexArray(0);
        GL20.glUseProgram(0);
        return true;
    }

    /**
     * Draws the same layers in the same order using the stock untextured and textured programs.
     * Textures are bound by id. Per-batch seeds 0, 11, 5, 0, 23 and 29 feed into the twinkle
     * calls.
     */
    private static boolean renderVanilla(Matrix4f field, Matrix4f frame, Matrix4f projection, float starB) {
        long nowMs = class_156.method_658();
        RenderSystem.setShader(class_757::method_34540);
        PixelSky.field.drawVanilla(field, projection, starB, TWINKLE_FIELD, nowMs, 0);
        web.drawVanilla(field, projection, starB, TWINKLE_WEB, nowMs, 11);

        RenderSystem.setShader(class_757::method_34543);
        if (!softFiltered) {
            class_310.method_1551().method_1531().method_4619(SOFT).method_4527(true, false);
            softFiltered = true;
        }
        RenderSystem.setShaderTexture(0, SOFT);
        dust.drawVanilla(field, projection, starB, TWINKLE_WEB * 0.5F, nowMs, 5);

        RenderSystem.setShaderTexture(0, RING);
        ring.drawVanilla(field, projection, RING_VC * starB, 0, nowMs, 0, true);

        RenderSystem.setShaderTexture(0, CROSS);
        sparkles.drawVanilla(field, projection, starB, TWINKLE_SPARKLE, nowMs, 23);
        planets.drawVanilla(frame, projection, starB, TWINKLE_SPARKLE, nowMs, 29);
        return true;
    }
}
