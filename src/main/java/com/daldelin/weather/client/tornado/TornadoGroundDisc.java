package com.daldelin.weather.client.tornado;

import com.daldelin.weather.client.render.WeatherRenderPipeline;
import com.daldelin.weather.client.util.FastMath;

import net.minecraft.class_243;

// ═══════════════════════════════════════════════════
//  Ground dust ring — the swirling dust at the foot of the funnel
//
//  A shallow dust bowl just above the ground, centred on the tornado, rising toward
//  its rim so it shows from ground level. Four rings: the inner and outer ones are
//  transparent, the two middle ones carry three spiral arms turned by the tornado
//  rotation. Camera-relative, star program.
// ═══════════════════════════════════════════════════
public final class TornadoGroundDisc {

    private TornadoGroundDisc() {}

    private static final int SEGS = 48;
    private static final int FPV = 4; // vec3 pos + alpha
    // Three ring bands, one quad (6 vertices) per band and segment.
    private static final float[] verts = new float[SEGS * 3 * 6 * FPV];

    private static final float[] radii = new float[4];
    // Height of each ring above the ground, in blocks.
    private static final float[] RING_Y = {0f, 1.5f, 4f, 8f};

    /** Same GL contract as TornadoWindTapes.render. */
    public static void render(class_243 camPos, float distFade) {
        float cx = (float) (TornadoManager.getPosX() - camPos.field_1352);
        float cz = (float) (TornadoManager.getPosZ() - camPos.field_1350);
        // groundY sits 4 below the surface; the bowl starts just above it.
        float y = (float) (TornadoManager.getGroundY() + 4.3f - camPos.field_1351);
        float baseR = TornadoManager.getBaseRadius();
        radii[0] = baseR * 0.6f; radii[1] = baseR * 1.5f + 3f; radii[2] = baseR * 2.5f + 7f; radii[3] = baseR * 3.5f + 14f;
        float alpha = 0.7f * TornadoManager.getStrength() * distFade * (0.5f + 0.5f * TornadoManager.getDebrisIntensity());
        float rot = TornadoManager.getRotation();

        int o = 0;
        for (int s = 0; s < SEGS; s++) {
            float a0 = s * 6.2832f / SEGS, a1 = (s + 1) * 6.2832f / SEGS;
            for (int ring = 0; ring < 3; ring++) {
                float r0 = radii[ring], r1 = radii[ring + 1];
                float al0 = ringAlpha(ring, a0, rot) * alpha, al1 = ringAlpha(ring, a1, rot) * alpha;
                float bl0 = ringAlpha(ring + 1, a0, rot) * alpha, bl1 = ringAlpha(ring + 1, a1, rot) * alpha;
                float y0 = y + RING_Y[ring], y1 = y + RING_Y[ring + 1];
                float c0 = FastMath.cos(a0), s0 = FastMath.sin(a0), c1 = FastMath.cos(a1), s1 = FastMath.sin(a1);
                o = put(o, cx + c0 * r0, y0, cz + s0 * r0, al0); o = put(o, cx + c1 * r0, y0, cz + s1 * r0, al1);
                o = put(o, cx + c0 * r1, y1, cz + s0 * r1, bl0);
                o = put(o, cx + c0 * r1, y1, cz + s0 * r1, bl0); o = put(o, cx + c1 * r0, y0, cz + s1 * r0, al1);
                o = put(o, cx + c1 * r1, y1, cz + s1 * r1, bl1);
            }
        }

        float b = Math.max(0.15f, WeatherRenderPipeline.skyBrightness);
        TornadoWindTapes.draw(verts, o, 0.55f * b, 0.48f * b, 0.38f * b);
    }

    /** Rings 0 and 3 are the soft edges; rings 1 and 2 carry the arms, offset to twist them. */
    private static float ringAlpha(int ring, float angle, float rot) {
        if (ring == 0 || ring == 3) return 0f;
        return 0.45f + 0.55f * Math.max(0f, FastMath.sin(3f * angle - rot + ring * 1.3f));
    }

    private static int put(int o, float x, float y, float z, float a) {
        return TornadoWindTapes.put(verts, o, x, y, z, a);
    }

    /** Nothing of its own to free: it draws through TornadoWindTapes, whose destroy frees the GL objects. */
    public static void destroy() {}
}
