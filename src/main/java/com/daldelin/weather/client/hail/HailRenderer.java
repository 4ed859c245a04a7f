/*
 * Draws hail as instanced particles around the camera in two passes, falling pellets and then
 * ground splashes, over one shared instance buffer. render() loads the pellet shader and the
 * renderer on first use. It rebuilds the instance grid through generateGrid when the wind-shifted
 * camera centre or the density drifts far enough, and uploads only while the dirty flag is set. It
 * then sets GL state, binds a depth texture to unit 0 and draws. Each cell's jitter, fall height
 * and phase come from a hash of its snapped coordinates, so a cell gives the same pellet on every
 * rebuild.
 */
package com.daldelin.weather.client.hail;

import com.mojang.blaze3d.systems.RenderSystem;
import com.daldelin.weather.client.WeatherManager;
import com.daldelin.weather.client.render.InstancedParticleRenderer;
import com.daldelin.weather.client.render.ShaderProgram;
import com.daldelin.weather.client.render.WeatherRenderPipeline;
import com.daldelin.weather.client.util.HeightmapCache;

import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.minecraft.class_243;
import net.minecraft.class_310;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;

/**
 * Two-pass hail renderer:
 *   Pass 1 (hail.vsh) — falling ice pellets.
 *   Pass 2 (hail_impact.vsh) — impact splashes at ground level.
 *
 * Both passes share the same instance grid and VBO upload (only uploaded on grid change).
 *
 * Grid settings:
 *   SPACING 2.5 blocks, RADIUS 38 blocks.
 *
 * Performance:
 *   VBO re-upload triggered only when the grid center moves > 1.25 blocks or density changes > 0.05.
 *   Density grid approach: each instance is deterministically kept/dropped via hash.
 */
public class HailRenderer {

    /**
     * The component counts passed to initGL (2, 1, 1, 1) add up to these five floats, matching the
     * in_xz, in_terrainY, in_fallHeight and in_phase attributes.
     */
    private static final int INSTANCE_FLOATS = 5; // x, z, terrainY, fallHeightOffset, phase

    private static final float SPACING = 2.5f;
    private static final float RADIUS = 38.0f;
    /**
     * Adding h2 * 12 gives fall heights from 28 to 40 blocks.
     */
    private static final float BASE_FALL_HEIGHT = 28.0f;

    // Both passes use the same renderer instance — same VBO, same data
    private static InstancedParticleRenderer renderer;
    private static ShaderProgram shader;        // Pass 1: falling hail
    private static ShaderProgram impactShader;  // Pass 2: impact splashes

    private static float[] instanceData;
    private static int instanceCount = 0;
    /**
     * The MAX_VALUE sentinels make the first distance check exceed 1.25, which forces a grid build
     * on the first frame.
     */
    private static double lastGenX = Double.MAX_VALUE;
    private static double lastGenZ = Double.MAX_VALUE;
    /**
     * Starting at -1 differs from any real density (at least 0.15) by more than 0.05.
     */
    private static float lastGenDensity = -1f;
    /**
     * Set after every regeneration and cleared only after a successful upload.
     */
    private static boolean dirty = true;

    public static void destroy() {
        if (shader != null) { shader.destroy(); shader = null; }
        if (impactShader != null) { impactShader.destroy(); impactShader = null; }
        if (renderer != null) { renderer.destroy(); renderer = null; }
    }

    /** Force grid rebuild on next frame — call when enable toggle changes. */
    public static void invalidateGrid() {
        // Resets the same sentinels as the initial field values, so the next render() call
        // regenerates and re-uploads.
        lastGenX = Double.MAX_VALUE;
        lastGenZ = Double.MAX_VALUE;
        lastGenDensity = -1f;
    }

    public static void render(WorldRenderContext context) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null || mc.field_1724 == null) return;
        // This uses the SceneControl-adjusted intensity, not HailManager.isEnabled.
        if (HailManager.getIntensity() < 0.001f) return;

        if (shader == null) {
            shader = ShaderProgram.load(
                "assets/votiveweather/shaders/hail.vsh",
                "assets/votiveweather/shaders/hail.fsh",
                "in_vertex", "in_xz", "in_terrainY", "in_fallHeight", "in_phase");
            // A failed load leaves shader null, so loading is tried again on every frame and the
            // renderer is never created until it succeeds.
            if (shader == null) return;
        }
        if (renderer == null) {
            renderer = new InstancedParticleRenderer(INSTANCE_FLOATS);
            renderer.initGL(2, 1, 1, 1);
        }

        class_243 camPos = context.camera().method_19326();
        // The grid lives in wind-shifted space: the camera position minus the wind offset, which
        // the shaders receive as u_wind_offset.
        double gridCenterX = camPos.field_1352 - WeatherManager.getWindOffsetX();
        double gridCenterZ = camPos.field_1350 - WeatherManager.getWindOffsetZ();

        // Rebuild grid when the grid center moves > 1.25 blocks or density changes > 0.05
        float curDensity = HailManager.getDensity();
        // For example, a 1.0-block move reuses the grid and a 1.3-block move rebuilds it. Density
        // is 0.15 + 0.25 × intensity, so a 0.05 density step needs an intensity change of 0.2.
        if (Math.abs(gridCenterX - lastGenX) > 1.25 ||
            Math.abs(gridCenterZ - lastGenZ) > 1.25 ||
            Math.abs(curDensity - lastGenDensity) > 0.05f) {
            generateGrid(gridCenterX, gridCenterZ, mc);
            lastGenDensity = curDensity;
            dirty = true;
        }

        // This returns before the upload, so dirty stays set and the upload happens once a later
        // grid has instances.
        if (instanceCount == 0) return;

        if (dirty) {
            renderer.upload(instanceData, instanceCount);
            dirty = false;
        }

        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableCull();

        // Bind scene depth to texture unit 0
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        int hailDepth = WeatherRenderPipeline.getSavedDepthTexture();
        // Unit 0 samples the saved depth texture, or a texture from mc.method_1522() when the
        // pipeline reports 0.
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, hailDepth != 0 ? hailDepth : mc.method_1522().method_30278());

        // The partial tick scaled by 0.05 lets time advance between ticks, so halfway through a
        // tick it adds 0.025.
        float smoothTime = WeatherManager.getTime()
            + context.tickCounter().method_60637(true) * 0.05f;

        // ── Pass 1: falling hail ───────────────────────────────────────────
        shader.use();
        shader.setMatrix4("u_mvp", WeatherRenderPipeline.sharedMVP);
        shader.setVec3("u_camera_pos", (float) camPos.field_1352, (float) camPos.field_1351, (float) camPos.field_1350);
        shader.setFloat("u_time", smoothTime);
        shader.setVec2("u_wind_offset",
            WeatherManager.getWindOffsetX(), WeatherManager.getWindOffsetZ());
        // Wind velocity: direction scaled by wind speed
        shader.setVec2("u_wind_direction",
            WeatherManager.getWindDirX() * WeatherManager.getWindSpeed(),
            WeatherManager.getWindDirZ() * WeatherManager.getWindSpeed());
        shader.setVec3("u_camera_right",
            WeatherRenderPipeline.camRightX, WeatherRenderPipeline.camRightY, WeatherRenderPipeline.camRightZ);
        shader.setVec3("u_camera_up",
            WeatherRenderPipeline.camUpX, WeatherRenderPipeline.camUpY, WeatherRenderPipeline.camUpZ);
        shader.setFloat("u_fall_speed", HailManager.getFallSpeed());
        shader.setFloat("u_hail_size", HailManager.getHailSize());
        shader.setFloat("u_intensity", HailManager.getIntensity());
        shader.setVec3("u_hail_color",
            HailManager.getRed(), HailManager.getGreen(), HailManager.getBlue());
        // This matches the texture bound to GL_TEXTURE0 above.
        shader.setInt("u_depth_texture", 0);
        shader.setVec2("u_near_far", WeatherRenderPipeline.sharedNear, WeatherRenderPipeline.sharedFar);

        renderer.draw();

        // ── Pass 2: ground impact splashes ────────────────────────────────
        if (impactShader == null) {
            // The splash shader is loaded lazily as well. If it fails, only pass 2 is skipped, and
            // loading is retried on the next frame.
            impactShader = ShaderProgram.load(
                "assets/votiveweather/shaders/hail_impact.vsh",
                "assets/votiveweather/shaders/hail_impact.fsh",
                "in_vertex", "in_xz", "in_terrainY", "in_fallHeight", "in_phase");
        }
        if (impactShader != null) {
            impactShader.use();
            impactShader.setMatrix4("u_mvp", WeatherRenderPipeline.sharedMVP);
            impactShader.setVec3("u_camera_pos",
                (float) camPos.field_1352, (float) camPos.field_1351, (float) camPos.field_1350);
            impactShader.setFloat("u_time", smoothTime);
            impactShader.setVec2("u_wind_offset",
                WeatherManager.getWindOffsetX(), WeatherManager.getWindOffsetZ());
            impactShader.setVec3("u_camera_right",
                WeatherRenderPipeline.camRightX, WeatherRenderPipeline.camRightY, WeatherRenderPipeline.camRightZ);
            impactShader.setVec3("u_camera_up",
                WeatherRenderPipeline.camUpX, WeatherRenderPipeline.camUpY, WeatherRenderPipeline.camUpZ);
            impactShader.setFloat("u_fall_speed", HailManager.getFallSpeed());
            impactShader.setFloat("u_intensity", HailManager.getIntensity());
            impactShader.setFloat("u_splash_duration", 0.10f);
            impactShader.setVec3("u_hail_color",
                HailManager.getRed(), HailManager.getGreen(), HailManager.getBlue());
            impactShader.setInt("u_depth_texture", 0);
            impactShader.setVec2("u_near_far", WeatherRenderPipeline.sharedNear, WeatherRenderPipeline.sharedFar);

            // The instance buffer is drawn a second time with the splash shader, with no new
            // upload.
            renderer.draw();
        }

        GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
    }

    private static void generateGrid(double cx, double cz, class_310 mc) {
        float density = HailManager.getDensity();

        // Snapping to multiples of 2.5 keeps cell coordinates stable as the camera moves. For
        // example, cx = 7.3 snaps to 5.0 and cx = -1 snaps to -2.5.
        float baseX = (float)(Math.floor(cx / SPACING) * SPACING);
        float baseZ = (float)(Math.floor(cz / SPACING) * SPACING);

        // This gives ceil(38 / 2.5 × 2) = ceil(30.4) = 31 cells per side, so 961 candidates and
        // 4805 floats.
        int gridSize = (int) Math.ceil(RADIUS / SPACING * 2);
        int maxInstances = gridSize * gridSize * INSTANCE_FLOATS;
        // The array only grows and is reused by later rebuilds.
        if (instanceData == null || instanceData.length < maxInstances) {
            instanceData = new float[maxInstances];
        }

        float[] data = instanceData;
        int count = 0;

        for (int ix = 0; ix < gridSize; ix++) {
            for (int iz = 0; iz < gridSize; iz++) {
                // ix from 0 to 30 spans baseX - 38 to baseX + 37.
                float wx = baseX - RADIUS + ix * SPACING;
                float wz = baseZ - RADIUS + iz * SPACING;

                // The cell's float bits under three different multipliers give three separate hash
                // values in [0, 1].
                float h1 = hash(Float.floatToIntBits(wx * 73.1f), Float.floatToIntBits(wz * 179.3f));
                float h2 = hash(Float.floatToIntBits(wx * 37.7f), Float.floatToIntBits(wz * 113.9f));
                float h3 = hash(Float.floatToIntBits(wx * 59.3f), Float.floatToIntBits(wz * 97.1f));

                // A cell is kept only when h1 ≤ density, so any cell kept at a lower density is
                // still kept at a higher one.
                if (h1 > density) continue;

                // The grid lives in wind-shifted space, so the terrain is read at the world column
                // (wind offset added back), floored so negative coordinates keep their column.
                int terrainY = HeightmapCache.getTopY((int) Math.floor(wx + WeatherManager.getWindOffsetX()),
                        (int) Math.floor(wz + WeatherManager.getWindOffsetZ()));
                float fallHeight = BASE_FALL_HEIGHT + h2 * 12.0f;

                // Kept instances are packed densely, so instance n starts at float n × 5.
                int base = count * INSTANCE_FLOATS;
                // The jitter is (h - 0.5) × 2.5 × 0.8, which stays within ±1 block of the cell
                // centre.
                data[base]     = wx + (h3 - 0.5f) * SPACING * 0.8f;
                data[base + 1] = wz + (h2 - 0.5f) * SPACING * 0.8f;
                data[base + 2] = terrainY;
                data[base + 3] = fallHeight;
                data[base + 4] = h3; // phase
                count++;
            }
        }

        // Records the centre this grid was built for, which the next distance check compares
        // against.
        instanceCount = count;
        lastGenX = cx;
        lastGenZ = cz;
    }

    private static float hash(int a, int b) {
        // The multiplications overflow and wrap under Java int arithmetic.
        int n = a * 73856093 ^ b * 19349663;
        n = (n << 13) ^ n;
        n = n * (n * n * 15731 + 789221) + 1376312589;
        // Masking off the sign bit and dividing by Integer.MAX_VALUE maps the result into [0, 1].
        return (n & 0x7fffffff) / (float) Integer.MAX_VALUE;
    }
}
