/*
 * Checks that turning a tornado on through the weather channel fills the debris pool and visibly
 * changes a rendered frame, and that turning it off empties the pool again. Payloads are built by
 * v2 and delivered as hex, and count reads the pool size from a private static field. fadeOut
 * ticks until neither the tornado nor its debris remains, so the test starts and ends with no
 * tornado.
 */
package com.daldelin.weather.client.tornado;

import static org.junit.jupiter.api.Assertions.*;

import com.daldelin.weather.TestHost;

import example.ExampleHost;

import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;
import java.util.HexFormat;

import org.junit.jupiter.api.Test;

class TornadoDebrisSystemTest {
    private static final String CH = "votiverp:weather";

    /** V2 TORNADO ON at (0.5, 40.5), still, stage 2, debris 1; no tint or shake radius. */
    private static final String TORNADO_ON = v2(true, 0.5f, 40.5f, 0.5f, 40.5f, 0f, 2f, 6f, 30f, 1f, 3f, 1f, 0.5f, 0f, 60f, 0f, 0f);
    private static final String TORNADO_OFF = v2(false);

    /**
     * Big-endian layout: two header bytes, the on flag, the float 1, the parameter count, then
     * each float, for 8 + 4 × length bytes; TORNADO_ON's 16 floats give 72 bytes (144 hex digits),
     * TORNADO_OFF gives 8.
     */
    private static String v2(boolean on, float... p) {
        ByteBuffer b = ByteBuffer.allocate(8 + 4 * p.length).put((byte) 2).put((byte) 15).put((byte) (on ? 1 : 0)).putFloat(1f).put((byte) p.length);
        for (float f : p) b.putFloat(f);
        return HexFormat.of().formatHex(b.array());
    }

    private static int count() throws Exception {
        var f = TornadoDebrisSystem.class.getDeclaredField("count");
        f.setAccessible(true);
        return f.getInt(null);
    }

    /** Switches the tornado off and ticks until it has faded and its debris is gone. */
    private static void fadeOut(ExampleHost host) throws Exception {
        assertTrue(host.deliver(CH, TORNADO_OFF));
        // The 400-tick bound makes a tornado that never fades fail the asserts below rather than
        // loop forever.
        for (int i = 0; i < 400 && (TornadoManager.isActive() || count() > 0); i++) host.tick(1);
        assertFalse(TornadoManager.isActive());
        assertEquals(0, count());
    }

    private static int changed(BufferedImage a, BufferedImage b) {
        int n = 0;
        for (int y = 0; y < a.getHeight(); y++)
            for (int x = 0; x < a.getWidth(); x++) if (a.getRGB(x, y) != b.getRGB(x, y)) n++;
        return n;
    }

    @Test
    void tornadoFillsTheDebrisPoolAndDrawsThenEmptiesIt() throws Exception {
        ExampleHost host = TestHost.get();
        fadeOut(host);
        BufferedImage without = host.renderFrame();
        assertTrue(host.deliver(CH, TORNADO_ON));
        host.tick(20);
        assertTrue(count() > 20, "debris pool after 20 ticks: " + count());
        // Funnel, tapes, ground disc and debris straight ahead, on the clear sky.
        int n = changed(without, host.renderFrame());
        assertTrue(n > without.getWidth() * without.getHeight() / 20, "pixels changed by the tornado: " + n);
        fadeOut(host);
    }
}
