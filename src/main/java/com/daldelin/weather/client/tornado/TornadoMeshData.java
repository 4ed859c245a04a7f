/*
 * Loads five binary tornado meshes from the classpath into Mesh objects, checking each file's
 * length against its header and each index against the vertex count. loaded becomes true only when
 * all five succeed; otherwise the getters may return null, and a later loadAll call reloads all
 * five. A Mesh keeps the parsed arrays and copies them into new off-heap buffers on request.
 */
package com.daldelin.weather.client.tornado;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import org.lwjgl.system.MemoryUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class TornadoMeshData {

    private static final Logger LOGGER = LoggerFactory.getLogger("DaldelinWeather");
    private static final String MESH_PATH = "assets/votiveweather/meshes/";

    /**
     * vertices is interleaved, with floatsPerVert floats per vertex, and indices refers to those
     * vertices by position.
     */
    public static final class Mesh {
        public final float[] vertices;
        public final int[] indices;
        public final int vertCount;
        public final int indexCount;
        public final int floatsPerVert;

        Mesh(float[] vertices, int[] indices, int vertCount, int indexCount, int floatsPerVert) {
            this.vertices = vertices;
            this.indices = indices;
            this.vertCount = vertCount;
            this.indexCount = indexCount;
            this.floatsPerVert = floatsPerVert;
        }

        /** Returns flat float buffer suitable for glBufferData(GL_ARRAY_BUFFER, ...) */
        public FloatBuffer toVertexBuffer() {
            // MemoryUtil.memAllocFloat allocates outside the Java heap, so the caller must release
            // the buffer with MemoryUtil.memFree. flip leaves position 0 and the limit at the
            // length, ready for reading.
            FloatBuffer buf = MemoryUtil.memAllocFloat(vertices.length);
            buf.put(vertices).flip();
            return buf;
        }

        /** Returns index buffer suitable for glBufferData(GL_ELEMENT_ARRAY_BUFFER, ...) */
        public IntBuffer toIndexBuffer() {
            // Each call allocates a fresh off-heap buffer that the caller must free, as with
            // toVertexBuffer.
            IntBuffer buf = MemoryUtil.memAllocInt(indices.length);
            buf.put(indices).flip();
            return buf;
        }
    }

    // ── Loaded meshes ────────────────────────────────────────────────────────────
    private static Mesh mainCone;
    private static Mesh outerShell;
    private static Mesh foamWhirl;
    private static Mesh windTrails;
    private static Mesh glowSphere;

    private static boolean loaded = false;

    private TornadoMeshData() {}

    /**
     * Loads all tornado meshes from JAR resources.
     */
    public static void loadAll() {
        // After a full success, repeat calls return at once; a partial failure leaves loaded
        // false, so the next call loads again.
        if (loaded) return;

        mainCone = loadMesh("tornado_main.mesh");
        outerShell = loadMesh("tornado_outer.mesh");
        foamWhirl = loadMesh("tornado_foam.mesh");
        windTrails = loadMesh("tornado_trails.mesh");
        glowSphere = loadMesh("tornado_glow.mesh");

        loaded = mainCone != null && outerShell != null && foamWhirl != null
                && windTrails != null && glowSphere != null;

        if (loaded) {
            LOGGER.info("[TornadoMeshData] Loaded all LiS tornado meshes:");
            logMesh("  main cone", mainCone);
            logMesh("  outer shell", outerShell);
            logMesh("  foam whirl", foamWhirl);
            logMesh("  wind trails", windTrails);
            logMesh("  glow sphere", glowSphere);
        } else {
            LOGGER.error("[TornadoMeshData] Failed to load one or more tornado meshes");
        }
    }

    public static boolean isLoaded() {
        return loaded;
    }

    public static Mesh getMainCone()   { return mainCone; }
    public static Mesh getOuterShell() { return outerShell; }
    public static Mesh getFoamWhirl()  { return foamWhirl; }
    public static Mesh getWindTrails() { return windTrails; }
    public static Mesh getGlowSphere() { return glowSphere; }

    // ── Binary mesh loading ──────────────────────────────────────────────────────
    // Format (little-endian):
    //   - vertCount int (4 bytes)
    //   - indexCount int (4 bytes)
    //   - floatsPerVert int (4 bytes)
    //   - float[] vertices (vertCount * floatsPerVert)
    //   - int[] indices (indexCount)

    private static Mesh loadMesh(String filename) {
        String path = MESH_PATH + filename;
        try (InputStream is = TornadoMeshData.class.getClassLoader().getResourceAsStream(path)) {
            if (is == null) {
                LOGGER.error("[TornadoMeshData] Mesh not found: {}", path);
                return null;
            }

            byte[] raw = is.readAllBytes();
            // The header and body are read little-endian, following the format described above.
            ByteBuffer bb = ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN);

            // header
            int vertCount     = bb.getInt();
            int indexCount    = bb.getInt();
            int floatsPerVert = bb.getInt();

            // validate size
            int expectedBytes = 12 + vertCount * floatsPerVert * 4 + indexCount * 4;
            if (raw.length != expectedBytes) {
                LOGGER.error("[TornadoMeshData] {}: size mismatch (expected {}, got {})",
                        filename, expectedBytes, raw.length);
                return null;
            }

            // vertices
            float[] vertices = new float[vertCount * floatsPerVert];
            for (int i = 0; i < vertices.length; i++) {
                vertices[i] = bb.getFloat();
            }

            // indices
            int[] indices = new int[indexCount];
            for (int i = 0; i < indexCount; i++) {
                indices[i] = bb.getInt();
            }

            // validate indices
            for (int i = 0; i < indexCount; i++) {
                // Rejects any index outside 0..vertCount-1, so every returned index names an
                // existing vertex.
                if (indices[i] < 0 || indices[i] >= vertCount) {
                    LOGGER.error("[TornadoMeshData] {}: index {} out of range (vert count {})",
                            filename, indices[i], vertCount);
                    return null;
                }
            }

            return new Mesh(vertices, indices, vertCount, indexCount, floatsPerVert);

        } catch (IOException e) {
            // Read errors are logged with the exception and yield null, like a missing or
            // malformed file.
            LOGGER.error("[TornadoMeshData] Failed to load {}", filename, e);
            return null;
        }
    }

    private static void logMesh(String label, Mesh m) {
        if (m == null) return;
        // The triangle count treats indices as a plain triangle list: 300 indices are logged as
        // 100 tris.
        LOGGER.info("{}  {} verts, {} tris, {} floats/vert",
                label, m.vertCount, m.indexCount / 3, m.floatsPerVert);
    }
}
