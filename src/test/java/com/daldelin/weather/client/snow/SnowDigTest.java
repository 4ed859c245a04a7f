package com.daldelin.weather.client.snow;

import static org.junit.jupiter.api.Assertions.*;

import com.daldelin.weather.TestHost;
import com.daldelin.weather.client.DaldelinWeatherClient;

import example.ExampleHost;

import java.awt.image.BufferedImage;

import net.minecraft.class_2246;
import net.minecraft.class_2338;

import org.joml.Vector4f;
import org.junit.jupiter.api.Test;

class SnowDigTest {
    /** V2 SNOW_COVER at full intensity, then ticks until the eased cover is baked into the field. */
    private static ExampleHost snowOn() {
        ExampleHost host = TestHost.get();
        assertTrue(host.deliver("votiverp:weather", "0211013F80000000"));
        host.tick(120);
        // Creative with an empty hand digs at once; the player looks south and down at column (0, 2).
        host.player.method_31549().field_7477 = true;
        host.player.method_5808(0.5, 64, 0.5, 0f, (float) Math.toDegrees(Math.atan2(65.62 - 64.25, 2)));
        host.client.field_1765 = null;
        return host;
    }

    private static void snowOff(ExampleHost host) {
        host.deliver("votiverp:weather", "0211000000000000");
        host.player.method_5808(0.5, 64, 0.5, 0f, 0f);
        host.player.method_31549().field_7477 = false;
        SnowFieldManager.reset();
    }

    /** Mean red+green of the 5×5 pixels where world point (x, y, z) lands in the last frame. */
    private static int shade(ExampleHost host, BufferedImage img, double x, double y, double z) {
        Vector4f p = new Vector4f((float) (x - host.player.method_23317()), (float) (y - host.player.method_23320()),
                (float) (z - host.player.method_23321()), 1f);
        DaldelinWeatherClient.capturedProjMatrix.mul(DaldelinWeatherClient.capturedViewMatrix, new org.joml.Matrix4f()).transform(p);
        int px = Math.round((p.x / p.w + 1) / 2 * img.getWidth()), py = Math.round((1 - p.y / p.w) / 2 * img.getHeight()), sum = 0;
        for (int dy = -2; dy <= 2; dy++) for (int dx = -2; dx <= 2; dx++) {
            int c = img.getRGB(px + dx, py + dy);
            sum += (c >> 16 & 255) + (c >> 8 & 255);
        }
        return sum / 25;
    }

    @Test
    void attackDigsTheColumnItAimsAtAndTheFrameShowsIt() {
        ExampleHost host = snowOn();
        try {
            assertTrue(SnowFieldManager.canDigAt(0, 2));
            float before = SnowSurfaceRenderer.surfaceY(0.5, 2.5);
            assertTrue(before > 64.05f && before <= 64.5f, "snow top before: " + before);
            int snowShade = shade(host, host.renderFrame(), 0.5, 64, 2.5);
            int sent = host.sent.size();

            // As the attack hook calls it: an instant dig sends the column payload (x 0, level 64, z 2).
            assertEquals(1, SnowDig.onAttack());
            assertEquals(sent + 1, host.sent.size());
            assertEquals("votiverp:snowdig 01000000000000004000000002", host.sent.get(sent));
            assertEquals(8, SnowFieldManager.dugLayers(0, 2));
            // The cap is still drawn until the next bake, but the dug column refuses another dig.
            assertTrue(SnowSurfaceRenderer.capCorners(0, 2, new float[4]));
            assertFalse(SnowFieldManager.canDigAt(0, 2));
            assertEquals(-1, SnowDig.onAttack());
            assertEquals(sent + 1, host.sent.size());

            host.tick(10);
            assertTrue(Float.isNaN(SnowSurfaceRenderer.surfaceY(0.5, 2.5)), "dug column keeps no snow top");
            assertFalse(SnowFieldManager.canDigAt(0, 2));
            // The ground under the hole now shows the background instead of snow.
            int dugShade = shade(host, host.renderFrame(), 0.5, 64, 2.5);
            assertTrue(snowShade - dugShade > 80, "snow " + snowShade + " -> dug " + dugShade);
        } finally {
            snowOff(host);
        }
        assertEquals(0, SnowFieldManager.dugLayers(0, 2));
    }

    @Test
    void columnWithoutSnowRefusesTheDig() {
        ExampleHost host = snowOn();
        class_2338 pos = new class_2338(0, 63, 2);
        try {
            // A path block has no full top face, so the field draws no snow on its column.
            host.world.method_8652(pos, class_2246.field_10194.method_9564(), 3);
            SnowSurfaceRenderer.markBlocks(0, 63, 2, 0, 63, 2);
            host.tick(10);
            assertFalse(SnowSurfaceRenderer.capCorners(0, 2, new float[4]));
            assertFalse(SnowFieldManager.canDigAt(0, 2));
            assertTrue(SnowFieldManager.canDigAt(0, 3));
            int sent = host.sent.size();
            assertEquals(-1, SnowDig.onAttack());
            assertEquals(sent, host.sent.size());
            assertEquals(0, SnowFieldManager.dugLayers(0, 2));
        } finally {
            host.world.method_8652(pos, class_2246.field_10219.method_9564(), 3);
            snowOff(host);
        }
    }

    @Test
    void surfaceYFollowsTheDrawnTriangles() {
        ExampleHost host = snowOn();
        try {
            float[] c = new float[4];
            // A dug column next to the cell lowers one of its corners, so the corners are not
            // coplanar and the diagonal the quad is split on matters.
            int bx = 4, bz = 6;
            SnowFieldManager.digColumn(bx + 1, bz + 1);
            host.tick(10);
            assertTrue(SnowSurfaceRenderer.capCorners(bx, bz, c));
            assertTrue(Math.abs(c[0] + c[3] - c[1] - c[2]) > 0.03f, java.util.Arrays.toString(c));
            float e = 1e-4f, d = 1e-3f;
            assertEquals(c[0], SnowSurfaceRenderer.surfaceY(bx, bz), d);
            assertEquals(c[1], SnowSurfaceRenderer.surfaceY(bx + 1 - e, bz), d);
            assertEquals(c[2], SnowSurfaceRenderer.surfaceY(bx, bz + 1 - e), d);
            assertEquals(c[3], SnowSurfaceRenderer.surfaceY(bx + 1 - e, bz + 1 - e), d);
            // Centroids of the two drawn triangles (v0, v2, v1) and (v1, v2, v3).
            assertEquals((c[0] + c[1] + c[2]) / 3, SnowSurfaceRenderer.surfaceY(bx + 1 / 3.0, bz + 1 / 3.0), d);
            assertEquals((c[1] + c[2] + c[3]) / 3, SnowSurfaceRenderer.surfaceY(bx + 2 / 3.0, bz + 2 / 3.0), d);
            // Neighbouring caps share their corners, so the surface has no step at the edge.
            float[] n = new float[4];
            assertTrue(SnowSurfaceRenderer.capCorners(bx + 1, bz, n));
            assertEquals(c[1], n[0], 1e-6f);
            assertEquals(c[3], n[2], 1e-6f);
        } finally {
            snowOff(host);
        }
    }
}
