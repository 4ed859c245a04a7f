/*
 * Keeps a list of 2D polygons on a unit-wide side face (x from 0 to 1, y vertical) and carves
 * regions out of them. begin seeds one quad, and above, subtractSnow and subtract then replace
 * each current polygon with the pieces that survive a cut, each piece made by clipping against
 * half-planes. New pieces are appended after the existing ones, and compact moves them to the
 * front. This lets cuts be chained, with size, vertices and polygon reading the result afterwards.
 */
package com.daldelin.weather.client.snow;

import java.util.Arrays;

final class SnowSideMesh {
    /**
     * Tolerance for ignoring empty cuts, merging near-equal vertices and discarding slivers.
     */
    private static final float EPS = 1.0e-6f;
    // remaining/scratch: two ping-pong polygon working sets.
    private float[][] polygons = new float[16][32];
    /**
     * Vertex count per polygon; vertices are stored as x, y pairs, so 32 floats hold at most 16.
     */
    private int[] sizes = new int[16];
    private final float[] remaining = new float[32];
    private final float[] scratch = new float[32];
    /**
     * Live polygons occupy indices 0 to count-1.
     */
    private int count;

    /**
     * Vertices run (0,leftTop), (1,rightTop), (1,floor), (0,floor).
     */
    void begin(float leftTop, float rightTop, float floor) {
        count = 1; sizes[0] = 4;
        float[] p = polygons[0]; p[0] = 0; p[1] = leftTop; p[2] = 1; p[3] = rightTop;
        p[4] = 1; p[5] = floor; p[6] = 0; p[7] = floor;
    }

    int size() { return count; }
    int vertices(int polygon) { return sizes[polygon]; }
    /**
     * Returns the internal buffer, which later cuts may overwrite or swap to another index.
     */
    float[] polygon(int polygon) { return polygons[polygon]; }

    /**
     * The half-plane (leftSurface-rightSurface)*x + y - leftSurface >= 0 reduces to y >=
     * leftSurface at x=0 and to y >= rightSurface at x=1, so only the part above the sloped
     * surface line survives.
     */
    void above(float leftSurface, float rightSurface) {
        // end fixes the set of originals before appended pieces raise count.
        int end = count;
        for (int i = 0; i < end; i++) appendClipped(polygons[i], sizes[i],
                leftSurface - rightSurface, 1, -leftSurface);
        compact(end);
    }

    /**
     * Removes the band between the flat line y=leftBottom and the sloped surface line. The piece
     * below leftBottom is kept, and the rest is clipped to y >= leftBottom so that only its part
     * above the surface line survives.
     */
    void subtractSnow(float leftBottom, float leftSurface, float rightSurface) {
        int end = count;
        for (int i = 0; i < end; i++) {
            int n = sizes[i];
            System.arraycopy(polygons[i], 0, remaining, 0, n * 2);
            appendClipped(remaining, n, 0, -1, leftBottom);
            n = clip(remaining, n, scratch, 0, 1, -leftBottom);
            appendClipped(scratch, n, leftSurface - rightSurface, 1, -leftSurface);
        }
        compact(end);
    }

    /**
     * Subtracts an axis-aligned rectangle by peeling off the pieces left of left, right of right,
     * below bottom and above top, clipping the remainder to the opposite side after each one.
     * Example: unit square minus (0.25, 0.75, 0, 1) leaves two pieces; the below and above pieces
     * have zero area and are dropped.
     */
    void subtract(float left, float right, float bottom, float top) {
        // Empty or inverted rectangles leave the polygons unchanged.
        if (right - left <= EPS || top - bottom <= EPS) return;
        int end = count;
        for (int i = 0; i < end; i++) {
            int n = sizes[i];
            // Working on a copy keeps polygons[i] intact while remaining and scratch alternate as
            // clip input and output.
            System.arraycopy(polygons[i], 0, remaining, 0, n * 2);
            appendClipped(remaining, n, -1, 0, left);
            n = clip(remaining, n, scratch, 1, 0, -left);
            appendClipped(scratch, n, 1, 0, -right);
            n = clip(scratch, n, remaining, -1, 0, right);
            appendClipped(remaining, n, 0, -1, bottom);
            n = clip(remaining, n, scratch, 0, 1, -bottom);
            appendClipped(scratch, n, 0, 1, -top);
        }
        compact(end);
    }

    /**
     * Clips straight into the next free slot and commits the piece only if it has at least three
     * vertices and area above EPS; otherwise the slot is reused by the next piece.
     */
    private void appendClipped(float[] source, int n, float normalX, float normalY, float offset) {
        if (n < 3) return;
        ensureCapacity();
        int out = clip(source, n, polygons[count], normalX, normalY, offset);
        if (out < 3 || area(polygons[count], out) <= EPS) return;
        sizes[count++] = out;
    }

    private void ensureCapacity() {
        if (count < polygons.length) return;
        int old = polygons.length;
        polygons = Arrays.copyOf(polygons, old * 2);
        sizes = Arrays.copyOf(sizes, old * 2);
        for (int i = old; i < polygons.length; i++) polygons[i] = new float[32];
    }

    /**
     * Swaps instead of copying, so the original buffers move to the tail and get reused, leaving
     * allocation to ensureCapacity.
     */
    private void compact(int from) {
        int n = count - from;
        for (int i = 0; i < n; i++) {
            float[] reuse = polygons[i];
            polygons[i] = polygons[from + i];
            polygons[from + i] = reuse;
            sizes[i] = sizes[from + i];
        }
        count = n;
    }

    /**
     * Keeps the part where normalX*x + normalY*y + offset >= 0, walking edges from the last
     * vertex: each sign change adds the interpolated crossing and each inside vertex is kept.
     */
    private static int clip(float[] source, int n, float[] out, float normalX, float normalY, float offset) {
        if (n < 3) return 0;
        int written = 0;
        int i = 0;
        int previous = n - 1;
        float previousX = source[previous * 2];
        float previousY = source[previous * 2 + 1];
        float previousDistance = normalX * previousX + normalY * previousY + offset;
        while (i < n) {
            float x = source[i * 2];
            float y = source[i * 2 + 1];
            float distance = normalX * x + normalY * y + offset;
            boolean currentInside = distance >= 0;
            boolean previousInside = previousDistance >= 0;
            if (currentInside != previousInside) {
                // t is where the signed distance reaches zero along the edge, e.g. distances 0.2
                // then -0.6 give t = 0.25; the sign change makes the denominator non-zero.
                float t = previousDistance / (previousDistance - distance);
                written = point(out, written,
                        previousX + t * (x - previousX),
                        previousY + t * (y - previousY));
            }
            if (distance >= 0) written = point(out, written, x, y);
            previousX = x; previousY = y; previousDistance = distance; i++;
        }
        // Drops a last vertex equal to the first so the ring does not repeat its start.
        if (written >= 4 && Math.abs(out[0] - out[written - 2]) < EPS
                && Math.abs(out[1] - out[written - 1]) < EPS) written -= 2;
        return written / 2;
    }

    /**
     * A point equal to the previous one within EPS is skipped, so a vertex lying on the clip line
     * is not written twice.
     */
    private static int point(float[] out, int written, float x, float y) {
        if (written >= 2 && Math.abs(out[written - 2] - x) < EPS &&
                Math.abs(out[written - 1] - y) < EPS) return written;
        out[written++] = x;
        out[written++] = y;
        return written;
    }

    /** Unsigned area of a polygon stored as (x, y) pairs. */
    static float area(float[] polygon, int vertices) {
        // Shoelace sum taken relative to the first vertex's y, which keeps the terms small; the
        // shift cancels over a closed ring, so the area is unchanged.
        float twice = 0;
        int previous = vertices - 1;
        for (int i = 0; i < vertices; i++) {
            twice += polygon[previous * 2] * (polygon[i * 2 + 1] - polygon[1]) -
                    polygon[i * 2] * (polygon[previous * 2 + 1] - polygon[1]);
            previous = i;
        }
        return Math.abs(twice) * 0.5f;
    }
}
