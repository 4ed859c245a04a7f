package com.daldelin.weather.client.render;

import java.util.Arrays;

import org.lwjgl.opengl.ARBTimerQuery;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GLCapabilities;

/**
 * Rolling GPU-time average for a span of render commands, measured with a
 * pair of {@code GL_TIMESTAMP} counter queries.
 *
 * <p>Four slots of query pairs are polled without waiting; a new measurement
 * starts every 4th frame when its slot is free.
 */
public final class GpuTimer {
    private static final int SLOTS = 4;
    private static final int EVERY = 4;

    /** {start, stop, start, stop, ...}, one pair per slot. */
    private int[] queries;
    private final boolean[] pending = new boolean[SLOTS];
    private int slot;
    private int frame;
    /**
     * Slot whose start counter was issued this frame, or -1.
     */
    private int open = -1;

    private long ns;
    private long maxNs;
    private int samples;

    // Timer queries are core in GL 3.3; without them the timer disables
    // itself instead of erroring every frame. -1 = not yet checked.
    private static int support = -1;

    public void begin() {
        // Cleared first so end() does nothing when no measurement was started.
        open = -1;
        if (support < 0) {
            GLCapabilities caps = GL.getCapabilities();
            // Cached in a static field, so the check runs once for all timers.
            support = caps.OpenGL33 || caps.GL_ARB_timer_query ? 1 : 0;
        }
        if (support == 0) return;
        if (queries == null) {
            queries = new int[SLOTS * 2];
            GL15.glGenQueries(queries);
        }
        for (int i = 0; i < SLOTS; i++) {
            // Availability is checked on the stop query, which is issued after the start.
            if (!pending[i]
                || GL15.glGetQueryObjecti(queries[i * 2 + 1], GL15.GL_QUERY_RESULT_AVAILABLE) == 0)
                continue;
            long d = ARBTimerQuery.glGetQueryObjecti64(
                queries[i * 2 + 1], GL15.GL_QUERY_RESULT)
                    - ARBTimerQuery.glGetQueryObjecti64(
                        queries[i * 2], GL15.GL_QUERY_RESULT);
            pending[i] = false;
            // A negative span is dropped and not counted as a sample.
            if (d < 0) continue; // skip negative spans
            ns += d;
            samples++;
            if (d > maxNs) maxNs = d;
        }
        // Measures on frames 4, 8, 12 and so on; if the slot's previous pair is still pending,
        // that frame is skipped.
        if (++frame % EVERY != 0 || pending[slot]) return;
        ARBTimerQuery.glQueryCounter(queries[slot * 2], ARBTimerQuery.GL_TIMESTAMP);
        open = slot;
    }

    public void end() {
        if (open < 0) return;
        ARBTimerQuery.glQueryCounter(queries[open * 2 + 1], ARBTimerQuery.GL_TIMESTAMP);
        pending[open] = true;
        // Slots rotate, so up to four pairs can be in flight.
        slot = (open + 1) % SLOTS;
        open = -1;
    }

    /** Number of measurements since the last reset. */
    public int samples() { return samples; }
    /**
     * Integer division; 0 before the first sample.
     */
    public long avgNs() { return samples > 0 ? ns / samples : 0; }
    public long maxNs() { return maxNs; }

    /**
     * Pending pairs are untouched, so their results land in the new window.
     */
    public void reset() { maxNs = 0; ns = 0; samples = 0; }

    /** Only safe on the render thread with a live GL context. */
    public void destroy() {
        if (queries != null) GL15.glDeleteQueries(queries);
        queries = null;
        Arrays.fill(pending, false);
        slot = 0;
        open = -1;
        reset();
    }
}
