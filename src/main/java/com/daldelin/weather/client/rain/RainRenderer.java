/*
 * Draws rain streaks and ground impacts as instanced particles over a grid of cells around the
 * camera, plus extra patches of cells around rain markers. render decides each frame whether the
 * grid must be rebuilt, calls generateGrid to fill the shared instanceData array, and uploads it
 * only when dirty is set. It then draws the same instance buffer twice, once with the streak
 * shader and once with the impact shader. The lastGen fields record what the current grid was
 * built for, and invalidateGrid forces the next render to rebuild.
 */
package com.daldelin.weather.client.rain;

import com.mojang.blaze3d.systems.RenderSystem;
import com.daldelin.weather.client.WeatherManager;
import com.daldelin.weather.client.marker.MarkerManager;
import com.daldelin.weather.client.render.InstancedParticleRenderer;
import com.daldelin.weather.client.render.ShaderProgram;
import com.daldelin.weather.client.render.WeatherRenderPipeline;
import com.daldelin.weather.client.util.HeightmapCache;

import java.util.List;

import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.minecraft.class_243;
import net.minecraft.class_310;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;

public class RainRenderer {

    /**
     * Floats per instance in instanceData, in the order addInstance writes them: jittered x,
     * jittered z, terrain top Y, fall height and phase.
     */
    private static final int INSTANCE_FLOATS = 5;

    /**
     * Cell pitch in blocks; with RADIUS 40 the global grid is ceil(80 / 2.5) = 32 cells per side,
     * so 1024 candidate cells.
     */
    private static final float SPACING = 2.5f;
    private static final float RADIUS = 40.0f;

    private static final float BASE_FALL_HEIGHT = 25.0f;

    /**
     * Upper bound on the radius used for a marker's cells, which keeps each marker's patch at most
     * ceil(120 / 2.5) = 48 cells per side.
     */
    private static final float MARKER_RAIN_RADIUS_CAP = 60.0f;

    private static InstancedParticleRenderer renderer;
    private static ShaderProgram shader;
    private static ShaderProgram impactShader;

    /**
     * Reused across rebuilds and replaced only when too small, so it can hold more floats than
     * instanceCount uses.
     */
    private static float[] instanceData;
    private static int instanceCount = 0;

    public static int instances() { return instanceCount; }

    /**
     * MAX_VALUE and -1 act as sentinels that make the distance and density checks in render exceed
     * their thresholds, forcing a rebuild.
     */
    private static double lastGenX = Double.MAX_VALUE;
    private static double lastGenZ = Double.MAX_VALUE;
    private static float lastGenDensity = -1.0f;
    private static boolean dirty = true;

    public static void destroy() {
        if (shader != null) { shader.destroy(); shader = null; }
        if (impactShader != null) { impactShader.destroy(); impactShader = null; }
        if (renderer != null) { renderer.destroy(); renderer = null; }
    }

    /**
     * Resets only the sentinels; the rebuild that follows sets dirty, so the upload happens on the
     * next render that has rain to draw.
     */
    public static void invalidateGrid() {
        lastGenX = Double.MAX_VALUE;
        lastGenZ = Double.MAX_VALUE;
        lastGenDensity = -1.0f;
    }

    /**
     * Returns false only when the streak shader fails to load; a missing impact shader is
     * tolerated here and retried each frame in render. The counts 2, 1, 1, 1 passed to initGL sum
     * to INSTANCE_FLOATS, one per attribute name after in_vertex.
     */
    public static boolean ensureInit() {
        if (shader == null) {
            shader = ShaderProgram.load(
                    "assets/votiveweather/shaders/rain.vsh",
                    "assets/votiveweather/shaders/rain.fsh",
                    "in_vertex", "in_xz", "in_terrainY",
                    "in_fallHeight", "in_phase"
            );
            if (shader == null) return false;
        }
        if (impactShader == null) {
            impactShader = ShaderProgram.load(
                    "assets/votiveweather/shaders/rain_impact.vsh",
                    "assets/votiveweather/shaders/rain_impact.fsh",
                    "in_vertex", "in_xz", "in_terrainY",
                    "in_fallHeight", "in_phase"
            );
        }
        if (renderer == null) {
            renderer = new InstancedParticleRenderer(INSTANCE_FLOATS);
            renderer.initGL(2, 1, 1, 1);
        }
        return true;
    }

    private static float getEffectiveIntensity() {
        // Marker rain can make rain visible while global intensity is zero, because the larger of
        // the two values is used.
        return Math.max(RainManager.getIntensity(), MarkerManager.getMaxRainIntensity());
    }

    public static void render(WorldRenderContext context) {
        class_310 mc = class_310.method_1551();
        // Returns early when either client field is null.
        if (mc.field_1687 == null || mc.field_1724 == null) return;

        float effectiveIntensity = getEffectiveIntensity();
        if (effectiveIntensity < 0.001f) return;
        if (!ensureInit()) return;

        class_243 camPos = context.camera().method_19326();

        // The grid lives in wind-shifted space, the camera position minus the accumulated wind
        // offset. addInstance adds the offset back for terrain lookups, and the shaders receive it
        // as u_wind_offset.
        double gridCenterX = camPos.field_1352 - WeatherManager.getWindOffsetX();
        double gridCenterZ = camPos.field_1350 - WeatherManager.getWindOffsetZ();

        float curDensity = RainManager.getDensity();
        // Rebuilds when the shifted center moves more than half a cell (1.25 blocks) on either
        // axis or density changes by more than 0.05. Between rebuilds the cached instances are
        // redrawn unchanged.
        if (Math.abs(gridCenterX - lastGenX) > SPACING * 0.5
                || Math.abs(gridCenterZ - lastGenZ) > SPACING * 0.5
                || Math.abs(curDensity - lastGenDensity) > 0.05f) {
            float viewDist = mc.field_1690.method_42503().method_41753() * 16.0f;
            generateGrid(gridCenterX, gridCenterZ, camPos.field_1352, camPos.field_1350, viewDist, mc);
            lastGenDensity = curDensity;
            dirty = true;
        }

        // With zero instances all GL work is skipped; dirty stays set, so the next non-empty grid
        // is still uploaded.
        if (instanceCount == 0) return;

        if (dirty) {
            renderer.upload(instanceData, instanceCount);
            dirty = false;
        }

        // Depth testing stays on so terrain hides rain, but depth writes are off so overlapping
        // translucent streaks do not hide each other. Culling is disabled so quads show from both
        // sides. Depth writes and culling are re-enabled at the end.
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableCull();

        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        // Texture unit 0 gets the pipeline's saved depth texture, or the texture from
        // mc.method_1522().method_30278() when the pipeline reports 0. Both shaders sample it
        // through u_depth_texture = 0.
        int rainDepth = WeatherRenderPipeline.getSavedDepthTexture();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, rainDepth != 0 ? rainDepth : mc.method_1522().method_30278());

        float windSpeed = WeatherManager.getWindSpeed();
        float windDirX = WeatherManager.getWindDirX() * windSpeed;
        float windDirZ = WeatherManager.getWindDirZ() * windSpeed;
        float smoothTime = WeatherManager.getTime()
                + context.tickCounter().method_60637(true) * 0.05f;

        shader.use();
        shader.setMatrix4("u_mvp", WeatherRenderPipeline.sharedMVP);
        shader.setVec3("u_camera_pos", (float) camPos.field_1352, (float) camPos.field_1351, (float) camPos.field_1350);
        shader.setFloat("u_time", smoothTime);
        shader.setVec2("u_wind_offset", WeatherManager.getWindOffsetX(), WeatherManager.getWindOffsetZ());
        shader.setVec2("u_wind_direction", windDirX, windDirZ);
        shader.setVec3("u_camera_right",
                WeatherRenderPipeline.camRightX,
                WeatherRenderPipeline.camRightY,
                WeatherRenderPipeline.camRightZ);
        shader.setFloat("u_fall_speed", RainManager.getFallSpeed());
        shader.setFloat("u_streak_length", RainManager.getStreakLength());
        shader.setFloat("u_intensity", effectiveIntensity);
        shader.setVec3("u_rain_color", RainManager.getRed(), RainManager.getGreen(), RainManager.getBlue());
        shader.setInt("u_depth_texture", 0);
        shader.setVec2("u_near_far", WeatherRenderPipeline.sharedNear, WeatherRenderPipeline.sharedFar);
        float skyBrightness = WeatherRenderPipeline.skyBrightness;
        shader.setFloat("u_sky_brightness", skyBrightness);

        renderer.draw();

        // The impact pass redraws the instance buffer the streak pass just used, so each cell gets
        // both a streak and an impact without a second upload. The load is retried here because
        // ensureInit does not require this shader.
        if (impactShader == null) {
            impactShader = ShaderProgram.load(
                    "assets/votiveweather/shaders/rain_impact.vsh",
                    "assets/votiveweather/shaders/rain_impact.fsh",
                    "in_vertex", "in_xz", "in_terrainY",
                    "in_fallHeight", "in_phase");
        }
        if (impactShader != null) {
            impactShader.use();
            impactShader.setMatrix4("u_mvp", WeatherRenderPipeline.sharedMVP);
            impactShader.setVec3("u_camera_pos", (float) camPos.field_1352, (float) camPos.field_1351, (float) camPos.field_1350);
            impactShader.setFloat("u_time", smoothTime);
            impactShader.setVec2("u_wind_offset", WeatherManager.getWindOffsetX(), WeatherManager.getWindOffsetZ());
            impactShader.setFloat("u_fall_speed", RainManager.getFallSpeed());
            impactShader.setFloat("u_intensity", effectiveIntensity);
            impactShader.setFloat("u_splash_duration", 0.12f);
            impactShader.setVec3("u_rain_color", RainManager.getRed(), RainManager.getGreen(), RainManager.getBlue());
            impactShader.setInt("u_depth_texture", 0);
            impactShader.setVec2("u_near_far", WeatherRenderPipeline.sharedNear, WeatherRenderPipeline.sharedFar);
            impactShader.setFloat("u_sky_brightness", skyBrightness);
            renderer.draw();
        }

        // Unbinds the depth texture from unit 0 before restoring depth writes and culling.
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);

        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
    }

    /**
     * Rebuilds instanceData for grid center (cx, cz) in wind-shifted space; camWorldX, camWorldZ
     * and viewDist only decide which markers are too far to include. Global cells are written
     * first, then marker patches, then instanceCount and the lastGen position are updated.
     */
    private static void generateGrid(double cx, double cz, double camWorldX, double camWorldZ,
                                     float viewDist, class_310 mc) {
        float globalDensity = RainManager.isEnabled() ? RainManager.getDensity() : 0.0f;
        // Snaps the center down to the 2.5-block lattice, so cells keep the same coordinates, and
        // thus the same hashes, across rebuilds; for example cx = 13.7 gives baseX = 12.5.
        float baseX = (float) (Math.floor(cx / SPACING) * SPACING);
        float baseZ = (float) (Math.floor(cz / SPACING) * SPACING);
        int gridSize = (int) Math.ceil(RADIUS * 2.0f / SPACING);

        // Size instance buffer for global grid + worst-case marker contribution
        // so the marker path can never overflow.
        int markerExtra = 0;
        List<MarkerManager.MarkerInfo> markers = MarkerManager.getRainMarkers();
        for (MarkerManager.MarkerInfo m : markers) {
            float r = Math.min(m.radius, MARKER_RAIN_RADIUS_CAP);
            int mGrid = (int) Math.ceil(r * 2.0f / SPACING);
            // Example: one marker of radius 100 is capped to 60 and adds 48 * 48 = 2304 slots, for
            // 1024 + 2304 = 3328 instances in total.
            markerExtra += mGrid * mGrid;
        }

        int maxInstances = gridSize * gridSize + markerExtra;
        int requiredFloats = maxInstances * INSTANCE_FLOATS;
        if (instanceData == null || instanceData.length < requiredFloats) {
            // Grows with 50% headroom; for 3328 instances, 16640 floats are required and 24960 are
            // allocated.
            instanceData = new float[(int) (requiredFloats * 1.5f)];
        }
        float[] data = instanceData;
        int count = 0;

        if (globalDensity > 0.01f) {
            for (int ix = 0; ix < gridSize; ix++) {
                for (int iz = 0; iz < gridSize; iz++) {
                    float wx = baseX - RADIUS + ix * SPACING;
                    float wz = baseZ - RADIUS + iz * SPACING;
                    // The hashes come from the cell's own float bits, so a given cell gets the
                    // same values on every rebuild. h1 decides presence, while h2 and h3 feed fall
                    // height, phase and jitter in addInstance.
                    float h1 = hash(Float.floatToIntBits(wx * 73.1f), Float.floatToIntBits(wz * 179.3f));
                    float h2 = hash(Float.floatToIntBits(wx * 37.7f), Float.floatToIntBits(wz * 113.9f));
                    float h3 = hash(Float.floatToIntBits(wx * 59.3f), Float.floatToIntBits(wz * 97.1f));
                    // A cell is kept when h1 <= density, so roughly that fraction of cells gets
                    // rain.
                    if (h1 > globalDensity) continue;
                    count = addInstance(data, count, wx, wz, h2, h3);
                }
            }
        }

        float windOffX = WeatherManager.getWindOffsetX();
        float windOffZ = WeatherManager.getWindOffsetZ();

        // Cap total marker rain instances.
        final int MAX_MARKER_INSTANCES = 2000;
        int markerInstanceCount = 0;

        for (MarkerManager.MarkerInfo m : markers) {
            float dx = m.x - (float) camWorldX;
            float dz = m.z - (float) camWorldZ;
            // Skips markers whose disc lies wholly beyond viewDist from the camera, measured in
            // world coordinates.
            if (dx * dx + dz * dz > (viewDist + m.radius) * (viewDist + m.radius)) continue;

            float r = Math.min(m.radius, MARKER_RAIN_RADIUS_CAP);

            float typeBase;
            switch (m.effectType) {
                case 3:  typeBase = 0.20f; break;
                case 4:  typeBase = 0.32f; break;
                case 5:  typeBase = 0.28f; break;
                case 12: typeBase = 0.40f; break;
                default: typeBase = 0.15f; break;
            }
            // Example: effectType 4 with intensity 1.0 gives 0.32 + 0.55 = 0.87.
            float markerDensity = typeBase + m.intensity * 0.55f;
            float invR2 = 1.0f / (r * r);

            float mCenterX = m.x - windOffX;
            float mCenterZ = m.z - windOffZ;
            float mBaseX = (float) (Math.floor(mCenterX / SPACING) * SPACING);
            float mBaseZ = (float) (Math.floor(mCenterZ / SPACING) * SPACING);
            int mGridSize = (int) Math.ceil(r * 2.0f / SPACING);

            for (int ix = 0; ix < mGridSize; ix++) {
                for (int iz = 0; iz < mGridSize; iz++) {
                    float wx = mBaseX - r + ix * SPACING;
                    float wz = mBaseZ - r + iz * SPACING;
                    float worldX = wx + windOffX;
                    float worldZ = wz + windOffZ;

                    float ddx = worldX - m.x;
                    float ddz = worldZ - m.z;
                    float distSq = ddx * ddx + ddz * ddz;
                    if (distSq > r * r) continue;

                    float rNorm2 = distSq * invR2;
                    // Full density inside 75% of the radius (0.75^2 = 0.5625), then a linear fade
                    // in squared distance to zero at the rim; for example rNorm2 = 0.78125 gives 1
                    // - 0.21875 / 0.4375 = 0.5.
                    float edgeFade = rNorm2 < 0.5625f ? 1.0f : Math.max(0.0f, 1.0f - (rNorm2 - 0.5625f) / 0.4375f);

                    float playerDx = wx - (float) cx;
                    float playerDz = wz - (float) cz;
                    // When global rain is on, cells within RADIUS of the grid center lie inside
                    // the square global grid, and skipping them avoids doubled streaks.
                    if (globalDensity > 0.01f && playerDx * playerDx + playerDz * playerDz < RADIUS * RADIUS) continue;

                    float h1 = hash(Float.floatToIntBits(wx * 73.1f), Float.floatToIntBits(wz * 179.3f));
                    float h2 = hash(Float.floatToIntBits(wx * 37.7f), Float.floatToIntBits(wz * 113.9f));
                    float h3 = hash(Float.floatToIntBits(wx * 59.3f), Float.floatToIntBits(wz * 97.1f));
                    if (h1 > markerDensity * edgeFade) continue;

                    // Reaching the buffer size computed above ends the current marker's loops.
                    // Reaching the shared cap of 2000 marker instances ends the loops of all
                    // markers.
                    if (count >= maxInstances) break;
                    count = addInstance(data, count, wx, wz, h2, h3);
                    markerInstanceCount++;
                    if (markerInstanceCount >= MAX_MARKER_INSTANCES) break;
                }
                if (count >= maxInstances || markerInstanceCount >= MAX_MARKER_INSTANCES) break;
            }
            if (markerInstanceCount >= MAX_MARKER_INSTANCES) break;
        }

        instanceCount = count;
        lastGenX = cx;
        lastGenZ = cz;
    }

    /**
     * Writes one five-float instance at slot count and returns count + 1; the caller keeps count
     * within the buffer. Fall height spans 25 to 35, and jitter shifts each axis by up to 1.0
     * block (0.4 * 2.5), using h3 for x and h2 for z.
     */
    private static int addInstance(float[] data, int count, float wx, float wz, float h2, float h3) {
        // Terrain height is taken at the cell's world column (wind offset added back) before jitter.
        int terrainY = HeightmapCache.getTopY((int) Math.floor(wx + WeatherManager.getWindOffsetX()),
                (int) Math.floor(wz + WeatherManager.getWindOffsetZ()));
        float fallHeight = BASE_FALL_HEIGHT + h2 * 10.0f;
        float phase = h3;

        float jx = wx + (h3 - 0.5f) * SPACING * 0.8f;
        float jz = wz + (h2 - 0.5f) * SPACING * 0.8f;

        int base = count * 5;
        data[base] = jx;
        data[base + 1] = jz;
        data[base + 2] = terrainY;
        data[base + 3] = fallHeight;
        data[base + 4] = phase;
        return count + 1;
    }

    /**
     * Mixes the two ints with multiplies, a shift and xors, with wrapping int overflow, then keeps
     * the low 31 bits and divides by Integer.MAX_VALUE to give a value from 0 to 1.
     */
    private static float hash(int xBits, int zBits) {
        int n = (xBits * 73856093) ^ (zBits * 19349663);
        n = (n << 13) ^ n;
        n = n * (n * n * 15731 + 789221) + 1376312589;
        return (float) (n & 0x7fffffff) / (float) Integer.MAX_VALUE;
    }
}
