package com.daldelin.weather.client.cloud;

import static org.junit.jupiter.api.Assertions.*;

import com.daldelin.weather.TestHost;

import example.ExampleHost;

import java.nio.ByteBuffer;

import net.minecraft.class_243;

import org.junit.jupiter.api.Test;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

class CloudRendererTest {
    private static ByteBuffer pixels(ExampleHost host) {
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, host.client.framebuffer.field_1476);
        ByteBuffer px = BufferUtils.createByteBuffer(320 * 240 * 4);
        GL11.glReadPixels(0, 0, 320, 240, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, px);
        return px;
    }

    @Test
    void cloudDrawChangesTheFrame() throws Exception {
        ExampleHost host = TestHost.get();
        assertTrue(CloudManager.getCoverage() > 0.001f);
        host.renderFrame();
        // As WorldRendererMixin's renderSky TAIL handler, after the sky: the noise is made on a
        // worker thread, so draw until it is ready.
        class_243 cam = host.client.field_1773.method_19418().method_19326();
        for (long end = System.currentTimeMillis() + 60_000; !CloudNoiseGenerator.isReady() && System.currentTimeMillis() < end; Thread.sleep(50))
            CloudRenderer.render(cam.field_1352, cam.field_1351, cam.field_1350);
        assertTrue(CloudNoiseGenerator.isReady());

        host.renderFrame();
        ByteBuffer sky = pixels(host);
        CloudRenderer.render(cam.field_1352, cam.field_1351, cam.field_1350);
        ByteBuffer clouds = pixels(host);
        // Pixels the clouds change clearly (by more than 24 in a colour channel).
        int changed = 0;
        for (int i = 0; i < sky.capacity(); i += 4)
            for (int c = i; c < i + 3; c++) if (Math.abs((clouds.get(c) & 255) - (sky.get(c) & 255)) > 24) { changed++; break; }
        assertTrue(changed > 300, "pixels changed by the clouds: " + changed);
    }
}
