/*
 * Draws a custom night sky of stars, a dusty band, constellations, planets and two phased moons,
 * either through PixelSky or through this class's own vertex buffers. build fills static buffers
 * once from a fixed random seed, and render draws them each frame under a matrix turned by the
 * sun's longitude, then adds per-frame variable stars, planets, moons and halos. The static flags
 * built, buildFailed, pixelMode and pixelFailed are shared between build, render and destroy. A
 * PixelSky failure switches for good to the buffer path, and a build failure makes render draw
 * nothing until destroy clears it. Moons are drawn in either mode, and render sets the global
 * shader color back to white after drawing.
 */
package com.daldelin.weather.client.sky;

import com.mojang.blaze3d.systems.RenderSystem;
import com.daldelin.weather.client.DaldelinWeatherClient;
import com.daldelin.weather.client.config.DaldelinWeatherConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.class_156;
import net.minecraft.class_286;
import net.minecraft.class_287;
import net.minecraft.class_289;
import net.minecraft.class_290;
import net.minecraft.class_291;
import net.minecraft.class_293;
import net.minecraft.class_2960;
import net.minecraft.class_4587;
import net.minecraft.class_638;
import net.minecraft.class_757;
import net.minecraft.class_7833;
import net.minecraft.class_9801;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class CelestialRenderer {

    /**
     * Static-only holder; every piece of renderer state lives in static fields.
     */
    private CelestialRenderer() {
    }

    /**
     * Texture locations in the votiveweather namespace: SPARKLE serves catalogue stars, planets
     * and sparkle buffers, HAZE the halos, and WEB_BAND the band strip.
     */
    private static final class_2960 SPARKLE = class_2960.method_60655("votiveweather", "textures/sky/sparkle.png");
    private static final class_2960 HAZE = class_2960.method_60655("votiveweather", "textures/sky/haze.png");
    private static final class_2960 WEB_BAND = class_2960.method_60655("votiveweather", "textures/sky/web_band.png");

    /**
     * Phase atlases for the two moons, read by drawMoon as a 4 by 2 grid of frames.
     */
    private static final class_2960 SEKTUR = class_2960.method_60655("votiveweather", "textures/sky/sektur_phases.png");

    private static final class_2960 EMILSON = class_2960.method_60655("votiveweather", "textures/sky/emilson_phases.png");

    /**
     * Multiplier on the world's star brightness before clamping to 1; e.g. 0.5 under a clear sky
     * gives 0.7.
     */
    private static final float STAR_BOOST = 1.4F;
    /**
     * Base for the band's color and for the alpha of the zodiac filler stars, which get 0.22 to
     * 0.50.
     */
    private static final float BAND_VC = 0.22F;

    /**
     * Stars are split over this many buffers so that each group twinkles with its own phase and
     * period.
     */
    private static final int FIELD_GROUPS = 6;
    private static final int BAND_GROUPS = 4;
    private static final int SPARKLE_GROUPS = 3;

    /**
     * Twinkle amplitudes: a group's multiplier stays within 1 ± amp, so field stars range from
     * 0.70 to 1.30.
     */
    private static final float TWINKLE_FIELD = 0.30F;
    private static final float TWINKLE_BAND = 0.14F;
    private static final float TWINKLE_SPARKLE = 0.25F;

    /**
     * One buffer per group, filled by build; a slot stays null when its group had no vertices, and
     * render skips it.
     */
    private static final class_291[] fieldVbos = new class_291[FIELD_GROUPS];
    private static final class_291[] bandVbos = new class_291[BAND_GROUPS];
    private static final class_291[] sparkleVbos = new class_291[SPARKLE_GROUPS];
    /**
     * Set at the start of build, even before it succeeds, so a failing build is not retried every
     * frame; destroy and the mode switch in render clear it.
     */
    private static boolean built = false;

    /**
     * When true, render returns before drawing anything, moons included.
     */
    private static boolean buildFailed = false;

    /**
     * Mode chosen by the last build; render compares it with wantPixelMode to see whether a
     * rebuild is needed.
     */
    private static boolean pixelMode = false;

    /**
     * Set once PixelSky.render reports failure; destroy does not clear it, so the shader path is
     * not tried again.
     */
    private static boolean pixelFailed = false;

    static final float MOON_DISC = 0.60F;
    static final float SEKTUR_DISC = 0.69F;
    static final float EMILSON_DISC = 0.375F;

    /**
     * Gives the same answer as wantPixelMode: true while the pixel path is still allowed.
     */
    public static boolean drawsBeforeMoon() {
        return wantPixelMode();
    }

    /** Пиксельный путь, пока шейдер не дал сбой. */
    static boolean wantPixelMode() {
        return !pixelFailed;
    }

    public static boolean active() {
        // The custom sky needs both the config switch and server-driven celestial state.
        return DaldelinWeatherConfig.customSky && CelestialState.isServerDriven();
    }

    public static void prebuild() {
        // Lets callers build the sky before the first render; does nothing once any build, even a
        // failed one, has run.
        if (!built) build();
    }

    public static void destroy() {
        // Frees the buffers and the PixelSky and SkyCull resources and clears built and
        // buildFailed, so the next render or prebuild builds again.
        closeAll(fieldVbos);
        closeAll(bandVbos);
        closeAll(sparkleVbos);
        PixelSky.destroy();
        PixelSky.destroyShader();
        SkyCull.destroy();
        built = false;
        buildFailed = false;
    }

    /**
     * Nulls each slot after closing it, so a second call, or the null checks in render, skip the
     * closed buffer.
     */
    private static void closeAll(class_291[] arr) {
        for (int i = 0; i < arr.length; i++) {
            if (arr[i] != null) {
                arr[i].close();
                arr[i] = null;
            }
        }
    }

    /**
     * Brightness multiplier for one group at time ms: two sines, the second 1.73 times faster,
     * weighted 0.6 and 0.4, so their sum stays within ±1. The phase steps 2.399 rad per group and
     * the base period is 6 to under 10 seconds; e.g. group 1 of 6 gives (7 % 6) = 1, a period of 6
     * + 4/6 ≈ 6.67 s. At ms 0, group 0 returns exactly 1.
     */
    static float twinkle(int group, int groups, float amp, long ms) {
        double t = ms / 1000.0D;
        double phase = group * 2.399D;
        double w1 = (2.0D * Math.PI) / (6.0D + 4.0D * ((group * 7) % groups) / groups);
        double w2 = w1 * 1.73D;
        double v = 0.6D * Math.sin(t * w1 + phase) + 0.4D * Math.sin(t * w2 + phase * 2.3D);
        return 1.0F + amp * (float) v;
    }

    // ---------- геометрия ----------

    static Vector3f dir(float dLonDeg, float latDeg) {
        // Unit direction from longitude and latitude in degrees: latitude tilts toward +X and
        // longitude turns in the Y-Z plane; (0, 0) gives (0, 1, 0) and latitude 90 gives (1, 0,
        // 0).
        double d = Math.toRadians(dLonDeg), b = Math.toRadians(latDeg);
        return new Vector3f((float) Math.sin(b), (float) (Math.cos(b) * Math.cos(d)), (float) (-Math.cos(b) * Math.sin(d)));
    }

    static Vector3f tanLon(float dLonDeg) {
        // Unit tangent along rising longitude: the derivative of dir by longitude divided by
        // cos(lat), so it does not depend on latitude.
        double d = Math.toRadians(dLonDeg);
        return new Vector3f(0.0F, -(float) Math.sin(d), -(float) Math.cos(d));
    }

    static Vector3f tanLat(float dLonDeg, float latDeg) {
        // Unit tangent along rising latitude at the same point; with tanLon it gives the quad axes
        // for bodies placed with dir.
        double d = Math.toRadians(dLonDeg), b = Math.toRadians(latDeg);
        return new Vector3f((float) Math.cos(b), (float) (-Math.sin(b) * Math.cos(d)), (float) (Math.sin(b) * Math.sin(d)));
    }

    static Vector3f[] tangents(Vector3f d) {
        // Two perpendicular unit vectors across a direction; near the vertical (|y| above 0.98)
        // the helper axis becomes X so the cross product cannot collapse to zero.
        Vector3f up = Math.abs(d.y) > 0.98F ? new Vector3f(1.0F, 0.0F, 0.0F) : new Vector3f(0.0F, 1.0F, 0.0F);
        Vector3f t1 = new Vector3f(d).cross(up).normalize();
        Vector3f t2 = new Vector3f(t1).cross(d).normalize();
        return new Vector3f[]{t1, t2};
    }

    private static void vert(class_287 bb, Matrix4f m, float x, float y, float z, float u, float v, float r, float g, float b, float a) {
        // With a null matrix the position is stored as given, for buffers drawn later under the
        // field matrix; otherwise the matrix is applied while writing, for per-frame batches.
        if (m == null) {
            bb.method_22912(x, y, z).method_22913(u, v).method_22915(r, g, b, a);
        } else {
            bb.method_22918(m, x, y, z).method_22913(u, v).method_22915(r, g, b, a);
        }
    }

    private static void quadTex(class_287 bb, Matrix4f m, Vector3f d, Vector3f t1, Vector3f t2, float k,
                                float u0, float v0, float u1, float v1, float r, float g, float b, float a) {
        // Square of half-size k centered on d scaled to radius 100, lying in the plane of t1 and
        // t2; u runs against t1, so the -t1 corners take u1.
        float cx = d.x * 100.0F, cy = d.y * 100.0F, cz = d.z * 100.0F;
        vert(bb, m, cx - k * t1.x - k * t2.x, cy - k * t1.y - k * t2.y, cz - k * t1.z - k * t2.z, u1, v1, r, g, b, a);
        vert(bb, m, cx + k * t1.x - k * t2.x, cy + k * t1.y - k * t2.y, cz + k * t1.z - k * t2.z, u0, v1, r, g, b, a);
        vert(bb, m, cx + k * t1.x + k * t2.x, cy + k * t1.y + k * t2.y, cz + k * t1.z + k * t2.z, u0, v0, r, g, b, a);
        vert(bb, m, cx - k * t1.x + k * t2.x, cy - k * t1.y + k * t2.y, cz - k * t1.z + k * t2.z, u1, v0, r, g, b, a);
    }

    private static void quadColor(class_287 bb, Vector3f d, Vector3f t1, Vector3f t2, float k, float r, float g, float b, float a) {
        // Same square as quadTex, but with position and color only, to match the untextured
        // field-star vertex format.
        float cx = d.x * 100.0F, cy = d.y * 100.0F, cz = d.z * 100.0F;
        bb.method_22912(cx - k * t1.x - k * t2.x, cy - k * t1.y - k * t2.y, cz - k * t1.z - k * t2.z).method_22915(r, g, b, a);
        bb.method_22912(cx + k * t1.x - k * t2.x, cy + k * t1.y - k * t2.y, cz + k * t1.z - k * t2.z).method_22915(r, g, b, a);
        bb.method_22912(cx + k * t1.x + k * t2.x, cy + k * t1.y + k * t2.y, cz + k * t1.z + k * t2.z).method_22915(r, g, b, a);
        bb.method_22912(cx - k * t1.x + k * t2.x, cy - k * t1.y + k * t2.y, cz - k * t1.z + k * t2.z).method_22915(r, g, b, a);
    }

    static float sizeK(int size) {
        // Quad half-size from catalogue size: 3 or more gives 1.60, 2 gives 1.20, anything lower
        // 0.80.
        return size >= 3 ? 1.60F : (size == 2 ? 1.20F : 0.80F);
    }

    static float cr(int rgb) {
        // Unpacks 0xRRGGBB channels to 0..1; e.g. 0xFF8040 gives 1.0, 0.502 and 0.251.
        return ((rgb >> 16) & 0xFF) / 255.0F;
    }

    static float cg(int rgb) {
        return ((rgb >> 8) & 0xFF) / 255.0F;
    }

    static float cb(int rgb) {
        return (rgb & 0xFF) / 255.0F;
    }

    /**
     * Pole of the band's great circle; BAND_E1 = pole × Z is (0.866, -0.5, 0) and BAND_E2 = pole ×
     * E1 is (0, 0, -1), and together they span the circle's plane.
     */
    static final Vector3f BAND_POLE = new Vector3f(0.5F, 0.866F, 0.0F);
    private static final Vector3f BAND_E1 = new Vector3f(BAND_POLE).cross(new Vector3f(0, 0, 1)).normalize();
    private static final Vector3f BAND_E2 = new Vector3f(BAND_POLE).cross(BAND_E1).normalize();

    static Vector3f onBand(double a, double off) {
        // Point at angle a around the band circle, lifted off radians toward BAND_POLE; an off of
        // 0 lies on the circle, and ±0.20 are the strip edges used in build.
        float c = (float) Math.cos(a), s = (float) Math.sin(a);
        float co = (float) Math.cos(off), so = (float) Math.sin(off);
        return new Vector3f(
                (c * BAND_E1.x + s * BAND_E2.x) * co + BAND_POLE.x * so,
                (c * BAND_E1.y + s * BAND_E2.y) * co + BAND_POLE.y * so,
                (c * BAND_E1.z + s * BAND_E2.z) * co + BAND_POLE.z * so).normalize();
    }

    /**
     * Five star tints from bluish to warm, picked in build with weights of 30, 25, 27, 12 and 6
     * percent.
     */
    static final float[][] STAR_COLORS = {
            {0.78431374F, 0.84313726F, 1.0F}, {0.89411765F, 0.91764706F, 1.0F}, {1.0F, 1.0F, 1.0F},
            {1.0F, 0.9490196F, 0.87058824F}, {1.0F, 0.8392157F, 0.65882355F}};

    private static void build() {
        built = true;
        // The mode is fixed for the length of this build.
        pixelMode = wantPixelMode();
        try {
            if (pixelMode) {
                // In pixel mode PixelSky owns the sky geometry, and no buffers are built here.
                PixelSky.build(CelestialState.getDayOfYear());
                return;
            }
        // The fixed seed keeps the star layout the same across rebuilds.
        Random rnd = new Random(777L);
        class_289 tess = class_289.method_1348();

        // Each spec is 15 floats: group, center xyz, two tangents xyz, half-size and rgba; 9,360
        // are added plus 8 per zodiac sign.
        List<float[]> specs = new ArrayList<>(12000);

        for (int i = 0; i < 3500; i++) {
            // A uniform z and angle spread the points evenly over the sphere.
            double z = rnd.nextDouble() * 2.0D - 1.0D;
            double a = rnd.nextDouble() * Math.PI * 2.0D;
            double r = Math.sqrt(1.0D - z * z);
            Vector3f d = new Vector3f((float) (r * Math.cos(a)), (float) z, (float) (r * Math.sin(a)));
            // The power skews most stars dim: half of all draws get b below 0.5^3.2 ≈ 0.11. Size
            // then spans 0.10 to 0.30 and alpha 0.10 to 0.60.
            float b = (float) Math.pow(rnd.nextDouble(), 3.2D);
            double t = rnd.nextDouble();
            float[] c = STAR_COLORS[t < 0.30D ? 0 : t < 0.55D ? 1 : t < 0.82D ? 2 : t < 0.94D ? 3 : 4];
            Vector3f[] tt = tangents(d);
            // Random spin so the square quads do not all line up.
            rotateTangents(tt, rnd.nextDouble() * Math.PI * 2.0D);
            specs.add(spec(rnd.nextInt(FIELD_GROUPS), d, tt[0], tt[1], 0.10F + 0.20F * b,
                    c[0], c[1], c[2], 0.10F + 0.50F * b));
        }

        for (int i = 0; i < 5500; i++) {
            double a = rnd.nextDouble() * Math.PI * 2.0D;
            // Band dust spreads with a Gaussian sigma of 0.16 ± 0.06 rad, which varies three times
            // around the circle.
            double off = rnd.nextGaussian() * (0.16D + 0.06D * Math.sin(a * 3.0D));
            Vector3f d = onBand(a, off);
            float al = (float) Math.pow(rnd.nextDouble(), 2.2D) * 0.35F;
            Vector3f[] tt = tangents(d);
            specs.add(spec(rnd.nextInt(FIELD_GROUPS), d, tt[0], tt[1], 0.10F, 0.8235294F, 0.8627451F, 1.0F, al));
        }

        // A narrower line of brighter band stars with sigma 0.06 rad; 30 percent get alpha 0.80 to
        // 1.00 and the rest 0.50 to 0.75.
        for (int i = 0; i < 360; i++) {
            double a = rnd.nextDouble() * Math.PI * 2.0D;
            double off = rnd.nextGaussian() * 0.06D;
            boolean bright = rnd.nextDouble() < 0.30D;
            float al = bright ? 0.80F + 0.20F * rnd.nextFloat() : 0.50F + 0.25F * rnd.nextFloat();
            Vector3f d = onBand(a, off);
            Vector3f[] tt = tangents(d);
            if (bright) {
                specs.add(spec(rnd.nextInt(FIELD_GROUPS), d, tt[0], tt[1], 0.12F, 0.9254902F, 0.9411765F, 1.0F, al));
            } else {
                specs.add(spec(rnd.nextInt(FIELD_GROUPS), d, tt[0], tt[1], 0.12F, 0.8235294F, 0.8627451F, 0.972549F, al));
            }
        }

        // Eight filler stars per zodiac sign, within ±40 percent of its width around its center
        // and ±9 degrees of latitude, placed with dir like the catalogue stars.
        for (SkyLore.Constellation z : SkyLore.ZODIAC) {
            float lc = z.center(), w = z.width();
            for (int i = 0; i < 8; i++) {
                float lon = lc + (float) (rnd.nextDouble() - 0.5D) * w * 0.80F;
                float lat = (float) (rnd.nextDouble() - 0.5D) * 18.0F;
                specs.add(spec(rnd.nextInt(FIELD_GROUPS), dir(lon, lat), tanLon(lon), tanLat(lon, lat),
                        0.13F, 0.8627451F, 0.89411765F, 1.0F, BAND_VC + 0.28F * rnd.nextFloat()));
            }
        }

        // One pass over every spec per group; each pass keeps only the specs whose slot 0 holds
        // that group index.
        for (int g = 0; g < FIELD_GROUPS; g++) {
            class_287 bb = tess.method_60827(class_293.class_5596.field_27382, class_290.field_1576);
            for (float[] sp : specs) {
                if ((int) sp[0] != g) continue;
                quadColor(bb, new Vector3f(sp[1], sp[2], sp[3]), new Vector3f(sp[4], sp[5], sp[6]),
                        new Vector3f(sp[7], sp[8], sp[9]), sp[10], sp[11], sp[12], sp[13], sp[14]);
            }
            class_9801 built = bb.method_60794();
            // A null result is kept as an empty slot.
            fieldVbos[g] = built != null ? upload(built) : null;
        }

        // The band has 720 columns around the circle, and group g takes every fourth column
        // starting at g, so each group holds 180 quads that twinkle together.
        int cols = 720;
        double offW = 0.20D;
        for (int g = 0; g < BAND_GROUPS; g++) {
            class_287 bb = tess.method_60827(class_293.class_5596.field_27382, class_290.field_1575);
            for (int i = g; i < cols; i += BAND_GROUPS) {
                // u follows the column along the circle and v is 1 on the pole side, 0 on the
                // other; color is white and is scaled by the shader color at draw time.
                double a0 = i / (double) cols * Math.PI * 2.0D;
                double a1 = (i + 1) / (double) cols * Math.PI * 2.0D;
                float u0 = i / (float) cols, u1 = (i + 1) / (float) cols;
                Vector3f p00 = onBand(a0, offW), p10 = onBand(a1, offW),
                        p11 = onBand(a1, -offW), p01 = onBand(a0, -offW);
                bb.method_22912(p00.x * 100.0F, p00.y * 100.0F, p00.z * 100.0F).method_22913(u0, 1.0F).method_22915(1.0F, 1.0F, 1.0F, 1.0F);
                bb.method_22912(p10.x * 100.0F, p10.y * 100.0F, p10.z * 100.0F).method_22913(u1, 1.0F).method_22915(1.0F, 1.0F, 1.0F, 1.0F);
                bb.method_22912(p11.x * 100.0F, p11.y * 100.0F, p11.z * 100.0F).method_22913(u1, 0.0F).method_22915(1.0F, 1.0F, 1.0F, 1.0F);
                bb.method_22912(p01.x * 100.0F, p01.y * 100.0F, p01.z * 100.0F).method_22913(u0, 0.0F).method_22915(1.0F, 1.0F, 1.0F, 1.0F);
            }
            // Band groups always contain quads, so no null check is made here.
            bandVbos[g] = upload(bb.method_60800());
        }

        // Non-variable catalogue stars are dealt round-robin over the groups: idx counts only
        // those stars, so star n goes to group n % 3.
        for (int g = 0; g < SPARKLE_GROUPS; g++) {
            class_287 bb = tess.method_60827(class_293.class_5596.field_27382, class_290.field_1575);
            int idx = 0;
            for (SkyLore.Constellation z : SkyLore.ZODIAC) {
                for (SkyLore.Star st : z.stars()) {
                    if (st.variable()) continue;
                    if ((idx++ % SPARKLE_GROUPS) != g) continue;
                    float lon = z.center() + st.dLon();
                    // A null matrix keeps raw positions, because these buffers are drawn under the
                    // field matrix.
                    quadTex(bb, null, dir(lon, st.lat()), tanLon(lon), tanLat(lon, st.lat()),
                            sizeK(st.size()), 0, 0, 1, 1, cr(st.rgb()), cg(st.rgb()), cb(st.rgb()), 1.0F);
                }
            }
            class_9801 built = bb.method_60794();
            sparkleVbos[g] = built != null ? upload(built) : null;
        }
        } catch (Throwable t) {
            // Неизвестный метод = NoSuchMethodError (не RuntimeException) — ловим Throwable.
            // Любой сбой сборки → ванильные звёзды.
            DaldelinWeatherClient.LOGGER.error(
                    "[Celestial] Не собралось небо Кеменлада — остаёмся на ванили", t);
            // destroy clears both flags, so they are set again afterwards; while buildFailed is
            // true, render draws nothing until the next destroy.
            destroy();
            built = true;
            buildFailed = true;
        }
    }

    /**
     * Packs one star into the layout that the group loop in build reads back.
     */
    private static float[] spec(int group, Vector3f d, Vector3f t1, Vector3f t2, float k, float r, float g, float b, float a) {
        return new float[]{group, d.x, d.y, d.z, t1.x, t1.y, t1.z, t2.x, t2.y, t2.z, k, r, g, b, a};
    }

    private static void rotateTangents(Vector3f[] tt, double ang) {
        // Turns the tangent pair by ang within their own plane, keeping them perpendicular and of
        // unit length.
        float c = (float) Math.cos(ang), s = (float) Math.sin(ang);
        Vector3f a = new Vector3f(tt[0]).mul(c).add(new Vector3f(tt[1]).mul(s));
        Vector3f b = new Vector3f(tt[1]).mul(c).sub(new Vector3f(tt[0]).mul(s));
        tt[0] = a;
        tt[1] = b;
    }

    private static class_291 upload(class_9801 bufferData) {
        // Binds a new buffer, uploads the vertices, and unbinds again before returning.
        class_291 vbo = new class_291(class_291.class_8555.field_44793);
        vbo.method_1353();
        vbo.method_1352(bufferData);
        class_291.method_1354();
        return vbo;
    }

    // ---------- рендер ----------

    public static void render(Matrix4f modelViewMatrix, Matrix4f projectionMatrix,
                              float tickDelta, class_638 world) {
        // Without a world there is nothing to read brightness from; the shader color is left as it
        // is.
        if (world == null) return;
        // сбой шейдера → пересобираем ванильными геометриями
        if (built && !buildFailed && pixelMode != wantPixelMode()) {
            // Only the buffers and PixelSky geometry are dropped here; unlike destroy, the shader
            // and SkyCull stay.
            closeAll(fieldVbos);
            closeAll(bandVbos);
            closeAll(sparkleVbos);
            PixelSky.destroy();
            built = false;
        }
        // Builds on the first frame, after a destroy, or after the mode switch above.
        if (!built) build();
        if (buildFailed) return;

        // rain is the clear-sky fraction; at full rain everything, moons included, is skipped and
        // the shader color is reset.
        float rain = 1.0F - world.method_8430(tickDelta);
        if (rain <= 0.001F) {
            RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
            return;
        }
        // E.g. a star brightness of 0.5 under a clear sky gives 0.7, while 0.8 would give 1.12 and
        // is clamped to 1.
        float starB = Math.min(1.0F,
                world.method_23787(tickDelta) * rain * STAR_BOOST);
        int doy = CelestialState.getDayOfYear();

        // Copies the view, applies a fixed -90 degree turn, then turns by the world's per-tick sky
        // value times 360 degrees.
        class_4587 ms = new class_4587();
        ms.method_34425(modelViewMatrix);
        ms.method_22907(class_7833.field_40716.rotationDegrees(-90.0F));
        ms.method_22907(class_7833.field_40714.rotationDegrees(world.method_30274(tickDelta) * 360.0F));

        // frame = небесная сфера как в ваниле (звёзды). field = frame, повёрнутый на долготу солнца.
        Matrix4f frame = new Matrix4f(ms.method_23760().method_23761());
        // rotateX by θ moves a dir longitude d to d - θ, so buffers drawn with field line up with
        // per-frame bodies drawn with frame at longitude minus sunLon.
        Matrix4f field = new Matrix4f(frame).rotateX((float) Math.toRadians(SkyLore.sunLongitude(doy)));

        class_289 tess = class_289.method_1348();

        if (starB > 0.002F) {
            if (pixelMode) {
                // При провале помечаем сбой навсегда и пересобираем ванильными геометриями —
                // иначе pixelMode остаётся true и каждый кадр небо молча не рисуется.
                if (!PixelSky.render(field, frame, projectionMatrix, starB, doy)) {
                    DaldelinWeatherClient.LOGGER.warn(
                            "[Celestial] PixelSky не собрался, небо через ванильные программы");
                    // After this build pixelMode is false, so the buffer branch below still draws
                    // in this same frame.
                    PixelSky.destroy();
                    pixelFailed = true;
                    built = false;
                    build(); // тут уже ваниль
                }
            }
        }

        // Re-reads pixelMode, which the fallback above may have just cleared.
        if (starB > 0.002F && !pixelMode) {
        // One timestamp for every group keeps their twinkle consistent within the frame.
        long nowMs = class_156.method_658();
        RenderSystem.setShader(class_757::method_34540);
        for (int g = 0; g < FIELD_GROUPS; g++) {
            if (fieldVbos[g] == null) continue;
            float f = starB * twinkle(g, FIELD_GROUPS, TWINKLE_FIELD, nowMs);
            // Alpha is scaled as well, so the field stars fade in both color and opacity with
            // starB.
            RenderSystem.setShaderColor(f, f, f, f);
            fieldVbos[g].method_1353();
            fieldVbos[g].method_34427(field, projectionMatrix, class_757.method_34540());
            class_291.method_1354();
        }

        RenderSystem.setShader(class_757::method_34543);
        RenderSystem.setShaderTexture(0, WEB_BAND);
        for (int g = 0; g < BAND_GROUPS; g++) {
            if (bandVbos[g] == null) continue;
            // Offsets 11 and 23 give the band and sparkle groups phases apart from the field
            // groups. Band alpha stays 1 and only the color dims; e.g. starB 1 and twinkle 1 give
            // 0.22.
            float bc = BAND_VC * starB * twinkle(g + 11, BAND_GROUPS, TWINKLE_BAND, nowMs);
            RenderSystem.setShaderColor(bc, bc, bc, 1.0F);
            bandVbos[g].method_1353();
            bandVbos[g].method_34427(field, projectionMatrix, class_757.method_34543());
            class_291.method_1354();
        }

        RenderSystem.setShaderTexture(0, SPARKLE);
        for (int g = 0; g < SPARKLE_GROUPS; g++) {
            if (sparkleVbos[g] == null) continue;
            float f = starB * twinkle(g + 23, SPARKLE_GROUPS, TWINKLE_SPARKLE, nowMs);
            RenderSystem.setShaderColor(f, f, f, f);
            sparkleVbos[g].method_1353();
            sparkleVbos[g].method_34427(field, projectionMatrix, class_757.method_34543());
            class_291.method_1354();
        }

        // ---- динамика: переменные звёзды созвездий и планеты (каждый кадр) ----
        // Цвет = starB: гаснут вместе с остальными звёздами, иначе созвездия проступают днём.
        RenderSystem.setShaderColor(starB, starB, starB, starB);
        // Per-frame batch with the frame matrix written into the vertices, so longitudes here
        // subtract sunLon to match the field-turned buffers.
        class_287 bb = tess.method_60827(class_293.class_5596.field_27382, class_290.field_1575);
        float sunLon = SkyLore.sunLongitude(doy);
        for (SkyLore.Constellation z : SkyLore.ZODIAC) {
            for (SkyLore.Star st : z.stars()) {
                if (!st.variable()) continue;
                float lon = z.center() + st.dLon() - sunLon;
                // Every variable star shares one brightness per day, from 0.45 to 1.0; day 0 gives
                // 0.725.
                float a = 0.45F + 0.55F * (0.5F + 0.5F * (float) Math.sin(doy * 1.3D));
                quadTex(bb, frame, dir(lon, st.lat()), tanLon(lon), tanLat(lon, st.lat()),
                        sizeK(st.size()), 0, 0, 1, 1, cr(st.rgb()), cg(st.rgb()), cb(st.rgb()), a);
            }
        }
        for (SkyLore.Planet pl : SkyLore.PLANETS) {
            // A planet sits at 180 minus its orbit offset, so an offset of 0 puts it at longitude
            // 180, the center of the red halo below.
            float dl = 180.0F - pl.orbit().offsetFromMoon(doy);
            quadTex(bb, frame, dir(dl, pl.lat()), tanLon(dl), tanLat(dl, pl.lat()),
                    sizeK(pl.size()), 0, 0, 1, 1, cr(pl.rgb()), cg(pl.rgb()), cb(pl.rgb()), 1.0F);
        }
        class_9801 dyn = bb.method_60794();
        // When no vertices were written the result is null and nothing is drawn.
        if (dyn != null) {
            RenderSystem.setShader(class_757::method_34543);
            RenderSystem.setShaderTexture(0, SPARKLE);
            class_286.method_43433(dyn);
        }
        } // гейт !pixelMode

        // ---- Луны рисуются В ЛЮБОМ режиме неба ----

        float sekLon = 180.0F + 30.0F;
        float emOff0 = SkyLore.emilsonOffset(doy);
        RenderSystem.setShader(class_757::method_34543);
        // Resets the color that the star passes left at starB, so the moons are not dimmed by
        // night brightness and fade only with rain.
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        int phaseM = CelestialState.getMoonPhase();
        float tintS = CelestialState.getSekturTintStrength();
        boolean violet = CelestialState.getSekturTint() == 2;
        float tr = 1.0F, tg = 1.0F;
        // Blends toward violet (0.72, 0.53) or ash (0.55, 0.72) while blue stays 1; e.g. strength
        // 0.5 with violet gives 0.86 and 0.765.
        if (tintS > 0.001F) {
            tr = lerp(1.0F, violet ? 0.72F : 0.55F, tintS);
            tg = lerp(1.0F, violet ? 0.53F : 0.72F, tintS);
        }
        // Sektur sits at a fixed longitude of 210 and latitude 8 with half-size 14, its atlas
        // frame one step ahead of the moon phase and wrapping from 7 to 0.
        drawMoon(tess, frame, SEKTUR, (phaseM + 1) % 8, sekLon, 8.0F, 14.0F, tr, tg, 1.0F, rain, 2);

        float emOff = emOff0;
        float emLon = 180.0F - emOff;
        // The phase follows the offset in eighths of a turn; e.g. an offset of 100 gives
        // floor(2.22) = 2, and the longitude moves against the offset.
        int phaseE = (int) Math.floor(emOff / 360.0F * 8.0F) % 8;
        // Emilson is smaller, lower at latitude -12, and drawn at 90 percent of the rain-scaled
        // alpha.
        drawMoon(tess, frame, EMILSON, phaseE, emLon, -12.0F, 5.0F, 1.0F, 1.0F, 1.0F, 0.9F * rain, 3);

        // ореолы: красный при покраснении луны, тинт Сектура
        float red = CelestialState.getRedness() * CelestialState.getMoonAlpha();
        if (red > 0.15F || tintS > 0.001F) {
            class_287 bb = tess.method_60827(class_293.class_5596.field_27382, class_290.field_1575);
            if (red > 0.15F) { // красный ореол
                // Colors are multiplied by w with alpha left at 1, so strength shows only in
                // color; e.g. redness 1 under a clear sky gives w = 0.30.
                float w = 0.30F * red * rain;
                quadTex(bb, frame, dir(180.0F, 0.0F), tanLon(180.0F), tanLat(180.0F, 0.0F), 34.0F,
                        0, 0, 1, 1, 0.82F * w, 0.19F * w, 0.14F * w, 1.0F);
            }
            if (tintS > 0.001F) { // фиолетовый / пепельный ореол Сектура
                float w = 0.16F * tintS * rain;
                // Half-size 23.8 is 1.7 times Sektur's 14, centered on the same spot as the moon.
                quadTex(bb, frame, dir(sekLon, 8.0F), tanLon(sekLon), tanLat(sekLon, 8.0F), 23.800001F,
                        0, 0, 1, 1, (violet ? 0.60F : 0.35F) * w, (violet ? 0.35F : 0.55F) * w, 1.0F * w, 1.0F);
            }
            class_9801 glow = bb.method_60794();
            if (glow != null) {
                RenderSystem.setShaderTexture(0, HAZE);
                class_286.method_43433(glow);
            }
        }

        // Leaves the global shader color white for whatever renders next.
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
    }

    private static void drawMoon(class_289 tess, Matrix4f frame, class_2960 tex, int phase, float dLon, float lat,
                                 float k, float r, float g, float b, float a, int body) {
        // Skips a fully faded moon before building any geometry.
        if (a <= 0.002F) return;
        // атлас фаз 4×2
        float u0 = phase % 4 / 4.0F;
        // Integer division picks the row: phases 0-3 use the top half and 4-7 the bottom; e.g.
        // phase 5 gives u0 0.25, v0 0.5, and a frame 0.25 wide by 0.5 high.
        float v0 = phase / 4 / 2.0F;
        class_287 bb = tess.method_60827(class_293.class_5596.field_27382, class_290.field_1575);
        quadTex(bb, frame, dir(dLon, lat), tanLon(dLon), tanLat(dLon, lat), k,
                u0, v0, u0 + 0.25F, v0 + 0.5F, r, g, b, a);
        class_9801 built = bb.method_60794();
        if (built == null) return;
        RenderSystem.setShaderTexture(0, tex);
        long t0 = SkyCull.t0();
        // A begin result of 1 means the draw is skipped; t1 still gets the body and t0 on that
        // path.
        int t = SkyCull.begin(built, body);
        if (t == 1) { // SkyCull пропускает отрисовку
            SkyCull.t1(body, t0);
            return;
        }
        // end runs in finally, so each begin that draws is matched by an end even if the draw
        // throws.
        try {
            class_286.method_43433(built);
        } finally {
            SkyCull.end(t);
            SkyCull.t1(body, t0);
        }
    }

    private static float lerp(float a, float b, float t) {
        // Linear blend: t of 0 gives a and t of 1 gives b.
        return a + (b - a) * t;
    }
}
