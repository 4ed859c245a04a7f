package com.daldelin.weather.client.cloud;

import com.daldelin.weather.client.DaldelinWeatherClient;

import java.nio.FloatBuffer;
import java.util.SplittableRandom;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL21;
import org.lwjgl.opengl.GL30;
import org.lwjgl.system.MemoryUtil;

/**
 * Generates two 3D noise textures on the CPU for cloud ray marching:
 * <ul>
 *   <li><b>Worley FBM</b> (128³, R channel) – cellular distance noise, usable for
 *       cloud-blob carving when thresholded.</li>
 *   <li><b>Perlin-Worley blend</b> (32³, R channel) – combines 3D value noise with
 *       inverted Worley cells. Provides soft micro-detail for erosion.</li>
 * </ul>
 * Textures are generated on a background daemon thread,
 * then uploaded to the GPU on the render thread when ready.
 */
public final class CloudNoiseGenerator {

    private CloudNoiseGenerator() {}

    // ── State ──
    // Note: These fields are only accessed from the render thread (ensureGenerated/destroy/getters).
    // The background generation thread writes to worleyData/detailData (volatile), which are read
    // only by the render thread. No synchronization is needed for worleyTexture/detailTexture.

    private static int worleyTexture;
    private static int detailTexture;
    private static boolean ready = false;
    private static boolean unsupported = false;

    // Default sizes (may be reduced if GPU max 3D texture size is smaller)
    private static final int WORLEY_SIZE_DEFAULT = 128;
    private static final int DETAIL_SIZE_DEFAULT = 32;

    private static int worleySize = WORLEY_SIZE_DEFAULT;
    private static int detailSize = DETAIL_SIZE_DEFAULT;

    // Async generation state
    private static volatile boolean computing = false;
    private static volatile float[] worleyData;
    private static volatile float[] detailData;

    /**
     * Lazily generates and uploads noise textures.
     * CPU work is offloaded to a background thread; GPU upload happens here on the render thread.
     * Safe to call every frame — only the first generation and the upload do real work.
     */
    public static void ensureGenerated() {
        // ready and unsupported are both terminal: once either is set this method does nothing,
        // and destroy() clears ready but never unsupported.
        if (ready || unsupported) return;

        // Phase 2: Background thread finished → upload to GPU (render thread only)
        if (worleyData != null && detailData != null) {
            // Both arrays are checked non-null first because the worker publishes worleyData
            // before detailData, so seeing only one means it is still mid-publish.
            worleyTexture = upload3DTexture(worleyData, worleySize);
            detailTexture = upload3DTexture(detailData, detailSize);
            // Dropping the arrays after upload releases the CPU copies; ready now gates every
            // later call.
            worleyData = null;
            detailData = null;
            ready = true;
            return;
        }

        // Phase 1: Kick off background generation
        if (!computing) {
            // Check GPU capability before starting generation
            int maxSize = GL11.glGetInteger(GL12.GL_MAX_3D_TEXTURE_SIZE);
            // The check is against the detail size, so a GPU limit between 32 and 127 still runs,
            // with a smaller Worley texture (e.g. limit 64 gives 64³ Worley and 32³ detail).
            if (maxSize < DETAIL_SIZE_DEFAULT) {
                DaldelinWeatherClient.LOGGER.warn(
                        "[CloudNoise] GPU max 3D texture size is {} — too small for cloud noise. Volumetric clouds disabled.",
                        maxSize);
                unsupported = true;
                return;
            }
            // Clamp sizes to the GPU limit
            worleySize = Math.min(WORLEY_SIZE_DEFAULT, maxSize);
            detailSize = Math.min(DETAIL_SIZE_DEFAULT, maxSize);
            if (worleySize < WORLEY_SIZE_DEFAULT) {
                DaldelinWeatherClient.LOGGER.info(
                        "[CloudNoise] GPU max 3D texture size {} — using reduced noise resolution {}",
                        maxSize, worleySize);
            }

            // Set before the thread starts so that the frames that follow, while generation runs,
            // do not spawn a second worker.
            computing = true;
            // Sizes are copied into locals so the worker never reads the mutable static fields.
            int wSize = worleySize;
            int dSize = detailSize;
            Thread thread = new Thread(() -> {
                float[] wd = generateWorleyFBMData(wSize);
                float[] dd = generatePerlinWorleyData(dSize);
                worleyData = wd;
                detailData = dd;
            }, "CloudNoise-Generator");
            // Daemon, so an unfinished generation does not keep the JVM alive on exit.
            thread.setDaemon(true);
            thread.start();
        }
    }

    /** Returns true if the GPU does not support 3D textures large enough for cloud noise. */
    public static boolean isUnsupported() { return unsupported; }

    public static int getWorleyTexture() { return worleyTexture; }
    public static int getDetailTexture() { return detailTexture; }
    public static boolean isReady() { return ready; }

    public static void destroy() {
        if (worleyTexture != 0) { GL11.glDeleteTextures(worleyTexture); worleyTexture = 0; }
        if (detailTexture != 0) { GL11.glDeleteTextures(detailTexture); detailTexture = 0; }
        ready = false;
        computing = false;
        worleyData = null;
        detailData = null;
    }

    // ══ Worley FBM (128³) ══
    // Octave-weighted: [0.625, 0.25, 0.125] at frequencies [4, 8, 16].
    // Low-frequency octave dominates → large distinct blobs.

    private static float[] generateWorleyFBMData(int size) {
        // Flat x-fastest layout, (z * size + y) * size + x, which matches the width/height/depth
        // order glTexImage3D expects.
        float[] data = new float[size * size * size];

        // 3 octaves: frequency doubles each octave
        final int[] freqs = {4, 8, 16};
        // Weights sum to 1.0 and each octave term lies in [0, 1], so fbm stays in [0, 1] apart
        // from float rounding.
        final float[] weights = {0.625f, 0.25f, 0.125f};

        // Fixed seed: every run produces the same texture.
        SplittableRandom rand = new SplittableRandom(42);

        // Pre-compute feature points for each octave
        float[][][] octavePoints = new float[3][][];
        for (int o = 0; o < 3; o++) {
            int numCells = freqs[o];
            int totalPoints = numCells * numCells * numCells;
            octavePoints[o] = new float[totalPoints][3];
            for (int i = 0; i < totalPoints; i++) {
                // Point i belongs to cell (cx, cy, cz) with i = (cx * n + cy) * n + cz;
                // worleyDistance rebuilds idx with the same order, so the two must change
                // together.
                int cx = i / (numCells * numCells);
                int cy = (i / numCells) % numCells;
                int cz = i % numCells;
                // Each feature point is jittered only within its own cell, so the 3×3×3
                // neighbourhood search always finds the nearest one.
                octavePoints[o][i][0] = (cx + rand.nextFloat()) / numCells;
                octavePoints[o][i][1] = (cy + rand.nextFloat()) / numCells;
                octavePoints[o][i][2] = (cz + rand.nextFloat()) / numCells;
            }
        }

        float invSize = 1.0f / size;
        for (int z = 0; z < size; z++) {
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    // Texel coordinates cover [0, 1 - 1/size]; 1.0 is never sampled, which keeps
                    // the wrap seam one texel wide.
                    float px = x * invSize;
                    float py = y * invSize;
                    float pz = z * invSize;

                    float fbm = 0f;
                    for (int o = 0; o < 3; o++) {
                        float dist = worleyDistance(px, py, pz, freqs[o], octavePoints[o]);
                        // Invert so cell centers are bright → blobs after thresholding
                        fbm += (1f - dist) * weights[o];
                    }
                    data[(z * size + y) * size + x] = Math.max(0f, Math.min(1f, fbm));
                }
            }
        }
        return data;
    }

    /**
     * Returns the distance to the nearest feature point, normalised to [0, 1], treating the unit
     * cube as periodic so the result tiles.
     */
    private static float worleyDistance(float px, float py, float pz, int numCells, float[][] points) {
        float minDist = Float.MAX_VALUE;
        // The clamp keeps a coordinate that rounds up to exactly 1.0 inside the last cell.
        int cellX = Math.min((int)(px * numCells), numCells - 1);
        int cellY = Math.min((int)(py * numCells), numCells - 1);
        int cellZ = Math.min((int)(pz * numCells), numCells - 1);

        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                for (int dz = -1; dz <= 1; dz++) {
                    // Adding numCells before the modulo keeps the index non-negative when dx is -1
                    // in cell 0.
                    int nx = (cellX + dx + numCells) % numCells;
                    int ny = (cellY + dy + numCells) % numCells;
                    int nz = (cellZ + dz + numCells) % numCells;
                    int idx = (nx * numCells + ny) * numCells + nz;
                    if (idx < points.length) {
                        float fpx = points[idx][0];
                        float fpy = points[idx][1];
                        float fpz = points[idx][2];

                        // When wrapping occurred (cell was out of bounds), adjust the point position
                        if (cellX + dx < 0) fpx -= 1.0f;
                        else if (cellX + dx >= numCells) fpx += 1.0f;
                        if (cellY + dy < 0) fpy -= 1.0f;
                        else if (cellY + dy >= numCells) fpy += 1.0f;
                        if (cellZ + dz < 0) fpz -= 1.0f;
                        else if (cellZ + dz >= numCells) fpz += 1.0f;

                        // Distance is measured to the shifted copy of a wrapped point, so texels
                        // near one face see points from the opposite face.
                        float ddx = px - fpx;
                        float ddy = py - fpy;
                        float ddz = pz - fpz;
                        float dist = (float) Math.sqrt(ddx * ddx + ddy * ddy + ddz * ddz);
                        if (dist < minDist) minDist = dist;
                    }
                }
            }
        }
        // Normalize by maximum possible distance inside a single cell (√3 * cellSize)
        float maxDist = 1.732f / numCells;
        // For numCells = 4, maxDist is 0.433; a point 0.2 away gives 0.46, and anything past
        // maxDist clamps to 1.
        return Math.min(1f, minDist / maxDist);
    }

    // ══ Perlin-Worley Blend (32³) ══
    // 50/50 blend: 3D value noise FBM (soft, puffy) + inverted Worley (cellular carving).
    // Used as the detail texture.

    private static float[] generatePerlinWorleyData(int size) {
        float[] data = new float[size * size * size];
        // A different fixed seed from the Worley FBM, so the two textures do not share feature
        // points.
        SplittableRandom rand = new SplittableRandom(137);

        // --- Worley component: 8³ feature points ---
        int numCells = 8;
        int totalPoints = numCells * numCells * numCells;
        float[][] points = new float[totalPoints][3];  // [idx][x,y,z]
        for (int i = 0; i < totalPoints; i++) {
            int cx = i / (numCells * numCells);
            int cy = (i / numCells) % numCells;
            int cz = i % numCells;
            points[i][0] = (cx + rand.nextFloat()) / numCells;
            points[i][1] = (cy + rand.nextFloat()) / numCells;
            points[i][2] = (cz + rand.nextFloat()) / numCells;
        }

        // --- Value noise component: permutation table ---
        int[] perm = new int[512];
        // Identity table shuffled below; the copy into 256..511 duplicates it, though hash() masks
        // every index with 255.
        for (int i = 0; i < 256; i++) perm[i] = i;
        // Knuth shuffle
        for (int i = 255; i > 0; i--) {
            int j = rand.nextInt(i + 1);
            int tmp = perm[i]; perm[i] = perm[j]; perm[j] = tmp;
        }
        System.arraycopy(perm, 0, perm, 256, 256);

        float invSize = 1.0f / size;
        for (int z = 0; z < size; z++) {
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    float px = x * invSize;
                    float py = y * invSize;
                    float pz = z * invSize;

                    // Value noise FBM at 3 octaves (frequencies 8, 16, 32)
                    float perlin = valueNoise3D(px * 8, py * 8, pz * 8, perm, 8) * 0.5f
                                 + valueNoise3D(px * 16, py * 16, pz * 16, perm, 16) * 0.3f
                                 + valueNoise3D(px * 32, py * 32, pz * 32, perm, 32) * 0.2f;

                    // Inverted single-octave Worley (8 cells)
                    float worley = 1f - worleyDistance(px, py, pz, numCells, points);

                    // 50/50 blend — Perlin adds soft curvature, Worley adds cavities
                    float value = perlin * 0.5f + worley * 0.5f;
                    // Both halves lie in [0, 1] (value-noise weights sum to 1.0), so the clamp
                    // only absorbs rounding.
                    data[(z * size + y) * size + x] = Math.max(0f, Math.min(1f, value));
                }
            }
        }
        return data;
    }

    private static float valueNoise3D(float x, float y, float z, int[] perm, int period) {
        // Lattice coordinates wrap at the given period so the noise tiles; floor keeps negative
        // inputs on the correct cell.
        int ix = Math.floorMod((int) Math.floor(x), period);
        int iy = Math.floorMod((int) Math.floor(y), period);
        int iz = Math.floorMod((int) Math.floor(z), period);
        int ix1 = (ix + 1) % period;
        int iy1 = (iy + 1) % period;
        int iz1 = (iz + 1) % period;
        // Fractional position inside the lattice cell, in [0, 1).
        float fx = x - (float) Math.floor(x);
        float fy = y - (float) Math.floor(y);
        float fz = z - (float) Math.floor(z);
        // Hermite smoothstep
        float u = fx * fx * (3 - 2 * fx);
        // 3f² − 2f³ has zero slope at 0 and 1, which hides the lattice grid lines.
        float v = fy * fy * (3 - 2 * fy);
        float w = fz * fz * (3 - 2 * fz);

        // Hash all 8 grid corners, interpolate across X, then Y, then Z
        float c000 = hash(perm, ix,   iy,   iz);
        float c100 = hash(perm, ix1,  iy,   iz);
        float c010 = hash(perm, ix,   iy1,  iz);
        float c110 = hash(perm, ix1,  iy1,  iz);
        float c001 = hash(perm, ix,   iy,   iz1);
        float c101 = hash(perm, ix1,  iy,   iz1);
        float c011 = hash(perm, ix,   iy1,  iz1);
        float c111 = hash(perm, ix1,  iy1,  iz1);

        float x00 = lerp(c000, c100, u);
        float x10 = lerp(c010, c110, u);
        float x01 = lerp(c001, c101, u);
        float x11 = lerp(c011, c111, u);
        float y0 = lerp(x00, x10, v);
        float y1 = lerp(x01, x11, v);
        return lerp(y0, y1, w);
    }

    private static float hash(int[] perm, int x, int y, int z) {
        // Nested permutation lookup gives a value in [0, 1]; ix+1 reaching 256 wraps to 0 through
        // the mask.
        return perm[(perm[(perm[x & 255] + y) & 255] + z) & 255] / 255.0f;
    }

    private static float lerp(float a, float b, float t) {
        return a + (b - a) * t;
    }

    // ══ GPU Upload ══

    private static int upload3DTexture(float[] data, int size) {
        // Off-heap buffer; it must be released in the finally block, since the GC does not free
        // it.
        FloatBuffer buf = MemoryUtil.memAllocFloat(data.length);
        try {
            // flip() sets the limit to the data length so LWJGL passes exactly size³ floats.
            buf.put(data).flip();
            // Unbind any pixel unpack buffer so glTexImage3D reads from client memory
            // instead of treating the data parameter as an offset into a bound PBO.
            GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, 0);
            // Reset unpack state to defaults in case it was changed elsewhere
            GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 4);
            // Non-default row length, image height or skip values would make GL read the flat
            // array with the wrong stride.
            GL11.glPixelStorei(GL11.GL_UNPACK_ROW_LENGTH, 0);
            GL11.glPixelStorei(GL12.GL_UNPACK_IMAGE_HEIGHT, 0);
            GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_ROWS, 0);
            GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_PIXELS, 0);
            GL11.glPixelStorei(GL12.GL_UNPACK_SKIP_IMAGES, 0);
            int tex = GL11.glGenTextures();
            GL11.glBindTexture(GL12.GL_TEXTURE_3D, tex);
            // Stored as 16-bit float, half the GPU memory of R32F; values in [0, 1] keep enough
            // precision.
            GL12.glTexImage3D(GL12.GL_TEXTURE_3D, 0, GL30.GL_R16F, size, size, size,
                    0, GL11.GL_RED, GL11.GL_FLOAT, buf);
            // A non-mipmapped minification filter is required because only level 0 is uploaded;
            // the default mipmap filter would leave the texture incomplete.
            GL11.glTexParameteri(GL12.GL_TEXTURE_3D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
            GL11.glTexParameteri(GL12.GL_TEXTURE_3D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
            // REPEAT lets the shader sample with coordinates outside [0, 1].
            GL11.glTexParameteri(GL12.GL_TEXTURE_3D, GL11.GL_TEXTURE_WRAP_S, GL11.GL_REPEAT);
            GL11.glTexParameteri(GL12.GL_TEXTURE_3D, GL11.GL_TEXTURE_WRAP_T, GL11.GL_REPEAT);
            GL11.glTexParameteri(GL12.GL_TEXTURE_3D, GL12.GL_TEXTURE_WRAP_R, GL11.GL_REPEAT);
            // Unbinding leaves the 3D target clear for whatever draws next.
            GL11.glBindTexture(GL12.GL_TEXTURE_3D, 0);
            return tex;
        } finally {
            MemoryUtil.memFree(buf);
        }
    }
}
