/*
 * Draws ash rain as instanced particles on a grid of cells around the camera, using the snow
 * shader with ash colours and speeds from AshManager, plus a separate full-screen tint. The grid
 * lies in wind-scrolled space. It is rebuilt only when its centre or the density changes enough,
 * and sent to the GPU only after a rebuild. The shader and the instance renderer are created on
 * first draw and released by destroy, and invalidateGrid makes the next draw rebuild.
 */
package com.daldelin.weather.client.ash;

import com.mojang.blaze3d.systems.RenderSystem;
import com.daldelin.weather.client.WeatherManager;
import com.daldelin.weather.client.render.InstancedParticleRenderer;
import com.daldelin.weather.client.render.ShaderProgram;
import com.daldelin.weather.client.render.TintOverlay;
import com.daldelin.weather.client.render.WeatherRenderPipeline;
import com.daldelin.weather.client.util.HeightmapCache;

import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.minecraft.class_243;
import net.minecraft.class_310;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;

/**
 * Renders ash rain using the pipeline's saved depth texture.
 * Instanced particles (5 floats each: x, z, terrainY, fallHeight, phase)
 * drawn with the snow shader.
 */
public class AshRenderer {
    /**
     * Must equal the sum of the attribute sizes 2+1+1+1 passed to initGL.
     */
    private static final int INSTANCE_FLOATS = 5;

    private static final float SPACING = 3f;
    private static final float RADIUS = 32f;
    private static final float BASE_FALL_HEIGHT = 22f;

    private static InstancedParticleRenderer renderer;
    private static ShaderProgram shader;
    private static float[] instanceData;
    private static int instanceCount = 0;

    /**
     * MAX_VALUE and -1 are sentinels that push every distance check in renderParticles past its
     * threshold, which forces a rebuild.
     */
    private static double lastGenX = Double.MAX_VALUE;
    private static double lastGenZ = Double.MAX_VALUE;
    private static float lastGenDensity = -1f;
    private static boolean dirty = true;

    public static void destroy() {
        if (shader != null) { shader.destroy(); shader = null; }
        if (renderer != null) { renderer.destroy(); renderer = null; }
    }

    /**
     * Restores the sentinels so the next draw rebuilds even if the camera has not moved.
     */
    public static void invalidateGrid() {
        lastGenX = Double.MAX_VALUE;
        lastGenZ = Double.MAX_VALUE;
        lastGenDensity = -1f;
    }

    public static void render(WorldRenderContext context) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null || mc.field_1724 == null) return;

        if (AshManager.getIntensity() < 0.001f) return;

        renderParticles(context, mc);
    }

    /**
     * Render the dark tint overlay.
     */
    public static void renderTint() {
        if (AshManager.getIntensity() < 0.001f) return;
        TintOverlay.render(
            AshManager.getTintR(), AshManager.getTintG(), AshManager.getTintB(), AshManager.getTintAlpha());
    }

    private static void renderParticles(WorldRenderContext context, class_310 mc) {
        // If loading fails, the method returns without drawing and tries again on the next frame.
        if (shader == null) {
            shader = ShaderProgram.load(
                "assets/votiveweather/shaders/snow.vsh",
                "assets/votiveweather/shaders/snow.fsh",
                "in_vertex", "in_xz", "in_terrainY", "in_fallHeight", "in_phase");
            if (shader == null) return;
        }

        if (renderer == null) {
            renderer = new InstancedParticleRenderer(INSTANCE_FLOATS);
            renderer.initGL(2, 1, 1, 1);
        }

        class_243 camPos = context.camera().method_19326();

        // Subtracting the wind offset places the grid in the same scrolled coordinates that the
        // shader receives as u_wind_offset.
        double gridCenterX = camPos.field_1352 - WeatherManager.getWindOffsetX();
        double gridCenterZ = camPos.field_1350 - WeatherManager.getWindOffsetZ();

        float curDensity = AshManager.getDensity();
        // The grid is rebuilt when its centre moves more than 1.5 blocks (half a cell) on either
        // axis or the density changes by more than 0.05; otherwise the uploaded instances are
        // reused.
        if (Math.abs(gridCenterX - lastGenX) > 1.5 || Math.abs(gridCenterZ - lastGenZ) > 1.5 ||
            Math.abs(curDensity - lastGenDensity) > 0.05f) {
            generateGrid(gridCenterX, gridCenterZ, mc);
            lastGenDensity = curDensity;
            dirty = true;
        }

        // With no instances nothing is uploaded or drawn, and dirty stays set for the next grid
        // that has some.
        if (instanceCount == 0) return;

        if (dirty) {
            renderer.upload(instanceData, instanceCount);
            dirty = false;
        }

        // Depth testing stays on but depth writes are off, so ash is hidden behind terrain without
        // blocking geometry drawn later; culling is off so both faces show.
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableCull();

        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        // Uses the pipeline's saved depth copy when its id is non-zero; otherwise it falls back to
        // the texture from mc.method_1522().method_30278().
        int ashDepth = WeatherRenderPipeline.getSavedDepthTexture();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, ashDepth != 0 ? ashDepth : mc.method_1522().method_30278());

        shader.use();
        shader.setMatrix4("u_mvp", WeatherRenderPipeline.sharedMVP);
        shader.setVec3("u_camera_pos", (float) camPos.field_1352, (float) camPos.field_1351, (float) camPos.field_1350);
        shader.setFloat("u_time", WeatherManager.getTime());
        shader.setVec2("u_wind_offset", WeatherManager.getWindOffsetX(), WeatherManager.getWindOffsetZ());
        shader.setVec2("u_wind_direction",
            WeatherManager.getWindDirX() * WeatherManager.getWindSpeed(),
            WeatherManager.getWindDirZ() * WeatherManager.getWindSpeed());
        shader.setFloat("u_wind_weight", 0.5f);
        shader.setVec3("u_camera_right", WeatherRenderPipeline.camRightX, WeatherRenderPipeline.camRightY, WeatherRenderPipeline.camRightZ);
        shader.setVec3("u_camera_up", WeatherRenderPipeline.camUpX, WeatherRenderPipeline.camUpY, WeatherRenderPipeline.camUpZ);
        shader.setFloat("u_fall_speed", AshManager.getFallSpeed());
        shader.setFloat("u_flake_size", AshManager.getFlakeSize());
        shader.setFloat("u_wind_strength", AshManager.getWindStrength());
        shader.setFloat("u_intensity", AshManager.getIntensity());
        shader.setVec3("u_particle_color",
            AshManager.getRed(), AshManager.getGreen(), AshManager.getBlue());
        // The sampler reads texture unit 0, where the depth texture was bound above.
        shader.setInt("u_depth_texture", 0);
        shader.setVec2("u_near_far", WeatherRenderPipeline.sharedNear, WeatherRenderPipeline.sharedFar);

        renderer.draw();

        // Unbinds the texture; depth writes stay off and culling stays disabled on return.
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
    }

    private static void generateGrid(double cx, double cz, class_310 mc) {
        float density = AshManager.getDensity();

        // Snaps the centre down to a multiple of 3, so cx = 10.4 gives baseX 9 and cx = -0.5 gives
        // -3, which keeps cell positions stable across small moves.
        float baseX = (float) (Math.floor(cx / SPACING) * SPACING);
        float baseZ = (float) (Math.floor(cz / SPACING) * SPACING);
        // ceil(64 / 3) gives 22 cells per side, so at most 484 cells and 2420 floats; the array
        // only ever grows and is reused across rebuilds.
        int gridSize = (int) Math.ceil(RADIUS * 2 / SPACING);

        int maxInstances = gridSize * gridSize * INSTANCE_FLOATS;
        if (instanceData == null || instanceData.length < maxInstances) {
            instanceData = new float[maxInstances];
        }
        float[] data = instanceData;
        int count = 0;

        for (int ix = 0; ix < gridSize; ix++) {
            for (int iz = 0; iz < gridSize; iz++) {
                float wx = baseX - RADIUS + ix * SPACING;
                float wz = baseZ - RADIUS + iz * SPACING;

                // All three hashes depend only on the cell's coordinates, so a cell gets the same
                // values and the same particle each time it is generated.
                float h1 = hash(Float.floatToIntBits(wx * 73.1f), Float.floatToIntBits(wz * 179.3f));
                float h2 = hash(Float.floatToIntBits(wx * 37.7f), Float.floatToIntBits(wz * 113.9f));
                float h3 = hash(Float.floatToIntBits(wx * 59.3f), Float.floatToIntBits(wz * 97.1f));

                // A cell is kept when h1 ≤ density, so density is roughly the share of cells kept:
                // 0.15 at zero intensity (about 73 of 484) up to 0.5 at full intensity.
                if (h1 > density) continue;

                // The grid lives in wind-shifted space, so the terrain is read at the world column
                // (wind offset added back), floored so x = −0.5 samples column −1.
                int terrainY = HeightmapCache.getTopY((int) Math.floor(wx + WeatherManager.getWindOffsetX()),
                        (int) Math.floor(wz + WeatherManager.getWindOffsetZ()));
                // Fall height ranges from 22 to 32 blocks, and the jitter of up to ±1.2 blocks
                // keeps particles off the exact 3-block grid.
                float fallHeight = BASE_FALL_HEIGHT + h2 * 10f;
                float offsetX = (h1 - 0.5f) * SPACING * 0.8f;
                float offsetZ = (h2 - 0.5f) * SPACING * 0.8f;

                int base = count * INSTANCE_FLOATS;
                data[base]     = wx + offsetX;
                data[base + 1] = wz + offsetZ;
                data[base + 2] = terrainY;
                data[base + 3] = fallHeight;
                data[base + 4] = h3;

                count++;
            }
        }

        instanceCount = count;
        lastGenX = cx;
        lastGenZ = cz;
    }

    private static float hash(int a, int b) {
        // Java int multiplication wraps on overflow; masking off the sign bit and dividing by
        // Integer.MAX_VALUE gives a value from 0 to 1.
        int n = a * 73856093 ^ b * 19349663;
        n = (n << 13) ^ n;
        n = n * (n * n * 15731 + 789221) + 1376312589;
        return (n & 0x7fffffff) / (float) Integer.MAX_VALUE;
    }
}
