package com.daldelin.weather.client.render;

import com.mojang.blaze3d.systems.RenderSystem;

import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GLCapabilities;

/**
 * GPU memory statistics.
 *
 * <p>Two extension families are probed; a family is given up after repeated
 * failed queries.
 *
 * <ul>
 *   <li>{@code GL_NVX_gpu_memory_info} - used when its dedicated-memory query
 *       succeeds.
 *   <li>{@code GL_ATI_meminfo} - used otherwise, when exposed.
 * </ul>
 *
 * <p>Drivers exposing neither leave {@link #dedicatedMb()} and
 * {@link #freeMb()} at {@link #UNKNOWN}. Available memory is polled at most
 * every two seconds, since the query is a driver round-trip.
 */
public final class GpuMemory {
    private GpuMemory() {}

    /** Sentinel: the driver reports no figure. */
    public static final int UNKNOWN = -1;

    // GL_NVX_gpu_memory_info
    private static final int GPU_MEMORY_INFO_DEDICATED_VIDMEM_NVX = 0x9047;
    private static final int GPU_MEMORY_INFO_CURRENT_AVAILABLE_VIDMEM_NVX = 0x9049;

    // GL_ATI_meminfo
    private static final int TEXTURE_FREE_MEMORY_ATI = 0x87FC;

    /** Re-query interval for available memory. */
    private static final long POLL_NS = 2_000_000_000L;
    /** Consecutive failures after which the family is declared dead. */
    private static final int MAX_FAILURES = 3;

    private static final int KIND_UNRESOLVED = 0;
    private static final int KIND_NVX = 1;
    private static final int KIND_ATI = 2;
    private static final int KIND_NONE = 3;

    /**
     * Resolved once on the render thread; KIND_NONE is never left again.
     */
    private static int kind = KIND_UNRESOLVED;
    private static int dedicatedMb = UNKNOWN;
    private static int freeMb = UNKNOWN;
    private static int failures;
    private static long lastPollNs;

    // GL_ATI_meminfo writes four ints; the first is the free total in KiB.
    private static final int[] ATI = new int[4];

    /** Total dedicated VRAM in MiB, or {@link #UNKNOWN}. Queried once. */
    public static int dedicatedMb() {
        resolve();
        return dedicatedMb;
    }

    /** Currently available VRAM in MiB, or {@link #UNKNOWN}. */
    public static int freeMb() {
        resolve();
        if ((kind == KIND_NVX || kind == KIND_ATI) && RenderSystem.isOnRenderThread()) {
            long now = System.nanoTime();
            // Between polls the last figure is returned unchanged.
            if (now - lastPollNs >= POLL_NS) {
                lastPollNs = now;
                poll();
            }
        }
        return freeMb;
    }

    private static void resolve() {
        // Off the render thread nothing is resolved, and callers keep getting UNKNOWN until a
        // render-thread call happens.
        if (kind != KIND_UNRESOLVED || !RenderSystem.isOnRenderThread()) return;
        GLCapabilities caps = GL.getCapabilities();
        if (caps.GL_NVX_gpu_memory_info) {
            int kb = query(GPU_MEMORY_INFO_DEDICATED_VIDMEM_NVX);
            // NVX is chosen only when the dedicated query returns a positive figure; otherwise the
            // ATI probe still runs.
            if (kb > 0) {
                kind = KIND_NVX;
                // KiB to MiB by integer division, e.g. 8388608 KiB gives 8192 MiB.
                dedicatedMb = kb / 1024;
                return;
            }
        }
        // On the ATI path dedicatedMb stays UNKNOWN; only free memory is queried.
        kind = caps.GL_ATI_meminfo ? KIND_ATI : KIND_NONE;
    }

    private static void poll() {
        int kb;
        if (kind == KIND_NVX) {
            kb = query(GPU_MEMORY_INFO_CURRENT_AVAILABLE_VIDMEM_NVX);
        } else {
            GL11.glGetIntegerv(TEXTURE_FREE_MEMORY_ATI, ATI);
            // ATI[0] is read only when the query raised no GL error.
            kb = GL11.glGetError() == GL11.GL_NO_ERROR ? ATI[0] : UNKNOWN;
        }
        // A negative figure counts as a failure; three in a row drop the family and reset freeMb
        // to UNKNOWN, and any success resets the count.
        if (kb < 0) {
            if (++failures >= MAX_FAILURES) {
                kind = KIND_NONE;
                freeMb = UNKNOWN;
            }
            return;
        }
        failures = 0;
        // e.g. 3145728 KiB gives 3072 MiB.
        freeMb = kb / 1024;
    }

    private static int query(int pname) {
        int v = GL11.glGetInteger(pname);
        return GL11.glGetError() == GL11.GL_NO_ERROR ? v : UNKNOWN;
    }
}
