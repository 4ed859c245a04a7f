package com.daldelin.weather.client.marker;

import com.mojang.blaze3d.systems.RenderSystem;
import com.daldelin.weather.client.WeatherManager;
import com.daldelin.weather.client.cloud.CloudManager;
import com.daldelin.weather.client.render.ShaderProgram;
import com.daldelin.weather.client.render.WeatherRenderPipeline;

import java.nio.FloatBuffer;
import java.util.List;

import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.minecraft.class_1044;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3532;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.system.MemoryUtil;

/**
 * Renders distant rain "vertical veils" for rain-type weather markers:
 * one camera-facing vertical quad per marker, spanning 100 blocks down from
 * cloud height, tilted at the top by wind and faded by distance.
 */
public final class DistantWeatherRenderer {

    private static final class_2960 RAIN_TEX =
        class_2960.method_60654("textures/environment/rain.png");

    private static ShaderProgram shader;
    private static int vao;
    private static int vbo;
    private static int rainTexId = -1;
    private static boolean initialized = false;
    private static FloatBuffer persistentBuf; // reused each frame to avoid per-frame allocation

    private static final int MAX_MARKERS = 16; // support up to 16 active markers
    private static final int FLOATS_PER_VERTEX = 7; // pos3 + uv + alpha + darkness
    private static final int FLOATS_PER_MARKER = 6 * FLOATS_PER_VERTEX;

    private DistantWeatherRenderer() {}

    public static void render(WorldRenderContext context) {
        List<MarkerManager.MarkerInfo> markers = MarkerManager.getMarkers();
        if (markers.isEmpty()) return;

        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null || mc.field_1687 == null) return;

        double camX = mc.field_1773.method_19418().method_19326().field_1352;
        double camY = mc.field_1773.method_19418().method_19326().field_1351;
        double camZ = mc.field_1773.method_19418().method_19326().field_1350;

        // View distance in blocks plus a 100-block margin
        float viewMax = mc.field_1690.method_42503().method_41753() * 16.0f + 100.0f;

        if (!initialized) init();
        if (shader == null) return;

        // Stays -1 until the texture manager returns a texture, so the lookup is repeated on every
        // frame until then.
        if (rainTexId < 0) {
            class_1044 tex = mc.method_1531().method_4619(RAIN_TEX);
            if (tex != null) rainTexId = tex.method_4624();
        }

        float time = WeatherManager.getTime();
        float windDirX = WeatherManager.getWindDirX();
        float windDirZ = WeatherManager.getWindDirZ();
        float windSpeed = WeatherManager.getWindSpeed();
        // Tilt grows with the square of wind speed. At speed 2 the top edge shifts 2 * 2 * 0.3 * 2
        // = 2.4 blocks along the wind direction.
        float tiltFactor = windSpeed * windSpeed * 0.3f;

        // Reuse persistent direct buffer — no per-frame allocation
        // Each marker emits 6 vertices × 7 floats = 42 floats = 168 bytes
        if (persistentBuf == null) {
            // Off-heap buffer of 16 * 42 = 672 floats. It is released only by destroy(), not by
            // garbage collection.
            persistentBuf = MemoryUtil.memAllocFloat(MAX_MARKERS * FLOATS_PER_MARKER);
        }
        FloatBuffer buf = persistentBuf;
        buf.clear();
        int vertexCount = 0;
        int markerCount = 0;

        for (MarkerManager.MarkerInfo marker : markers) {
            // markerCount counts only emitted markers, so this cap keeps the puts within the
            // 16-marker buffer. Further markers are dropped for this frame.
            if (markerCount >= MAX_MARKERS) break;
            // getMarkers() returns every effect type, so non-rain markers are filtered out here.
            if (!isRainEffect(marker.effectType)) continue;

            float mdx = marker.x - (float) camX;
            float mdz = marker.z - (float) camZ;
            float distSq = mdx * mdx + mdz * mdz;

            // Hide when the camera is within half the marker radius
            float minR = marker.radius * 0.5f;
            float minRSq = minR * minR;

            // Hide beyond the view distance
            float viewMaxSq = viewMax * viewMax;
            if (distSq < minRSq || distSq > viewMaxSq) continue;

            float dist = (float) Math.sqrt(distSq);

            // Fade in between 0.5×R (off) and 1.2×R (full) distance from the marker
            float fadeStart = marker.radius * 1.2f;
            float fadeEnd = marker.radius * 0.5f;
            // 0 at 0.5R and 1 at 1.2R. For R = 100 and dist = 85: (85 - 50) / 70 = 0.5.
            float nearFade = class_3532.method_15363((dist - fadeEnd) / (fadeStart - fadeEnd), 0.0f, 1.0f);

            // Distance-based visibility fade near viewMax
            float farFade = class_3532.method_15363((viewMax - dist) / 80.0f, 0.0f, 1.0f);
            // The 0.55 factor caps opacity, so even a full-intensity veil stays partly
            // transparent.
            float alpha = marker.intensity * nearFade * farFade * 0.55f;
            if (alpha < 0.01f) continue;

            // Perpendicular to player-to-marker direction (slab faces player)
            float invDist = 1f / dist;
            // Unit vector perpendicular to camera-to-marker in the XZ plane; it spans the veil's
            // width.
            float perpX = -mdz * invDist;
            float perpZ = mdx * invDist;

            // Ribbon half-width: 60% of marker radius, at most 35 blocks
            float halfW = Math.min(marker.radius * 0.6f, 35f);
            // Ribbon vertical span: from cloud height down 100 blocks
            float cloudH = CloudManager.getHeight();
            // Camera-relative like mdx/mdz, so sharedMVP must be the camera-relative transform.
            float topY = cloudH - (float) camY;
            float botY = topY - 100f;

            float cx = mdx;
            float cz = mdz;

            // Wind-tilted top edge
            float tiltX = windDirX * tiltFactor * 2f;
            float tiltZ = windDirZ * tiltFactor * 2f;

            // 4 corners of the vertical slab (quad as 2 triangles)
            // Order: top-left, top-right, bottom-right, bottom-left
            float lx = cx + perpX * halfW, lz = cz + perpZ * halfW;
            float rx = cx - perpX * halfW, rz = cz - perpZ * halfW;

            // Darkness passed through as single scalar per vertex
            float markerDark = switch (marker.effectType) {
                case 5 -> 0.6f;
                case 1 -> 0.35f;
                case 3 -> 0.5f;
                case 4 -> 0.7f;
                case 12 -> 0.8f;
                default -> 0.3f;
            };
            markerDark *= marker.intensity;

            // Triangle 1: top-left, top-right, bottom-right
            buf.put(lx + tiltX).put(topY).put(lz + tiltZ).put(0f).put(0f).put(alpha).put(markerDark);
            buf.put(rx + tiltX).put(topY).put(rz + tiltZ).put(1f).put(0f).put(alpha).put(markerDark);
            buf.put(rx).put(botY).put(rz).put(1f).put(1f).put(alpha).put(markerDark);

            // Triangle 2: top-left, bottom-right, bottom-left
            buf.put(lx + tiltX).put(topY).put(lz + tiltZ).put(0f).put(0f).put(alpha).put(markerDark);
            buf.put(rx).put(botY).put(rz).put(1f).put(1f).put(alpha).put(markerDark);
            buf.put(lx).put(botY).put(lz).put(0f).put(1f).put(alpha).put(markerDark);

            vertexCount += 6;
            markerCount++;
        }

        if (vertexCount == 0) return;

        buf.flip();

        shader.use();
        shader.setMatrix4("u_mvp", WeatherRenderPipeline.sharedMVP);
        shader.setFloat("u_time", time);
        shader.setFloat("u_skyBrightness", WeatherRenderPipeline.skyBrightness);
        if (rainTexId >= 0) {
            RenderSystem.activeTexture(GL13.GL_TEXTURE0);
            RenderSystem.bindTexture(rainTexId);
        }

        GL30.glBindVertexArray(vao);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vbo);
        // Uploads only the range between position and limit after flip(), i.e. vertexCount * 7
        // floats.
        GL15.glBufferData(GL15.GL_ARRAY_BUFFER, buf, GL15.GL_DYNAMIC_DRAW);

        // Attribute offsets are 0, 12 and 24 bytes: 3 and 6 floats times 4 bytes.
        int stride = FLOATS_PER_VERTEX * 4; // 7 floats = 28 bytes
        // in_position: (x, y, z) — 3 floats
        GL20.glEnableVertexAttribArray(0);
        GL20.glVertexAttribPointer(0, 3, GL11.GL_FLOAT, false, stride, 0L);
        // in_uv_alpha: (u, v, alpha) — 3 floats, offset 12
        GL20.glEnableVertexAttribArray(1);
        GL20.glVertexAttribPointer(1, 3, GL11.GL_FLOAT, false, stride, 12L);
        // in_darkness: scalar — 1 float, offset 24
        GL20.glEnableVertexAttribArray(2);
        GL20.glVertexAttribPointer(2, 1, GL11.GL_FLOAT, false, stride, 24L);

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.depthMask(false);
        RenderSystem.enableDepthTest(); // depth test on so terrain occludes the veils
        RenderSystem.disableCull();

        GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, vertexCount);

        GL20.glDisableVertexAttribArray(0);
        GL20.glDisableVertexAttribArray(1);
        GL20.glDisableVertexAttribArray(2);
        GL30.glBindVertexArray(0);
        GL20.glUseProgram(0);
    }

    /**
     * Must list the same types as MarkerManager.isRainEffect and the darkness switch in render().
     */
    private static boolean isRainEffect(byte effectType) {
        return effectType == 1 || effectType == 3 || effectType == 4 || effectType == 5 || effectType == 12;
    }

    private static void init() {
        shader = ShaderProgram.load(
            "assets/votiveweather/shaders/distant_marker.vsh",
            "assets/votiveweather/shaders/distant_marker.fsh",
            "in_position", "in_uv_alpha", "in_darkness");

        // initialized is set even if the shader failed to load, so loading is not retried until
        // destroy() resets it.
        vao = GL30.glGenVertexArrays();
        vbo = GL15.glGenBuffers();
        initialized = true;
    }

    public static void destroy() {
        if (shader != null) { shader.destroy(); shader = null; }
        if (vao != 0) { GL30.glDeleteVertexArrays(vao); vao = 0; }
        if (vbo != 0) { GL15.glDeleteBuffers(vbo); vbo = 0; }
        if (persistentBuf != null) { MemoryUtil.memFree(persistentBuf); persistentBuf = null; }
        // Reset so the texture id is looked up again after re-initialisation.
        rainTexId = -1;
        initialized = false;
    }
}
