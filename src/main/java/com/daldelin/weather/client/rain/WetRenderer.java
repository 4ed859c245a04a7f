/*
 * Builds and draws an instanced overlay of wet or snowy surface quads over the terrain in a 50 by
 * 50 block square around the camera. render decides, under a 250 ms throttle, when the camera has
 * moved or turned enough to rerun generateGrid. generateGrid fills shared static per-cell arrays
 * in three ordered passes (surface scan, top-quad selection from block models, instance packing)
 * and writes eight floats per instance into instanceData. render then uploads the data when dirty,
 * copies the current scene into a half-size texture, binds it and a depth texture, sets uniforms
 * and draws. ensureInit must succeed before drawing, and destroy releases the GL objects and
 * forces a full regeneration on the next frame.
 */
package com.daldelin.weather.client.rain;

import com.mojang.blaze3d.platform.GlStateManager;
import com.daldelin.weather.client.render.InstancedParticleRenderer;
import com.daldelin.weather.client.render.ShaderProgram;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;

/**
 * Renders simulated wetness and snow on terrain using InstancedParticleRenderer.
 * One instance per top or side quad of the surface blocks around the camera.
 * Side faces are only generated for cells without snow.
 */
public class WetRenderer {

    // Fallback quad for shader path (flat top face at Y=0)
    private static final float[] FLAT_QUAD = {
            -0.5f, 0.0f, -0.5f,
             0.5f, 0.0f, -0.5f,
            -0.5f, 0.0f,  0.5f,
             0.5f, 0.0f, -0.5f,
             0.5f, 0.0f,  0.5f,
            -0.5f, 0.0f,  0.5f
    };

    /**
     * Stride of one instance in instanceData; it must equal the sum of the attribute sizes passed
     * to initGL (2+1+1+1+1+1+1 = 8), and generateGrid writes the slots in this order, with slot 3
     * holding 1 for a top face or 10 to 13 for a side face.
     */
    private static final int INSTANCE_FLOATS = 8; // x, z, y, code, phase, neighbors, scaleX, scaleZ

    private static final float SPACING = 2.0f;
    private static final float RADIUS = 25.0f;
    /**
     * GRID_SIZE is twice RADIUS, so the grid spans columns floor(camera) - 25 through
     * floor(camera) + 24 on each axis; cell (ix, iz) is stored at index ix * GRID_SIZE + iz in
     * every grid array.
     */
    private static final int GRID_SIZE = 50;
    private static final int GRID_CELLS = GRID_SIZE * GRID_SIZE; // 2500

    private static InstancedParticleRenderer renderer;
    private static ShaderProgram shader;

    /**
     * Filled from index 0 by generateGrid; only the first instanceCount * INSTANCE_FLOATS floats
     * belong to the current generation, and render uploads just that many instances.
     */
    private static final float[] instanceData = new float[200000]; // room for 25000 instances
    private static int instanceCount = 0;
    private static boolean dirty = true;
    /**
     * MAX_VALUE sentinels mean nothing has been generated yet; render treats lastGenYaw ==
     * Float.MAX_VALUE as the first generation and bypasses the throttle, and destroy restores
     * these values.
     */
    private static double lastGenX = Double.MAX_VALUE;
    private static double lastGenZ = Double.MAX_VALUE;
    private static float lastGenYaw = Float.MAX_VALUE;

    // Regen throttle — generation scans 2500 cells + model quad extraction.
    // Minimum interval prevents spikes during camera rotation.
    private static long lastGenTimeMs = 0;
    /**
     * Even with this interval elapsed, regeneration also needs the camera to have moved more than
     * 2 blocks on X or Z, or turned more than 75 degrees, since the last generation.
     */
    private static final long REGEN_MIN_INTERVAL_MS = 250;


    // Half-resolution scene copy sampled by the shader
    private static int sceneFbo = 0;
    private static int sceneTexture = 0;
    /**
     * Size of the current sceneTexture; ensureSceneFbo compares against these to decide whether to
     * rebuild, and sceneFbo 0 means nothing has been created yet.
     */
    private static int sceneHalfW = 0, sceneHalfH = 0;

    // Per-cell grid data — pre-allocated to avoid GC during generation
    private static final boolean[] gridActive = new boolean[GRID_CELLS];
    private static final boolean[] gridWaterAt = new boolean[GRID_CELLS];
    private static final boolean[] gridSnowAt = new boolean[GRID_CELLS];
    private static final boolean[] gridSkipTop = new boolean[GRID_CELLS];
    private static final int[] gridTopmapY = new int[GRID_CELLS];
    private static final int[] gridSurfY = new int[GRID_CELLS];
    private static final boolean[] gridRenderable = new boolean[GRID_CELLS];
    private static final net.minecraft.class_2680[] gridState = new net.minecraft.class_2680[GRID_CELLS];
    private static final net.minecraft.class_1087[] gridModel = new net.minecraft.class_1087[GRID_CELLS];
    /**
     * Each cell keeps its own list between generations and pass 2 refills it in place, so only
     * cells without one allocate; pass 2 sets the entry to null when the cell ends up with no top
     * quads.
     */
    private static final List<net.minecraft.class_777>[] gridUpQuads = new List[GRID_CELLS];
    private static final net.minecraft.class_2680[] gridBlockCache = new net.minecraft.class_2680[GRID_CELLS];
    private static final net.minecraft.class_2680[] gridBlockAboveCache = new net.minecraft.class_2680[GRID_CELLS];

    private static final net.minecraft.class_5819 QUAD_RAND = net.minecraft.class_5819.method_43047();
    /**
     * Single mutable position reused by every world query in generateGrid; each query sets it
     * first, so the order of set and read calls matters when editing code that touches it.
     */
    private static final net.minecraft.class_2338.class_2339 mPos = new net.minecraft.class_2338.class_2339();
    /**
     * Scratch lists reused across cells; both collect helpers clear their destination before
     * filling it, so no quads carry over from the previous cell.
     */
    private static final List<net.minecraft.class_777> tempQuads = new ArrayList<>();
    private static final List<net.minecraft.class_777> upQuadsBuf = new ArrayList<>();

    // Side vertical faces: S(+Z), N(-Z), E(+X), W(-X)
    private static final net.minecraft.class_2350[] SIDE_DIRS = {
            net.minecraft.class_2350.field_11035, net.minecraft.class_2350.field_11043,
            net.minecraft.class_2350.field_11034, net.minecraft.class_2350.field_11039
    };
    /**
     * Instance codes for the side directions, matched to SIDE_DIRS by index; the top-face code is
     * 1, so the shader input in_isPuddle receives 1 or one of 10 to 13.
     */
    private static final float[] SIDE_CODES = { 10f, 11f, 12f, 13f };

    /**
     * Lazily creates the shader and then the instance renderer, returning false while the shader
     * cannot be loaded so callers skip drawing; a failed load is retried on each call because
     * shader stays null. The attribute names after the two shader paths line up with the
     * per-vertex quad and the seven instance inputs.
     */
    public static boolean ensureInit() {
        if (shader == null) {
            shader = ShaderProgram.load(
                    "assets/votiveweather/shaders/wet.vsh",
                    "assets/votiveweather/shaders/wet.fsh",
                    "in_vertex", "in_xz", "in_terrainY", "in_isPuddle", "in_phase", "in_neighbors", "in_scaleX", "in_scaleZ");
            if (shader == null) return false;
        }
        if (renderer == null) {
            // 8 components: xz(2), terrainY(1), code(1), phase(1), neighbors(1), scaleX(1), scaleZ(1)
            renderer = new InstancedParticleRenderer(INSTANCE_FLOATS, FLAT_QUAD);
            // Component counts per instance attribute, in the same order as the floats
            // generateGrid writes; they add up to INSTANCE_FLOATS.
            renderer.initGL(2, // in_xz
                    1,  // in_terrainY
                    1,  // in_isPuddle
                    1,  // in_phase
                    1,  // in_neighbors
                    1,  // in_scaleX
                    1); // in_scaleZ
        }
        return true;
    }

    /**
     * Called per frame with the world render context: returns early without a world or player,
     * while WetManager is inactive, if GL setup fails, or if the camera's chunk check fails;
     * otherwise it may regenerate, then uploads, prepares the scene copy and draws.
     */
    public static void render(WorldRenderContext context) {
        var mc = net.minecraft.class_310.method_1551();
        if (mc.field_1687 == null || mc.field_1724 == null) return;
        if (!WetManager.isActive()) return;
        if (!ensureInit()) return;

        var camPos = context.camera().method_19326();
        float camYaw = context.camera().method_19330();

        // The camera's block coordinates shifted right by 4 give its chunk column; nothing is
        // generated or drawn unless this check returns true for it.
        if (!mc.field_1687.method_2935().method_12123(
                (int) Math.floor(camPos.field_1352) >> 4,
                (int) Math.floor(camPos.field_1350) >> 4)) return;

        // Regenerate geometry on camera move or turn
        float yawDiff = (camYaw - lastGenYaw) % 360f;
        // Wraps the yaw change into -180..180; for example last 350 and current 10 give (10 - 350)
        // % 360 = -340, then -340 + 360 = 20 degrees.
        if (yawDiff > 180f) yawDiff -= 360f;
        if (yawDiff < -180f) yawDiff += 360f;

        // On the first frame lastGenYaw still holds its sentinel, which makes yawDiff meaningless,
        // so generation is forced regardless of the throttle.
        boolean firstGen = lastGenYaw == Float.MAX_VALUE;
        long nowMs = System.currentTimeMillis();

        // The time check guards all three movement tests: a 3-block step 100 ms after the last
        // generation waits until 250 ms have passed, and moving 1.5 blocks while turning 60
        // degrees from the last generated pose does not trigger at all.
        boolean shouldRegen = firstGen || (
                nowMs - lastGenTimeMs >= REGEN_MIN_INTERVAL_MS
                && (Math.abs(camPos.field_1352 - lastGenX) > 2.0
                || Math.abs(camPos.field_1350 - lastGenZ) > 2.0
                || Math.abs(yawDiff) > 75.0f));

        if (shouldRegen) {
            lastGenTimeMs = nowMs;
            // Forward vector on the ground plane from yaw: yaw 0 gives (0, 1), facing +Z, and yaw
            // 90 gives about (-1, 0); generateGrid uses it to drop cells behind the camera.
            float yawRad = (float) Math.toRadians(camYaw);
            float fwdX = -(float) Math.sin(yawRad);
            float fwdZ = (float) Math.cos(yawRad);
            generateGrid(camPos.field_1352, camPos.field_1350, fwdX, fwdZ, mc);
            lastGenYaw = camYaw;
            dirty = true;
        }

        // Returns before any GL work when the last generation produced no instances, which also
        // skips the upload, so dirty stays set until there is something to send.
        if (instanceCount == 0) return;

        // dirty is set only by a regeneration or by destroy, so unchanged instances are not
        // re-sent every frame.
        if (dirty) {
            // Upload only the used instances
            renderer.upload(instanceData, instanceCount);
            dirty = false;
        }

        // Downscale full-res scene buffer to a half-size copy sampled by the shader
        int vpW = mc.method_22683().method_4489();
        int vpH = mc.method_22683().method_4506();
        // Half of the window framebuffer size, clamped to at least 1 so a collapsed window never
        // asks for a zero-size texture; 1920 by 1080 gives 960 by 540.
        int halfW = Math.max(vpW / 2, 1);
        int halfH = Math.max(vpH / 2, 1);

        // Reads the framebuffer stored in WeatherRenderPipeline.savedFbo and shrinks its colour
        // into sceneFbo with linear filtering; the read binding is then reset to 0 and the draw
        // binding put back to savedFbo so the overlay lands in that framebuffer.
        ensureSceneFbo(halfW, halfH);
        int curFbo = com.daldelin.weather.client.render.WeatherRenderPipeline.savedFbo;
        org.lwjgl.opengl.GL30.glBindFramebuffer(org.lwjgl.opengl.GL30.GL_READ_FRAMEBUFFER, curFbo);
        org.lwjgl.opengl.GL30.glBindFramebuffer(org.lwjgl.opengl.GL30.GL_DRAW_FRAMEBUFFER, sceneFbo);
        org.lwjgl.opengl.GL30.glBlitFramebuffer(0, 0, vpW, vpH, 0, 0, halfW, halfH,
                org.lwjgl.opengl.GL11.GL_COLOR_BUFFER_BIT, org.lwjgl.opengl.GL11.GL_LINEAR);
        org.lwjgl.opengl.GL30.glBindFramebuffer(org.lwjgl.opengl.GL30.GL_READ_FRAMEBUFFER, 0);
        org.lwjgl.opengl.GL30.glBindFramebuffer(org.lwjgl.opengl.GL30.GL_DRAW_FRAMEBUFFER, curFbo);

        // Unit 0 holds the half-size scene copy that the shader samples through u_scene.
        org.lwjgl.opengl.GL13.glActiveTexture(org.lwjgl.opengl.GL13.GL_TEXTURE0);
        org.lwjgl.opengl.GL11.glBindTexture(org.lwjgl.opengl.GL11.GL_TEXTURE_2D, sceneTexture);

        com.mojang.blaze3d.systems.RenderSystem.disableCull();
        // Small depth offset to prevent z-fighting with terrain at grazing angles
        org.lwjgl.opengl.GL11.glEnable(org.lwjgl.opengl.GL11.GL_POLYGON_OFFSET_FILL);
        // Negative factor and units pull the overlay towards the camera in depth; culling is
        // disabled so quads show from either side.
        org.lwjgl.opengl.GL11.glPolygonOffset(-1.0f, -4.0f);

        shader.use();
        shader.setMatrix4("u_mvp", com.daldelin.weather.client.render.WeatherRenderPipeline.sharedMVP);
        shader.setVec3("u_camera_pos", (float) camPos.field_1352, (float) camPos.field_1351, (float) camPos.field_1350);
        shader.setFloat("u_wetness", WetManager.getWetness());
        shader.setFloat("u_snow_mode", WetManager.isSnowMode() ? 1.0f : 0.0f);
        shader.setVec2("u_screen_size", vpW, vpH);
        shader.setInt("u_scene", 0);

        // Bind scene depth, falling back to the main framebuffer's depth texture
        org.lwjgl.opengl.GL13.glActiveTexture(org.lwjgl.opengl.GL13.GL_TEXTURE1);
        int sceneDepth = com.daldelin.weather.client.render.WeatherRenderPipeline.getSavedDepthTexture();
        org.lwjgl.opengl.GL11.glBindTexture(org.lwjgl.opengl.GL11.GL_TEXTURE_2D,
                sceneDepth != 0 ? sceneDepth : mc.method_1522().method_30278());
        shader.setInt("u_depth", 1);
        shader.setVec2("u_near_far", com.daldelin.weather.client.render.WeatherRenderPipeline.sharedNear,
                com.daldelin.weather.client.render.WeatherRenderPipeline.sharedFar);

        // Match vanilla fog end
        float fogEnd = com.mojang.blaze3d.systems.RenderSystem.getShaderFogEnd();
        shader.setFloat("u_fog_end", fogEnd);

        // Reselects unit 0 before the draw, leaving the depth texture bound on unit 1.
        org.lwjgl.opengl.GL13.glActiveTexture(org.lwjgl.opengl.GL13.GL_TEXTURE0);
        renderer.draw();


        // Restore GL state
        org.lwjgl.opengl.GL11.glDisable(org.lwjgl.opengl.GL11.GL_POLYGON_OFFSET_FILL);
        org.lwjgl.opengl.GL13.glActiveTexture(org.lwjgl.opengl.GL13.GL_TEXTURE1);
        org.lwjgl.opengl.GL11.glBindTexture(org.lwjgl.opengl.GL11.GL_TEXTURE_2D, 0);
        org.lwjgl.opengl.GL13.glActiveTexture(org.lwjgl.opengl.GL13.GL_TEXTURE0);
        org.lwjgl.opengl.GL11.glBindTexture(org.lwjgl.opengl.GL11.GL_TEXTURE_2D, 0);
    }

    /**
     * Rebuilds instanceData and instanceCount for a camera at (cx, cz) facing (fwdX, fwdZ) in
     * three passes over the grid, each pass depending on arrays written by the one before, and
     * records cx and cz as the last generated position.
     */
    private static void generateGrid(double cx, double cz, float fwdX, float fwdZ, net.minecraft.class_310 mc) {
        float baseX = (float) Math.floor(cx);
        float baseZ = (float) Math.floor(cz);

        // Skip cells more than 4 blocks behind the camera
        float behindOffset = 4.0f;

        // Reset arrays
        java.util.Arrays.fill(gridActive, false);
        java.util.Arrays.fill(gridWaterAt, false);
        java.util.Arrays.fill(gridSnowAt, false);
        java.util.Arrays.fill(gridSkipTop, false);
        java.util.Arrays.fill(gridRenderable, false);
        java.util.Arrays.fill(gridBlockCache, null);
        java.util.Arrays.fill(gridBlockAboveCache, null);

        // Pass 1: Surface detection, water/snow
        for (int ix = 0; ix < GRID_SIZE; ix++) {
            for (int iz = 0; iz < GRID_SIZE; iz++) {
                int ci = ix * GRID_SIZE + iz;
                // World column of this cell; with cx = 100.7, baseX is 100 and wx runs from 75 at
                // ix 0 to 124 at ix 49.
                int wx = (int) baseX - (int)(RADIUS) + ix;
                int wz = (int) baseZ - (int)(RADIUS) + iz;

                float dx = wx + 0.5f - (float) cx;
                float dz = wz + 0.5f - (float) cz;
                // The dot product with the forward vector is the signed distance ahead of the
                // camera; cells whose centre lies more than 4 blocks behind are skipped and stay
                // inactive, with no cached state.
                if (dx * fwdX + dz * fwdZ < -behindOffset) continue;

                int terrainY = com.daldelin.weather.client.util.HeightmapCache.getTopYExact(wx, wz);
                gridTopmapY[ci] = terrainY;

                // The block at terrainY - 1 is the column's surface block; when the negated
                // method_15769 check on it holds, the cell is only flagged in gridWaterAt, with no
                // cached state and no instances, but pass 3 still counts it as a neighbour.
                mPos.method_10103(wx, terrainY - 1, wz);
                if (!mc.field_1687.method_8316(mPos).method_15769()) {
                    gridWaterAt[ci] = true;
                    continue;
                }

                net.minecraft.class_2680 surfState = mc.field_1687.method_8320(mPos);
                gridBlockCache[ci] = surfState;
                var surfBlock = surfState.method_26204();
                boolean isSnowBlock = (surfBlock == net.minecraft.class_2246.field_10477
                        || surfBlock == net.minecraft.class_2246.field_10491
                        || surfBlock == net.minecraft.class_2246.field_27879);
                boolean isSnowyGrass = surfState.method_28498(net.minecraft.class_2741.field_12512)
                        && surfState.method_11654(net.minecraft.class_2741.field_12512);

                mPos.method_10103(wx, terrainY, wz);
                net.minecraft.class_2680 aboveState = mc.field_1687.method_8320(mPos);
                gridBlockAboveCache[ci] = aboveState;
                var aboveBlock = aboveState.method_26204();
                boolean hasSnowAbove = (aboveBlock == net.minecraft.class_2246.field_10477
                        || aboveBlock == net.minecraft.class_2246.field_10491
                        || aboveBlock == net.minecraft.class_2246.field_27879);

                // gridSnowAt marks a surface that is itself one of the three listed blocks or has
                // the listed boolean property set; gridSkipTop also covers a listed block sitting
                // on top, so such a cell draws no top faces but can still draw side faces.
                gridSnowAt[ci] = isSnowBlock || isSnowyGrass;
                gridSkipTop[ci] = isSnowBlock || isSnowyGrass || hasSnowAbove;

                // Vertical distance check: skip terrain far above or below player.
                float dy = (float) terrainY - (float) mc.field_1724.method_23318();
                // Cells more than 15 blocks above or 10 below the player's Y stay inactive, but
                // their caches and flags from this pass are kept for the side-face neighbour
                // lookup.
                if (dy > 15.0f || dy < -10.0f) continue;

                gridActive[ci] = true;
            }
        }

        // Pass 2: Top-face quads per cell
        for (int ix = 0; ix < GRID_SIZE; ix++) {
            for (int iz = 0; iz < GRID_SIZE; iz++) {
                int ci = ix * GRID_SIZE + iz;
                // gridSurfY starts as the heightmap value for every cell, inactive ones included,
                // so pass 3 can compare neighbour heights even for water or out-of-range cells.
                gridSurfY[ci] = gridTopmapY[ci];
                if (!gridActive[ci]) continue;

                int wx = (int) baseX - (int)(RADIUS) + ix;
                int wz = (int) baseZ - (int)(RADIUS) + iz;
                int ty = gridTopmapY[ci];

                // Use pre-cached state from pass 1
                mPos.method_10103(wx, ty - 1, wz);
                // Pass 1 cached the state for every active cell, so the world lookup is only a
                // fallback; mPos is still set because the seed and collision calls below need this
                // position.
                net.minecraft.class_2680 st = gridBlockCache[ci] != null ? gridBlockCache[ci] : mc.field_1687.method_8320(mPos);
                net.minecraft.class_1087 mdl = mc.method_1541().method_3349(st);
                QUAD_RAND.method_43052(st.method_26190(mPos));
                collectUpQuads(upQuadsBuf, mdl, st, QUAD_RAND);

                // Reject blocks with no collision or a collision top below half a block
                if (!upQuadsBuf.isEmpty()) {
                    net.minecraft.class_265 colShape = st.method_26220(mc.field_1687, mPos);
                    if (colShape.method_1110() ||
                        colShape.method_1105(net.minecraft.class_2350.class_2351.field_11052) < 0.5) {
                        upQuadsBuf.clear();
                    }
                }

                if (!upQuadsBuf.isEmpty()) {
                    var blk = st.method_26204();
                    // Blocks of these three classes are refused as well, so their cells fall
                    // through to the downward scan.
                    if (blk instanceof net.minecraft.class_2354 || blk instanceof net.minecraft.class_2544
                            || blk instanceof net.minecraft.class_2349) {
                        upQuadsBuf.clear();
                    }
                }

                // Scan down up to 4 levels for surface with geometry
                for (int tries = 0; upQuadsBuf.isEmpty() && tries < 4; tries++) {
                    ty--;
                    mPos.method_10103(wx, ty - 1, wz);
                    st = mc.field_1687.method_8320(mPos);
                    if (st.method_26215()) break;
                    mdl = mc.method_1541().method_3349(st);
                    QUAD_RAND.method_43052(st.method_26190(mPos));
                    collectUpQuads(upQuadsBuf, mdl, st, QUAD_RAND);
                }

                // Records the level where quads were found: with terrainY 70 and two tries the
                // block with quads is at 67 and gridSurfY is 68, keeping the rule that the surface
                // block sits at gridSurfY - 1.
                gridSurfY[ci] = ty;
                gridRenderable[ci] = !upQuadsBuf.isEmpty();
                gridState[ci] = st;
                gridModel[ci] = mdl;
                // Copy the buffer into the cell's list, reusing it when present
                if (!upQuadsBuf.isEmpty()) {
                    if (gridUpQuads[ci] == null) {
                        gridUpQuads[ci] = new ArrayList<>(upQuadsBuf);
                    } else {
                        gridUpQuads[ci].clear();
                        gridUpQuads[ci].addAll(upQuadsBuf);
                    }
                } else {
                    gridUpQuads[ci] = null;
                }
            }
        }

        // Pass 3: Generate instance data
        int count = 0;

        // Pass 3 packs instances for renderable cells; count is the next free instance slot and
        // becomes instanceCount at the end.
        for (int ix = 0; ix < GRID_SIZE; ix++) {
            for (int iz = 0; iz < GRID_SIZE; iz++) {
                int ci = ix * GRID_SIZE + iz;
                if (!gridRenderable[ci]) continue;

                int wx = (int) baseX - (int)(RADIUS) + ix;
                int wz = (int) baseZ - (int)(RADIUS) + iz;
                // Per-column value from WetManager.hash written into every instance of the cell,
                // so all its faces share one phase.
                float phase = WetManager.hash(wx * 37, wz * 113);

                // Neighbor flags
                int neighbors = 0;
                // Neighbour bits: 16 for +X, 32 for -X, 64 for +Z and 128 for -Z, set when that
                // cell is renderable or water and its gridSurfY is within one block; heights 64
                // and 65 set the bit, 64 and 66 do not, and cells on the grid edge never set the
                // outward bit.
                if (ix + 1 < GRID_SIZE) { int ni = (ix+1)*GRID_SIZE+iz; if ((gridRenderable[ni] || gridWaterAt[ni]) && Math.abs(gridSurfY[ci]-gridSurfY[ni]) <= 1) neighbors |= 16; }
                if (ix - 1 >= 0)        { int ni = (ix-1)*GRID_SIZE+iz; if ((gridRenderable[ni] || gridWaterAt[ni]) && Math.abs(gridSurfY[ci]-gridSurfY[ni]) <= 1) neighbors |= 32; }
                if (iz + 1 < GRID_SIZE) { int ni = ix*GRID_SIZE+(iz+1); if ((gridRenderable[ni] || gridWaterAt[ni]) && Math.abs(gridSurfY[ci]-gridSurfY[ni]) <= 1) neighbors |= 64; }
                if (iz - 1 >= 0)        { int ni = ix*GRID_SIZE+(iz-1); if ((gridRenderable[ni] || gridWaterAt[ni]) && Math.abs(gridSurfY[ci]-gridSurfY[ni]) <= 1) neighbors |= 128; }

                int terrainY = gridSurfY[ci];
                net.minecraft.class_2680 state = gridState[ci];
                net.minecraft.class_1087 model = gridModel[ci];
                List<net.minecraft.class_777> upQuads = gridUpQuads[ci];
                if (upQuads == null || upQuads.isEmpty()) continue;

                // Highest top-face surface; side faces are only added when one exists
                float maxSurfY = Float.NEGATIVE_INFINITY;

                // Top faces
                boolean skipTopFace = gridSkipTop[ci];
                // Each up quad becomes one top instance sized to its X/Z bounds; a quad spanning
                // local X and Z 0..1 at local Y 0.5 gives scX = scZ = 1 and surfY = terrainY -
                // 0.5.
                for (net.minecraft.class_777 quad : upQuads) {
                    int[] vd = quad.method_3357();
                    float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE;
                    float minZ = Float.MAX_VALUE, maxZ = -Float.MAX_VALUE;
                    float topY = -Float.MAX_VALUE;
                    // Reads the position of each of the four vertices from the packed vertex ints:
                    // eight ints per vertex, the first three holding the X, Y and Z floats as raw
                    // bits.
                    for (int v = 0; v < 4; v++) {
                        int off = v * 8;
                        float x = Float.intBitsToFloat(vd[off]);
                        float y = Float.intBitsToFloat(vd[off + 1]);
                        float z = Float.intBitsToFloat(vd[off + 2]);
                        minX = Math.min(minX, x); maxX = Math.max(maxX, x);
                        minZ = Math.min(minZ, z); maxZ = Math.max(maxZ, z);
                        topY = Math.max(topY, y);
                    }
                    float scX = maxX - minX, scZ = maxZ - minZ;
                    // Drops quads narrower than 0.05 on either axis; these also do not raise
                    // maxSurfY.
                    if (scX < 0.05f || scZ < 0.05f) continue;

                    float surfY = terrainY - 1 + topY;
                    if (surfY > maxSurfY) maxSurfY = surfY;

                    // When tops are skipped for snow, maxSurfY has still been raised above, so
                    // side faces remain possible for cells that only have snow sitting on them.
                    if (skipTopFace) continue;
                    // The instance centre is the column origin plus the quad's local centre, so a
                    // quad over local X 0..0.5 in column 10 centres at 10.25.
                    float ctrX = wx + (minX + maxX) * 0.5f;
                    float ctrZ = wz + (minZ + maxZ) * 0.5f;
                    int base = count * INSTANCE_FLOATS;
                    instanceData[base]     = ctrX;
                    instanceData[base + 1] = ctrZ;
                    instanceData[base + 2] = surfY;
                    instanceData[base + 3] = 1.0f; // code=1 top face
                    instanceData[base + 4] = phase;
                    instanceData[base + 5] = neighbors;
                    instanceData[base + 6] = scX;
                    instanceData[base + 7] = scZ;
                    count++;
                }

                // Side faces — only when we actually have top faces (non-snow blocks only)
                if (maxSurfY == Float.NEGATIVE_INFINITY) continue;
                // Side faces only on non-snow blocks
                if (gridSnowAt[ci]) continue;

                // For each of the four side directions, decides whether the neighbour column is
                // low enough to expose this block's face, then emits one instance per matching
                // model quad.
                for (int di = 0; di < 4; di++) {
                    net.minecraft.class_2350 dir = SIDE_DIRS[di];
                    int adjX = wx + dir.method_10148();
                    int adjZ = wz + dir.method_10165();

                    // Use cached heightmap for in-grid neighbors, fallback for edges
                    int adjIx = ix + dir.method_10148();
                    int adjIz = iz + dir.method_10165();
                    int adjTopY;
                    // In-grid neighbours scanned in pass 1 read the cached heightmap, while columns
                    // outside the grid or skipped in pass 1 query the world heightmap directly.
                    if (adjIx >= 0 && adjIx < GRID_SIZE && adjIz >= 0 && adjIz < GRID_SIZE
                            && (gridBlockCache[adjIx * GRID_SIZE + adjIz] != null || gridWaterAt[adjIx * GRID_SIZE + adjIz])) {
                        adjTopY = gridTopmapY[adjIx * GRID_SIZE + adjIz];
                    } else {
                        adjTopY = mc.field_1687.method_8624(net.minecraft.class_2902.class_2903.field_13197, adjX, adjZ);
                    }
                    // Inspects the neighbour's surface block at adjTopY - 1; if it is one of the
                    // three listed blocks no face is drawn on that side.
                    mPos.method_10103(adjX, adjTopY - 1, adjZ);
                    net.minecraft.class_2680 adjState = mc.field_1687.method_8320(mPos);
                    var adjBlock = adjState.method_26204();
                    if (adjBlock == net.minecraft.class_2246.field_10477
                            || adjBlock == net.minecraft.class_2246.field_10491
                            || adjBlock == net.minecraft.class_2246.field_27879) continue;

                    net.minecraft.class_265 adjShape = adjState.method_26220(mc.field_1687, mPos);
                    float adjSurfY;
                    // Neighbour surface height is the block's base when method_1110 holds for its
                    // collision shape, otherwise the base plus the shape's top on the Y axis, so a
                    // full block with adjTopY 64 gives 64.
                    if (adjShape.method_1110()) {
                        adjSurfY = adjTopY - 1;
                    } else {
                        adjSurfY = (adjTopY - 1) + (float) adjShape.method_1105(
                                net.minecraft.class_2350.class_2351.field_11052); // Y axis
                    }

                    // mPos was pointed at the neighbour, so it is reset to this cell's block
                    // before seeding; the side quads come from the same state and model chosen in
                    // pass 2.
                    mPos.method_10103(wx, terrainY - 1, wz);
                    QUAD_RAND.method_43052(state.method_26190(mPos));
                    collectDirQuadsInto(tempQuads, model, state, dir, QUAD_RAND);
                    if (tempQuads.isEmpty()) continue;

                    for (net.minecraft.class_777 sq : tempQuads) {
                        int[] vd = sq.method_3357();
                        float qMinX = Float.MAX_VALUE, qMaxX = -Float.MAX_VALUE;
                        float qMinY = Float.MAX_VALUE, qMaxY = -Float.MAX_VALUE;
                        float qMinZ = Float.MAX_VALUE, qMaxZ = -Float.MAX_VALUE;
                        for (int v = 0; v < 4; v++) {
                            int off = v * 8;
                            float qx = Float.intBitsToFloat(vd[off]);
                            float qy = Float.intBitsToFloat(vd[off + 1]);
                            float qz = Float.intBitsToFloat(vd[off + 2]);
                            qMinX = Math.min(qMinX, qx); qMaxX = Math.max(qMaxX, qx);
                            qMinY = Math.min(qMinY, qy); qMaxY = Math.max(qMaxY, qy);
                            qMinZ = Math.min(qMinZ, qz); qMaxZ = Math.max(qMaxZ, qz);
                        }

                        // gradH is the face height; faces lower than 0.05 are skipped.
                        float gradH = qMaxY - qMinY;
                        if (gradH < 0.05f) continue;

                        float worldTopY = terrainY - 1 + qMaxY;
                        // Hidden when the neighbour surface reaches the face top: with terrainY 65
                        // and qMaxY 1 the top is 65, so a neighbour surface of 64 keeps the face
                        // and one of 65 drops it.
                        if (adjSurfY >= worldTopY) continue;

                        float faceCtrX, faceCtrZ, faceWidth;
                        // The centre is computed the same way for every direction; only the axis
                        // used for width changes, X for the first two entries of SIDE_DIRS and Z
                        // for the other two.
                        if (dir == net.minecraft.class_2350.field_11035 || dir == net.minecraft.class_2350.field_11043) {
                            // N/S: facing along Z
                            faceCtrX = wx + (qMinX + qMaxX) * 0.5f;
                            faceCtrZ = wz + (qMinZ + qMaxZ) * 0.5f;
                            faceWidth = qMaxX - qMinX;
                        } else {
                            // W/E: facing along X
                            faceCtrX = wx + (qMinX + qMaxX) * 0.5f;
                            faceCtrZ = wz + (qMinZ + qMaxZ) * 0.5f;
                            faceWidth = qMaxZ - qMinZ;
                        }

                        if (faceWidth < 0.05f) continue;

                        int base = count * INSTANCE_FLOATS;
                        instanceData[base]     = faceCtrX;
                        instanceData[base + 1] = faceCtrZ;
                        instanceData[base + 2] = worldTopY; // top of face
                        instanceData[base + 3] = SIDE_CODES[di];
                        instanceData[base + 4] = phase;
                        instanceData[base + 5] = 0; // no neighbor flags for side faces
                        instanceData[base + 6] = faceWidth;
                        // Side instances reuse the scale slots as width and height, and the Y slot
                        // as the face top rather than a surface level.
                        instanceData[base + 7] = gradH;
                        count++;
                    }
                }
            }
        }

        // Only X and Z are recorded here; render stores the yaw after this returns.
        instanceCount = count;
        lastGenX = cx;
        lastGenZ = cz;

        // Release per-cell references so GC can collect them
        java.util.Arrays.fill(gridState, null);
        java.util.Arrays.fill(gridModel, null);
    }

    /**
     * Fills dest with the quads the model gives for direction field_11036 plus those from the
     * null-direction query whose own direction is field_11036; dest is cleared first, and an empty
     * result makes pass 2 treat the block as having no top.
     */
    private static void collectUpQuads(List<net.minecraft.class_777> dest, net.minecraft.class_1087 model,
                                        net.minecraft.class_2680 state, net.minecraft.class_5819 rand) {
        dest.clear();
        dest.addAll(model.method_4707(state, net.minecraft.class_2350.field_11036, rand));
        for (net.minecraft.class_777 q : model.method_4707(state, null, rand)) {
            if (q.method_3358() == net.minecraft.class_2350.field_11036) dest.add(q);
        }
    }

    /**
     * Same gathering as collectUpQuads for an arbitrary side direction, writing into out after
     * clearing it.
     */
    private static void collectDirQuadsInto(List<net.minecraft.class_777> out, net.minecraft.class_1087 model,
                                             net.minecraft.class_2680 state, net.minecraft.class_2350 dir,
                                             net.minecraft.class_5819 rand) {
        out.clear();
        out.addAll(model.method_4707(state, dir, rand));
        for (net.minecraft.class_777 q : model.method_4707(state, null, rand)) {
            if (q.method_3358() == dir) out.add(q);
        }
    }

    /**
     * Deletes the renderer, shader, framebuffer and texture and resets the generation state, so
     * the next render recreates everything through ensureInit and ensureSceneFbo and regenerates
     * at once.
     */
    public static void destroy() {
        if (renderer != null) { renderer.destroy(); renderer = null; }
        if (shader != null) { shader.destroy(); shader = null; }
        if (sceneFbo != 0) {
            org.lwjgl.opengl.GL30.glDeleteFramebuffers(sceneFbo);
            GlStateManager._deleteTexture(sceneTexture);
            sceneFbo = 0; sceneTexture = 0; sceneHalfW = 0; sceneHalfH = 0;
        }
        instanceCount = 0; dirty = true; lastGenX = Double.MAX_VALUE; lastGenZ = Double.MAX_VALUE;
        lastGenYaw = Float.MAX_VALUE;
    }

    /**
     * Keeps the existing target when its size matches; otherwise deletes it and builds an RGBA8
     * texture of w by h, with linear filtering and edge clamping, attached to a new framebuffer.
     */
    private static void ensureSceneFbo(int w, int h) {
        if (sceneFbo != 0 && sceneHalfW == w && sceneHalfH == h) return;

        // The draw binding is restored to WeatherRenderPipeline.savedFbo rather than to whatever
        // was bound before, matching the framebuffer render draws into.
        int prevFbo = com.daldelin.weather.client.render.WeatherRenderPipeline.savedFbo;

        // Clean up old buffer if size changed
        if (sceneFbo != 0) {
            org.lwjgl.opengl.GL30.glDeleteFramebuffers(sceneFbo);
            GlStateManager._deleteTexture(sceneTexture);
        }

        sceneTexture = org.lwjgl.opengl.GL11.glGenTextures();
        org.lwjgl.opengl.GL11.glBindTexture(org.lwjgl.opengl.GL11.GL_TEXTURE_2D, sceneTexture);
        // Allocates storage without data; the blit in render fills it each frame.
        org.lwjgl.opengl.GL11.glTexImage2D(org.lwjgl.opengl.GL11.GL_TEXTURE_2D, 0,
                org.lwjgl.opengl.GL11.GL_RGBA8, w, h, 0,
                org.lwjgl.opengl.GL11.GL_RGBA, org.lwjgl.opengl.GL11.GL_UNSIGNED_BYTE, (java.nio.ByteBuffer) null);
        org.lwjgl.opengl.GL11.glTexParameteri(org.lwjgl.opengl.GL11.GL_TEXTURE_2D,
                org.lwjgl.opengl.GL11.GL_TEXTURE_MIN_FILTER, org.lwjgl.opengl.GL11.GL_LINEAR);
        org.lwjgl.opengl.GL11.glTexParameteri(org.lwjgl.opengl.GL11.GL_TEXTURE_2D,
                org.lwjgl.opengl.GL11.GL_TEXTURE_MAG_FILTER, org.lwjgl.opengl.GL11.GL_LINEAR);
        org.lwjgl.opengl.GL11.glTexParameteri(org.lwjgl.opengl.GL11.GL_TEXTURE_2D,
                org.lwjgl.opengl.GL11.GL_TEXTURE_WRAP_S, org.lwjgl.opengl.GL12.GL_CLAMP_TO_EDGE);
        org.lwjgl.opengl.GL11.glTexParameteri(org.lwjgl.opengl.GL11.GL_TEXTURE_2D,
                org.lwjgl.opengl.GL11.GL_TEXTURE_WRAP_T, org.lwjgl.opengl.GL12.GL_CLAMP_TO_EDGE);

        sceneFbo = org.lwjgl.opengl.GL30.glGenFramebuffers();
        org.lwjgl.opengl.GL30.glBindFramebuffer(org.lwjgl.opengl.GL30.GL_DRAW_FRAMEBUFFER, sceneFbo);
        org.lwjgl.opengl.GL30.glFramebufferTexture2D(org.lwjgl.opengl.GL30.GL_DRAW_FRAMEBUFFER,
                org.lwjgl.opengl.GL30.GL_COLOR_ATTACHMENT0,
                org.lwjgl.opengl.GL11.GL_TEXTURE_2D, sceneTexture, 0);
        org.lwjgl.opengl.GL30.glBindFramebuffer(org.lwjgl.opengl.GL30.GL_DRAW_FRAMEBUFFER, prevFbo);
        sceneHalfW = w;
        sceneHalfH = h;
    }
}
