/*
 * Simulates up to MAX wind-driven particles (dust, snowflakes, leaves and a type coded 2.0) in one
 * flat float array and draws them as instanced quads. tick() moves each live particle by tornado,
 * gale, moderate or light-wind rules picked from WeatherManager's effective speed, drops those
 * that expire, pass a wind-dependent distance or sit below the heightmap top, then spawns new ones
 * near the player and an active tornado. render() lazily builds the shader, leaf atlas and
 * renderers, interpolates by the partial tick and draws leaf and dust buffers in two blend passes.
 * destroy() frees the GPU objects and empties the pool.
 */
package com.daldelin.weather.client.wind;

import com.mojang.blaze3d.systems.RenderSystem;
import com.daldelin.weather.client.WeatherManager;
import com.daldelin.weather.client.blizzard.BlizzardManager;
import com.daldelin.weather.client.render.InstancedParticleRenderer;
import com.daldelin.weather.client.render.ShaderProgram;
import com.daldelin.weather.client.render.WeatherRenderPipeline;
import com.daldelin.weather.client.tornado.TornadoManager;
import com.daldelin.weather.client.util.BiomeCache;
import com.daldelin.weather.client.util.FastMath;
import com.daldelin.weather.client.util.HeightmapCache;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.SplittableRandom;

import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.minecraft.class_1011;
import net.minecraft.class_1959;
import net.minecraft.class_2338;
import net.minecraft.class_2397;
import net.minecraft.class_243;
import net.minecraft.class_310;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Supplemental wind particles — falling leaves, ground dust, and snowflakes.
 * <p>
 * Spawns directional particles upwind of the player that blow with the wind.
 * Particle count, spawn range, and speed scale with wind strength. Particles
 * near an active tornado are pulled into its rotation instead.
 * <p>
 * - Falling leaves: textured quads tinted with the biome foliage color
 * - Ground dust: additive particles with soft wind drift
 * - Snowflakes: dust spawned in cold biomes (small, slow, drifting)
 */
public final class WindParticleSystem {

    /**
     * Every member is static, so the private constructor only prevents instances.
     */
    private WindParticleSystem() {}

    private static final Logger LOGGER = LoggerFactory.getLogger("DaldelinWeather");

    // ═══════════════════════════════════════════════════════════
    //  Particle data
    // ═══════════════════════════════════════════════════════════

    private static final int PF = 16;    // floats per particle
    /**
     * The eight floats line up, in order, with the 3+1+1+1+1+1 attribute sizes passed to initGL in
     * render, and with the attribute names given to ShaderProgram.load after in_vertex.
     */
    private static final int IF = 8;     // floats per GPU instance (vec3 pos + age + scale + type + rot + color)
    /**
     * Cap for the simulation pool and for each GPU buffer; every spawn loop checks count < MAX
     * before writing, so count never passes it.
     */
    private static final int MAX = 200;

    /**
     * Per-particle slots: 0-2 position, 3-5 velocity, 6 age, 7 max age, 8 scale, 9-11 previous
     * position, 12 type code, 13 rotation angle, 14 rotation speed, 15 packed foliage colour.
     */
    private static final float[] particles = new float[MAX * PF];
    /**
     * Slots [0, count) hold live particles with no gaps; compact keeps this by moving the last
     * particle into a removed slot.
     */
    private static int count = 0;

    // ═══════════════════════════════════════════════════════════
    //  GPU instance buffers — split by type for separate rendering
    // ═══════════════════════════════════════════════════════════

    private static final float[] leafGpu = new float[MAX * IF];
    /**
     * Each buffer holds MAX instances because every live particle may fall into one group; render
     * refills both from index 0 each frame.
     */
    private static final float[] dustGpu = new float[MAX * IF];

    /**
     * Created in render the first time there are particles to draw and nulled by destroy so the
     * next render rebuilds them.
     */
    private static InstancedParticleRenderer leafRenderer;
    private static InstancedParticleRenderer dustRenderer;
    /**
     * Stays null when loading fails, so render tries to load it again on the next frame.
     */
    private static ShaderProgram shader;

    // ═══════════════════════════════════════════════════════════
    //  Leaf texture system — variants packed side by side in one 2D atlas
    // ═══════════════════════════════════════════════════════════

    private static int leafAtlasTexId = 0;
    /**
     * Five 5x5 variants placed side by side give a 25x5 atlas; variant v starts at x = v *
     * LEAF_SIZE.
     */
    private static final int LEAF_VARIANTS = 5;
    private static final int LEAF_SIZE = 5;

    // Spawn cooldown
    private static int spawnCooldown = 0;

    private static final SplittableRandom RAND = new SplittableRandom();
    /**
     * One mutable position reused for block and biome lookups, so no new position object is made
     * per query.
     */
    private static final class_2338.class_2339 MPOS = new class_2338.class_2339();

    /**
     * Copies each falling_leaf_N texture into its slot of a class_1011 image, creates a GL texture
     * with storage of the same size, and hands the image to method_4301 while that texture is
     * bound.
     */
    private static void initLeafAtlas() {
        try {
            class_1011 atlas = new class_1011(LEAF_SIZE * LEAF_VARIANTS, LEAF_SIZE, false);
            for (int v = 0; v < LEAF_VARIANTS; v++) {
                String path = "assets/votiveweather/textures/particle/falling_leaf_" + (v + 1) + ".png";
                try (InputStream is = WindParticleSystem.class.getClassLoader().getResourceAsStream(path)) {
                    // A missing variant only logs a warning; its slot is left unwritten and the
                    // other variants still load.
                    if (is == null) { LOGGER.warn("[WindParticle] Missing leaf texture: {}", path); continue; }
                    class_1011 leaf = class_1011.method_4309(is);
                    // Images larger than 5x5 are clipped to their top-left 5x5 pixels, so a
                    // variant can never spill into the next slot.
                    int w = Math.min(leaf.method_4307(), LEAF_SIZE);
                    int h = Math.min(leaf.method_4323(), LEAF_SIZE);
                    for (int y = 0; y < h; y++)
                        for (int x = 0; x < w; x++) {
                            atlas.method_4305(v * LEAF_SIZE + x, y, leaf.method_4315(x, y));
                        }
                    // Closed inside the try-with-resources block, before the stream itself closes.
                    leaf.close();
                }
            }
            // The id is set here, so any failure after this point still leaves a non-zero id and
            // render will not call this method again.
            leafAtlasTexId = GL11.glGenTextures();
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, leafAtlasTexId);
            // Nearest filtering keeps a sample inside its own 5-pixel slot instead of blending
            // with the neighbouring variant.
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
            int aw = LEAF_SIZE * LEAF_VARIANTS;
            // Allocates 25x5 RGBA storage with no data; the pixels are supplied by the method_4301
            // call that follows.
            GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA, aw, LEAF_SIZE, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, (ByteBuffer) null);
            atlas.method_4301(0, 0, 0, false);
            atlas.close();
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
        } catch (Exception e) {
            // If the failure happens before glGenTextures, leafAtlasTexId stays 0 and render calls
            // this method again on its next frame.
            LOGGER.error("[WindParticle] Failed to load leaf atlas", e);
        }
    }

    // ═══════════════════════════════════════════════════════════
    //  Lifecycle
    // ═══════════════════════════════════════════════════════════

    public static void destroy() {
        // GL objects must be released in the OpenGL context that created them; nulling each field
        // lets render rebuild it lazily later.
        if (leafRenderer != null) { leafRenderer.destroy(); leafRenderer = null; }
        if (dustRenderer != null) { dustRenderer.destroy(); dustRenderer = null; }
        if (shader != null) { shader.destroy(); shader = null; }
        // An id of 0 marks that no atlas exists, which is also the value render checks before
        // building one.
        if (leafAtlasTexId != 0) { GL11.glDeleteTextures(leafAtlasTexId); leafAtlasTexId = 0; }
        // Clearing the pool stops particles left from before being drawn with newly built GPU
        // objects.
        count = 0;
    }

    // ═══════════════════════════════════════════════════════════
    //  CPU tick — physics + spawning
    // ═══════════════════════════════════════════════════════════

    public static void tick() {
        class_310 mc = class_310.method_1551();
        // Without a world or player nothing ages or moves, so existing particles stay frozen until
        // both are present again.
        if (mc.field_1687 == null || mc.field_1724 == null) return;

        // Wind values are read once and used for every particle and for spawning in this tick.
        float effSpeed = WeatherManager.getEffectiveSpeed();
        float windDirX = WeatherManager.getWindDirX();
        float windDirZ = WeatherManager.getWindDirZ();

        double camX = mc.field_1724.method_23317();
        double camY = mc.field_1724.method_23320();
        double camZ = mc.field_1724.method_23321();

        // Wind strength tiers
        boolean isGale = effSpeed >= 1.5f;
        // Tiers: gale at 1.5 and above, moderate from 0.7 up to 1.5, anything lower is light wind.
        boolean isModerate = !isGale && effSpeed >= 0.7f;
        boolean isWindy = isGale || isModerate;
        // galeFactor is (effSpeed - 1) capped at 3: effSpeed 1.5 gives 0.5, 2.0 gives 1.0, and 4.0
        // or more gives 3.0.
        float galeFactor = isGale ? Math.min((effSpeed - 1.0f) / 1.0f, 3.0f) : 0;
        // In the moderate band modFactor runs from 0.2 at effSpeed 0.7 to just under 1.0 near 1.5.
        float modFactor = isModerate ? (effSpeed - 0.5f) / 1.0f : 0;

        // Camera cull distance based on wind strength
        float cullDist = isGale ? 35f : isModerate ? 28f : 22f;

        // ── Update existing particles ──
        for (int i = count - 1; i >= 0; i--) {
            // Walking from the end means compact(i) fills slot i with a particle that was already
            // updated this tick, so none is skipped or updated twice.
            int b = i * PF;

            // Save previous position for render interpolation
            particles[b + 9] = particles[b];
            particles[b + 10] = particles[b + 1];
            particles[b + 11] = particles[b + 2];

            // Age increases before the check, so a particle spawned with max age 60 is removed on
            // its 60th tick.
            particles[b + 6]++; // age
            if (particles[b + 6] >= particles[b + 7]) { compact(i); continue; }

            // Type: 0=dust, 0.2=snowflake dust, 1.0-1.4=leaf (tenths = texture variant), 2.0=other
            float type = particles[b + 12];
            float age = particles[b + 6];
            // Leaf codes 1.0 to 1.4 fall inside [0.5, 1.95), while code 2.0 lands in the final
            // else branches below.
            boolean isLeaf = type >= 0.5f && type < 1.95f;
            boolean isDust = type < 0.5f;
            // Plain dust is 0 and snowflakes are 0.2, so any dust code above 0.1 counts as a
            // snowflake.
            boolean isSnowflake = isDust && type > 0.1f; // dust subtype 0.2 = snowflake

            // --- Tornado suction: override wind drift for particles near tornado ---
            boolean tornadoDominant = false;
            // Tornado forces replace wind motion for this tick only while the particle is inside
            // the influence zone tested below.
            if (TornadoManager.isActive()) {
                float tpx = TornadoManager.getPosX(), tpz = TornadoManager.getPosZ();
                float tdx = tpx - particles[b], tdz = tpz - particles[b + 2];
                // Horizontal squared distance to the tornado centre; the square root is taken only
                // inside the radius.
                float tDistSq = tdx * tdx + tdz * tdz;
                float maxR = TornadoManager.getCloudDeformRadius();
                // The lower bound keeps tDist above 1 before it is used as a divisor; particles
                // within one block of the centre fall through to wind physics.
                if (tDistSq < maxR * maxR && tDistSq > 1f) {
                    float tDist = (float) Math.sqrt(tDistSq);
                    // Falloff example: with maxR 40 and tDist 10, 1 - 0.25 = 0.75, squared gives
                    // inf = 0.5625.
                    float inf = 1f - (tDist / maxR);
                    inf = inf * inf;
                    // inf > 0.02 means tDist < about 0.859 * maxR, so the outer edge of the radius
                    // is left to normal wind.
                    if (inf > 0.02f) {
                        tornadoDominant = true;
                        // Unit vector from the particle towards the tornado centre.
                        float tnx = tdx / tDist, tnz = tdz / tDist;
                        float rs = TornadoManager.getRotationSpeed() * TornadoManager.getStrength();
                        float baseR = TornadoManager.getBaseRadius();
                        // Tangential: CCW rotation
                        float tangential = 0.49f * rs;
                        // Radial: push outward far, pull inward close
                        float radial = tDist > baseR + 3f ? 0.112f * rs * inf : -0.07f * rs;
                        // (-tnz, tnx) is perpendicular to the centre direction; for positive rs, a
                        // positive radial term moves the particle toward the centre and a negative
                        // one away from it.
                        particles[b + 3] = -tnz * tangential + tnx * radial;
                        particles[b + 5] = tnx * tangential + tnz * radial;
                        // Vertical: updraft
                        float updraft = tDist < baseR + 5f ? rs * 0.1f : inf * rs * 0.03f;
                        // The constant 0.01 is subtracted from either updraft, so particles with
                        // small rs sink slowly.
                        particles[b + 4] = updraft - 0.01f;
                        // Position is integrated here, and tornadoDominant makes the wind branches
                        // below skip this particle.
                        particles[b] += particles[b + 3];
                        particles[b + 1] += particles[b + 4];
                        particles[b + 2] += particles[b + 5];
                        // Leaves spin faster the deeper they are in the zone: rotation speed 0.5
                        // at inf 0.5 adds 0.5 radians per tick.
                        if (isLeaf) particles[b + 13] += particles[b + 14] * inf * 2f;
                    }
                }
            }

            // ── Gale physics: directional burst + sine buffeting ──
            if (!tornadoDominant && isGale) {
                // Every gale sub-case sets velocity from the wind direction scaled by effSpeed, a
                // type multiplier and 0.05, then adds sine terms.
                if (isDust) {
                    if (isSnowflake) {
                        // Snowflakes: strong wind direction + boosted sine drift
                        float speedMult = 5.0f + galeFactor * 4.0f;
                        // Example: effSpeed 2 and wind direction (1, 0) give speedMult 9 and vx =
                        // 2 * 9 * 0.05 = 0.9 blocks per tick.
                        particles[b + 3] = windDirX * effSpeed * speedMult * 0.05f;
                        particles[b + 5] = windDirZ * effSpeed * speedMult * 0.05f;
                        float flutter = 0.005f;
                        // Vertical speed stays between -0.017 and -0.007, so snowflakes always
                        // sink during a gale.
                        particles[b + 4] = -0.012f + FastMath.sin(age * 0.3f) * flutter;
                        float wobX = FastMath.sin(age * 0.5f) * 0.02f;
                        float wobZ = FastMath.cos(age * 0.6f) * 0.02f;
                        particles[b] += particles[b + 3] + wobX;
                        particles[b + 1] += particles[b + 4];
                        particles[b + 2] += particles[b + 5] + wobZ;
                    } else {
                        // Dust: strong wind direction (horizontal) + layered sine noise
                        float speedMult = 8.0f + galeFactor * 6.0f;
                        // Example: effSpeed 2 and direction (1, 0) give speedMult 14 and vx = 1.4
                        // blocks per tick.
                        particles[b + 3] = windDirX * effSpeed * speedMult * 0.05f;
                        particles[b + 5] = windDirZ * effSpeed * speedMult * 0.05f;
                        // Vertical bobbing
                        particles[b + 4] = -0.1f + FastMath.sin(age * 0.8f) * 0.2f;
                        // Lateral buffeting — fast side-to-side
                        float noiseX = FastMath.sin(age * 0.7f) * 0.03f + FastMath.sin(age * 1.9f) * 0.015f;
                        float noiseZ = FastMath.cos(age * 0.9f) * 0.025f + FastMath.cos(age * 2.3f) * 0.01f;
                        particles[b] += particles[b + 3] + noiseX;
                        // Stored vertical velocity spans -0.3 to 0.1, but only 5% is applied, so
                        // dust moves between -0.015 and 0.005 blocks per tick.
                        particles[b + 1] += particles[b + 4] * 0.05f;
                        particles[b + 2] += particles[b + 5] + noiseZ;
                    }
                } else if (isLeaf) {
                    // Leaves: wind direction + spiral + vertical buffeting
                    float speedMult = 4.0f + galeFactor * 3.0f;
                    // Example: effSpeed 2 gives galeFactor 1, speedMult 7 and 0.7 blocks per tick
                    // along the wind.
                    particles[b + 3] = windDirX * effSpeed * speedMult * 0.05f;
                    particles[b + 5] = windDirZ * effSpeed * speedMult * 0.05f;
                    // Lateral spiral/tumble — perpendicular to wind
                    float perpX = -windDirZ, perpZ = windDirX;
                    // The spiral grows with galeFactor: from 0.025 at effSpeed 1.5 up to 0.15 at
                    // the cap.
                    float spiralAmt = 0.05f * galeFactor;
                    float spiral = FastMath.sin(age * 0.4f) * spiralAmt;
                    particles[b + 3] += perpX * spiral;
                    particles[b + 5] += perpZ * spiral;
                    // Vertical buffeting — leaves bob and tumble
                    particles[b + 4] = FastMath.sin(age * 0.15f) * 0.02f * galeFactor - 0.015f;
                    particles[b] += particles[b + 3];
                    particles[b + 1] += particles[b + 4];
                    particles[b + 2] += particles[b + 5];
                    // Spin — leaves drift/twist
                    particles[b + 13] += particles[b + 14] * 0.3f * galeFactor;
                } else {
                    // Type 2 particles: blow in wind direction
                    float speedMult = 5.0f + galeFactor * 4.0f;
                    // This branch handles type code 2.0, the only code outside both the dust and
                    // the leaf ranges.
                    particles[b + 3] = windDirX * effSpeed * speedMult * 0.05f;
                    particles[b + 5] = windDirZ * effSpeed * speedMult * 0.05f;
                    particles[b + 4] = FastMath.sin(age * 0.12f) * 0.01f * galeFactor;
                    particles[b] += particles[b + 3];
                    particles[b + 1] += particles[b + 4];
                    particles[b + 2] += particles[b + 5];
                }
            // ── Moderate wind physics: noticeable drift + gentle buffeting ──
            } else if (!tornadoDominant && isModerate) {
                // Same structure as the gale tier with smaller multipliers, and wobble scaled by
                // modFactor so it fades toward the bottom of the band.
                if (isDust) {
                    if (isSnowflake) {
                        // Snowflakes: moderate wind drift
                        float speedMult = 1.5f + modFactor * 1.5f;
                        // Example: effSpeed 1.0 gives modFactor 0.5, speedMult 2.25 and 0.1125
                        // blocks per tick along the wind.
                        particles[b + 3] = windDirX * effSpeed * speedMult * 0.05f;
                        particles[b + 5] = windDirZ * effSpeed * speedMult * 0.05f;
                        float flutter = 0.004f;
                        particles[b + 4] = -0.008f + FastMath.sin(age * 0.2f) * flutter;
                        float wobX = FastMath.sin(age * 0.35f) * 0.008f * modFactor;
                        float wobZ = FastMath.cos(age * 0.4f) * 0.006f * modFactor;
                        particles[b] += particles[b + 3] + wobX;
                        particles[b + 1] += particles[b + 4];
                        particles[b + 2] += particles[b + 5] + wobZ;
                    } else {
                        // Dust: moderate drift + light sine buffeting
                        float speedMult = 2.0f + modFactor * 2.0f;
                        particles[b + 3] = windDirX * effSpeed * speedMult * 0.05f;
                        particles[b + 5] = windDirZ * effSpeed * speedMult * 0.05f;
                        // Vertical speed ranges from -0.011 to 0.005, so moderate-wind dust drifts
                        // slightly downward on average.
                        float bob = FastMath.sin(age * 0.5f) * 0.008f + -0.003f;
                        particles[b + 4] = bob;
                        // Light lateral wobble
                        float noiseX = FastMath.sin(age * 0.5f) * 0.01f * modFactor;
                        float noiseZ = FastMath.cos(age * 0.6f) * 0.008f * modFactor;
                        particles[b] += particles[b + 3] + noiseX;
                        particles[b + 1] += particles[b + 4];
                        particles[b + 2] += particles[b + 5] + noiseZ;
                    }
                } else if (isLeaf) {
                    // Leaves: moderate wind drift + light tumble
                    float speedMult = 1.5f + modFactor * 1.5f;
                    // Leaves share the snowflake multiplier here but sink at a fixed 0.02 per tick
                    // with small sine bobbing.
                    particles[b + 3] = windDirX * effSpeed * speedMult * 0.05f;
                    particles[b + 5] = windDirZ * effSpeed * speedMult * 0.05f;
                    // Light lateral oscillation
                    float perpX = -windDirZ, perpZ = windDirX;
                    // Side sway is perpendicular to the wind, like the gale spiral, but at most
                    // 0.02 * modFactor.
                    float sway = FastMath.sin(age * 0.25f) * 0.02f * modFactor;
                    particles[b + 3] += perpX * sway;
                    particles[b + 5] += perpZ * sway;
                    particles[b + 4] = FastMath.sin(age * 0.12f) * 0.008f * modFactor - 0.02f;
                    particles[b] += particles[b + 3];
                    particles[b + 1] += particles[b + 4];
                    particles[b + 2] += particles[b + 5];
                    // Gentle rotation
                    particles[b + 13] += particles[b + 14] * 0.12f * modFactor;
                } else {
                    // Type 2 particles: gentle drift
                    float speedMult = 2.0f + modFactor * 1.5f;
                    // Example: effSpeed 1.0 gives speedMult 2.75 and 0.1375 blocks per tick along
                    // the wind.
                    particles[b + 3] = windDirX * effSpeed * speedMult * 0.05f;
                    particles[b + 5] = windDirZ * effSpeed * speedMult * 0.05f;
                    particles[b + 4] = FastMath.sin(age * 0.08f) * 0.006f * modFactor;
                    particles[b] += particles[b + 3];
                    particles[b + 1] += particles[b + 4];
                    particles[b + 2] += particles[b + 5];
                }
            // ── Light wind / calm physics: gentle drift, no lateral buffeting ──
            } else if (!tornadoDominant) {
                // Movement speed scales with wind strength — 0 wind = no horizontal drift
                // Leaves: gentle drift
                // Dust: subtle drift
                float speedMult = isDust ? 0.3f : (isLeaf ? 0.15f : 0.2f);
                // Example: effSpeed 0.5 and direction (1, 0) give dust 0.5 * 0.3 * 0.08 = 0.012
                // blocks per tick; at effSpeed 0 there is no horizontal drift.
                particles[b + 3] = windDirX * effSpeed * speedMult * 0.08f;
                particles[b + 5] = windDirZ * effSpeed * speedMult * 0.08f;
                // Gentle vertical sine motion — just enough life
                if (isDust) {
                    // The sine terms are added on top of the wind drift set just above.
                    if (isSnowflake) {
                        // Snowflakes: subtle sine drift, overall downward
                        particles[b + 4] = FastMath.sin(age * 0.1f) * 0.002f - 0.006f;
                        // Slight horizontal sine for lazy flutter
                        particles[b + 3] += FastMath.sin(age * 0.07f) * 0.002f;
                    } else {
                        // Plain dust only bobs by ±0.003 with no net sinking.
                        particles[b + 4] = FastMath.sin(age * 0.15f) * 0.003f;
                    }
                } else if (isLeaf) {
                    // Leaves get a ±0.004 sway along x only and sink at 0.011 to 0.019 blocks per
                    // tick.
                    particles[b + 3] += FastMath.sin(age * 0.08f) * 0.004f;
                    particles[b + 4] = FastMath.sin(age * 0.06f) * 0.004f - 0.015f;
                    // Rotation speed spans ±1, so light-wind leaves turn at most 0.03 radians per
                    // tick.
                    particles[b + 13] += particles[b + 14] * 0.03f;
                } else {
                    // Type 2 particles: tiny vertical sine
                    particles[b + 4] = FastMath.sin(age * 0.04f) * 0.002f;
                }
                // Shared integration step for every light-wind sub-case.
                particles[b] += particles[b + 3];
                particles[b + 1] += particles[b + 4];
                particles[b + 2] += particles[b + 5];
            }

            // ── Distance cull ──
            double dx = particles[b] - camX, dy = particles[b + 1] - camY, dz = particles[b + 2] - camZ;
            // Cull radius is squared to match the squared distance; it includes height, so
            // particles rising or sinking far from the player are also removed.
            if (dx * dx + dy * dy + dz * dz > cullDist * cullDist) { compact(i); continue; }

            // ── Roof check: remove particles under the surface column at their position ──
            int roofY = HeightmapCache.getTopY((int) Math.floor(particles[b]), (int) Math.floor(particles[b + 2]));
            // A particle more than one block below the column top at its position is removed,
            // which also clears particles pushed under roofs or into terrain.
            if (roofY > particles[b + 1] + 1f) { compact(i); continue; }
        }

        // ── Spawn new particles ──
        // Suppressed while an intense blizzard is active.
        boolean suppressSpawn = BlizzardManager.isEnabled() && BlizzardManager.getIntensity() > 0.5f;
        // Returning here also skips the cooldown countdown and the tornado spawning further down
        // this method.
        if (suppressSpawn || effSpeed < 0.15f) return;

        // Pre-decrement from 0 gives -1, so the first tick that passes the checks spawns at once.
        if (--spawnCooldown <= 0) {
            // Cooldown: Gale=1, Moderate=3, Light=inverse speed, floored at 8 ticks
            int toSpawn;
            if (isGale) {
                // Gale spawns 8 to 13 particles every tick.
                spawnCooldown = 1;
                toSpawn = 8 + RAND.nextInt(6);
            } else if (isModerate) {
                spawnCooldown = 3;
                toSpawn = 3 + RAND.nextInt(3);
            } else {
                // Light Wind — floor cooldown so high effSpeed doesn't flood particle buffer
                // At effSpeed=0.2: cooldown=100 tick
                // At effSpeed=0.5: cooldown=40 tick
                // At effSpeed=1.0: cooldown=20 tick
                spawnCooldown = Math.max(8, (int)(20f / Math.max(effSpeed, 0.1f)));
                // With spawning stopped below effSpeed 0.15, the light-wind cooldown runs from 133
                // ticks at 0.15 down to 28 just below 0.7.
                toSpawn = 1 + RAND.nextInt(2);
                // Boost spawn count when a gust is active
                if (WeatherManager.getGustStrength() > 0.15f) {
                    // Gusts raise light-wind spawns from 1-2 to 3-4 per batch.
                    toSpawn = 3 + RAND.nextInt(2);
                }
            }

            // toSpawn is only an upper bound: spawnParticle may return without adding a particle,
            // and the count < MAX test stops writes past the array end.
            for (int s = 0; s < toSpawn && count < MAX; s++) {
                spawnParticle(mc, camX, camY, camZ, isWindy, isGale);
            }
        }

        // ── Tornado suction particles ──
        // Spawn particles around tornado base that will be picked up by rotation
        if (TornadoManager.isActive() && TornadoManager.getStrength() > 0.1f
                && count < MAX - 10) {
            // Extra dust spawns in a ring around an active tornado when the camera is inside its
            // deform radius.
            float tpx = TornadoManager.getPosX(), tpz = TornadoManager.getPosZ();
            float torDist = TornadoManager.distanceToCamera();
            float maxR = TornadoManager.getCloudDeformRadius();
            if (torDist < maxR) {
                float baseR = TornadoManager.getBaseRadius();
                // Between 3 and 6 extra particles per tick, limited again by count < MAX inside
                // the loop.
                int extra = 3 + RAND.nextInt(4);
                for (int s = 0; s < extra && count < MAX; s++) {
                    float ang = RAND.nextFloat() * 6.283f;
                    // Radius starts at baseR + 3 and reaches baseR + 3 + maxR / 2, so new
                    // particles begin in the far branch of the radial force.
                    float rad = baseR + 3f + RAND.nextFloat() * (maxR * 0.5f);
                    float sx = tpx + FastMath.cos(ang) * rad;
                    float sz = tpz + FastMath.sin(ang) * rad;
                    int topY = HeightmapCache.getTopY((int) Math.floor(sx), (int) Math.floor(sz));
                    // Height is 0.5 to 10.5 blocks above the column top, which also passes the
                    // roof check in the next tick.
                    float sy = topY + 0.5f + RAND.nextFloat() * 10f;
                    // Written directly in the same 16-float layout spawnParticle uses, with zero
                    // velocity so the tornado forces set the motion.
                    int b2 = count * PF;
                    particles[b2] = sx; particles[b2+1] = sy; particles[b2+2] = sz;
                    particles[b2+3] = 0; particles[b2+4] = 0; particles[b2+5] = 0;
                    // A 20 to 60 tick life keeps these particles short-lived compared with
                    // wind-spawned ones.
                    particles[b2+6] = 0; particles[b2+7] = 20 + RAND.nextFloat() * 40;
                    particles[b2+8] = 0.3f + RAND.nextFloat() * 0.5f;
                    particles[b2+9] = sx; particles[b2+10] = sy; particles[b2+11] = sz;
                    particles[b2+12] = 0; // dust
                    particles[b2+13] = RAND.nextFloat() * 6.28f;
                    // Rotation speed is ±0.1, a tenth of the range spawnParticle uses.
                    particles[b2+14] = (RAND.nextFloat() - 0.5f) * 0.2f;
                    particles[b2+15] = 0;
                    count++;
                }
            }
        }
    }

    /**
     * Removes slot index by copying the last particle over it, which is O(1) but changes order;
     * tick's backward loop depends on this.
     */
    private static void compact(int index) {
        // When the removed particle is already last, decrementing count is enough.
        if (index < count - 1)
            System.arraycopy(particles, (count - 1) * PF, particles, index * PF, PF);
        count--;
    }

    /**
     * Adds at most one particle at slot count; callers must ensure count < MAX first.
     */
    private static void spawnParticle(class_310 mc, double camX, double camY, double camZ,
                                       boolean isWindy, boolean isGale) {
        // Windward side: upwind = opposite wind direction (offset by PI)
        float windAngle = WeatherManager.getWindAngle();
        // Narrower cone at light winds, wide at gale for scattered directionality
        float coneWidth = isGale ? 2.0f : (isWindy ? 1.5f : 1.05f);
        // Offset by PI from windAngle, then spread by up to half the cone each way: a gale cone of
        // 2.0 gives ±1 radian.
        float spawnAngle = windAngle + (float) Math.PI + (RAND.nextFloat() - 0.5f) * coneWidth;
        // Gale: wider spawn range, Moderate: medium, Light: tighter
        float spawnDist = isGale
            ? 8f + RAND.nextFloat() * 12f
            : (isWindy ? 10f + RAND.nextFloat() * 10f : 15f + RAND.nextFloat() * 5f);
        // Spawn distance is 8-20 blocks in a gale, 10-20 in moderate wind and 15-20 in light wind.
        float px = (float) camX + FastMath.cos(spawnAngle) * spawnDist;
        float pz = (float) camZ + FastMath.sin(spawnAngle) * spawnDist;
        // Vertical spawn ranges relative to player eye height
        // Gale: widest vertical distribution
        float py = isGale
            ? (float) camY - 4f + RAND.nextFloat() * 12f
            : (isWindy ? (float) camY - 3f + RAND.nextFloat() * 10f
                      : (float) camY - 3f + RAND.nextFloat() * 8f);

        // Skip if spawn point is roofed
        int topY = HeightmapCache.getTopY((int) Math.floor(px), (int) Math.floor(pz));
        // A roofed spot produces no particle and is not retried, so roofed areas lower the real
        // spawn count.
        if (topY > py + 1f) return;

        // Near-leaf check on world blocks below the surface: nearby leaves make leaf
        // particles more weighted to spawn.
        boolean nearLeaves = false;
        // Scans a 5x5 area at one height for class_2397 blocks; only the light-wind branch below
        // reads the result.
        if (!isGale) {
            // One block below the top height of the spawn column, reused for all 25 columns.
            int checkY = topY - 1;
            outer:
            for (int dx = -2; dx <= 2; dx++)
                for (int dz = -2; dz <= 2; dz++) {
                    MPOS.method_10103((int) Math.floor(px) + dx, checkY, (int) Math.floor(pz) + dz);
                    if (mc.field_1687.method_8320(MPOS).method_26204() instanceof class_2397) {
                        nearLeaves = true; break outer;
                    }
                }
        }

        // One roll picks the type: light wind with nearby leaves gives 35% dust, 55% leaves and
        // 10% type 2.
        float typeRoll = RAND.nextFloat();
        float type;
        if (isGale) {
            // Gale: 65% dust + 25% leaves + 10% type 2
            type = typeRoll < 0.65f ? 0 : (typeRoll < 0.90f ? 1.0f + RAND.nextInt(5) * 0.1f : 2.0f);
        } else if (isWindy) {
            // Moderate: 65% dust + 25% leaves + 10% type 2
            type = typeRoll < 0.65f ? 0 : (typeRoll < 0.90f ? 1.0f + RAND.nextInt(5) * 0.1f : 2.0f);
        } else {
            // Light Wind: more leaves when near leaf blocks, otherwise mostly dust
            if (nearLeaves) {
                type = typeRoll < 0.35f ? 0 : (typeRoll < 0.90f ? 1.0f + RAND.nextInt(5) * 0.1f : 2.0f);
            } else {
                // Without nearby leaves: 75% dust, 18% leaves and 7% type 2.
                type = typeRoll < 0.75f ? 0 : (typeRoll < 0.93f ? 1.0f + RAND.nextInt(5) * 0.1f : 2.0f);
            }
        }
        float leafColorPacked = 0f;
        boolean isLeaf = type >= 0.5f && type < 1.95f;
        // MPOS is overwritten here, so the block scan above must finish before this biome lookup.
        MPOS.method_10103((int) px, (int) py, (int) pz);
        class_1959 spawnBiome = BiomeCache.get(mc.field_1687, MPOS).comp_349();

        if (isLeaf) {
            // Color: pack foliage RGB as single float (r*65536 + g*256 + b)
            int foliage = spawnBiome.method_8698();
            // Splits method_8698 into 8-bit red, green and blue channels.
            int r = (foliage >> 16) & 0xFF, g = (foliage >> 8) & 0xFF, b = foliage & 0xFF;
            // The largest value, 16777215, fits exactly in a float's 24-bit significand, so the
            // shader can recover each channel without rounding.
            leafColorPacked = r * 65536f + g * 256f + b;
        }

        // Check for cold biome — snowflakes instead of dust
        boolean isColdBiome = false;
        // Only dust can turn into snowflakes, when method_8712 of the spawn biome is below 0.15.
        if (type < 0.5f) {
            isColdBiome = spawnBiome.method_8712() < 0.15f;
            if (isColdBiome) {
                type = 0.2f; // subtype for snowflake dust
            }
        }

        float scale;
        if (type < 0.5f) {
            if (isColdBiome) {
                // Snowflakes in cold biomes — larger than regular dust
                scale = 0.06f + RAND.nextFloat() * 0.06f;
            } else {
                // Regular ground dust
                scale = 0.04f + RAND.nextFloat() * 0.04f;
            }
        } else if (type < 1.95f) {
            // Leaves: 0.12-0.22 — large, clearly visible as leaves
            scale = 0.12f + RAND.nextFloat() * 0.1f;
        } else {
            // Type 2: 0.03-0.06 — smallest particles
            scale = 0.03f + RAND.nextFloat() * 0.03f;
        }
        // Max age — Gale particles move fast and live shortest, Light Wind ones longest
        int maxAge = isGale ? 60 + RAND.nextInt(60) : (isWindy ? 120 + RAND.nextInt(100) : 200 + RAND.nextInt(200));

        // The new particle starts with previous position equal to current position, so the first
        // render does not interpolate from stale data.
        int b = count * PF;
        particles[b] = px; particles[b + 1] = py; particles[b + 2] = pz;
        particles[b + 3] = 0; particles[b + 4] = 0; particles[b + 5] = 0;
        particles[b + 6] = 0; particles[b + 7] = maxAge; particles[b + 8] = scale;
        particles[b + 9] = px; particles[b + 10] = py; particles[b + 11] = pz;
        particles[b + 12] = type;
        particles[b + 13] = RAND.nextFloat() * 6.28f; // random rotation angle
        particles[b + 14] = (RAND.nextFloat() - 0.5f) * 2f; // rotation speed
        // leaf color (packed foliage RGB, 0 for dust)
        particles[b + 15] = leafColorPacked;
        // Incremented last, so the slot becomes live only after every field is written.
        count++;
    }

    // ═══════════════════════════════════════════════════════════
    //  GPU rendering
    // ═══════════════════════════════════════════════════════════

    public static void render(WorldRenderContext context) {
        // Nothing is drawn, and no GPU objects are built, while the pool is empty.
        if (count == 0) return;
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null) return;

        // The shader is loaded on first use; if loading fails, the method returns and tries again
        // on the next frame.
        if (shader == null) {
            shader = ShaderProgram.load(
                "assets/votiveweather/shaders/wind_particle.vsh",
                "assets/votiveweather/shaders/wind_particle.fsh",
                "in_vertex", "in_pos", "in_ageNorm", "in_scale", "in_type", "in_rotation", "in_leafColor");
            if (shader == null) return;
        }
        // Built after the shader succeeds; a failed load leaves the id at 0 and is retried on the
        // next frame.
        if (leafAtlasTexId == 0) initLeafAtlas();
        // Both renderers are created together, so testing leafRenderer alone is enough.
        if (leafRenderer == null) {
            leafRenderer = new InstancedParticleRenderer(IF);
            // Attribute sizes 3+1+1+1+1+1 add up to IF floats per instance.
            leafRenderer.initGL(3, 1, 1, 1, 1, 1);
            dustRenderer = new InstancedParticleRenderer(IF);
            dustRenderer.initGL(3, 1, 1, 1, 1, 1);
        }

        // ── Upload: split by type ──
        float t = context.tickCounter().method_60637(true);
        // Position is interpolated between previous and current tick positions: previous x 10,
        // current 11.4 and t 0.5 give 10.7.
        int leafCount = 0, dustCount = 0;
        for (int i = 0; i < count; i++) {
            int b = i * PF;
            float type = particles[b + 12];
            // Interpolate position between tick positions for smooth rendering
            float ix = particles[b + 9] + (particles[b] - particles[b + 9]) * t;
            float iy = particles[b + 10] + (particles[b + 1] - particles[b + 10]) * t;
            float iz = particles[b + 11] + (particles[b + 2] - particles[b + 11]) * t;
            // Age divided by max age gives the 0-to-1 value sent to the shader.
            float ageNorm = particles[b + 6] / particles[b + 7];
            // Codes below 0.5 (dust and snowflakes) go to the dust buffer; leaves and type 2.0 go
            // to the leaf buffer.
            if (type < 0.5f) {
                int o = dustCount * IF;
                dustGpu[o] = ix; dustGpu[o + 1] = iy; dustGpu[o + 2] = iz;
                dustGpu[o + 3] = ageNorm; dustGpu[o + 4] = particles[b + 8];
                dustGpu[o + 5] = type;
                dustGpu[o + 6] = particles[b + 13]; // rotation angle
                dustGpu[o + 7] = particles[b + 15]; // leaf color
                dustCount++;
            } else {
                // Type 2.0 particles are drawn in the leaf pass with the atlas bound.
                int o = leafCount * IF;
                leafGpu[o] = ix; leafGpu[o + 1] = iy; leafGpu[o + 2] = iz;
                leafGpu[o + 3] = ageNorm; leafGpu[o + 4] = particles[b + 8];
                leafGpu[o + 5] = type;
                leafGpu[o + 6] = particles[b + 13];
                leafGpu[o + 7] = particles[b + 15];
                leafCount++;
            }
        }

        // Camera position, right and up vectors are passed so the shader can orient the quads; the
        // right and up vectors come from WeatherRenderPipeline.
        class_243 cam = context.camera().method_19326();
        shader.use();
        shader.setMatrix4("u_mvp", WeatherRenderPipeline.sharedMVP);
        shader.setVec3("u_camera_pos", (float) cam.field_1352, (float) cam.field_1351, (float) cam.field_1350);
        shader.setVec3("u_camera_right",
            WeatherRenderPipeline.camRightX,
            WeatherRenderPipeline.camRightY,
            WeatherRenderPipeline.camRightZ);
        shader.setVec3("u_camera_up",
            WeatherRenderPipeline.camUpX,
            WeatherRenderPipeline.camUpY,
            WeatherRenderPipeline.camUpZ);
        // Brightness is floored at 0.15 so particles stay visible at night.
        float skyBrightness = Math.max(0.15f, WeatherRenderPipeline.skyBrightness);
        float sunY = WeatherRenderPipeline.sunDirY;
        float sunXZ = WeatherRenderPipeline.sunDirXZ;
        shader.setFloat("u_sky_brightness", skyBrightness);
        // The horizontal sun component goes into x with z fixed at 0.
        shader.setVec3("u_sun_direction", sunXZ, sunY, 0.0f);
        // Matches the texture unit made active before binding the atlas in the leaf pass.
        shader.setInt("u_leaf_atlas", 0);
        RenderSystem.enableDepthTest();
        // Depth is tested but not written, so overlapping translucent particles do not hide each
        // other.
        RenderSystem.depthMask(false);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableCull(); // double-sided — visible from both sides

        // Pass 1: Leaves (textured quads)
        if (leafCount > 0) {
            // Unit 0 is what u_leaf_atlas was set to above.
            GL13.glActiveTexture(GL13.GL_TEXTURE0);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, leafAtlasTexId);
            // Only the first leafCount instances are uploaded; stale data past that index is
            // ignored.
            leafRenderer.upload(leafGpu, leafCount);
            leafRenderer.draw();
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
        }

        // Pass 2: Dust (additive blending)
        if (dustCount > 0) {
            // Additive blending makes overlapping dust brighter instead of covering it; the
            // default function is restored afterwards.
            RenderSystem.blendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE);
            dustRenderer.upload(dustGpu, dustCount);
            dustRenderer.draw();
            RenderSystem.defaultBlendFunc();
        }

        // The method ends with depth writes off and culling disabled.
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
    }
}
