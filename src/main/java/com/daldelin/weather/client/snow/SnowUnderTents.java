package com.daldelin.weather.client.snow;

import com.daldelin.weather.client.compat.FurnitureCompat;

import java.util.HashSet;
import java.util.Set;

/**
 * Periodically diffs the cover boxes around the camera and marks the blocks
 * around every box that appeared or disappeared; unchanged scans mark nothing.
 */
public final class SnowUnderTents {
    private SnowUnderTents() {}

    private static final int PERIOD = 10;
    private static final double RANGE = 64;

    private record Box(int x0, int y0, int z0, int x1, int y1, int z1) {}

    private static Set<Box> last = new HashSet<>();
    private static int ticks;

    public static void tick(double camX, double camZ) {
        // The boxes are scanned only on every 10th call.
        if (++ticks % PERIOD != 0) return;
        double[] boxes = FurnitureCompat.coverBoxes(camX - RANGE, camZ - RANGE, camX + RANGE, camZ + RANGE);
        // With no boxes now and none before, there is nothing to diff, so no set is built.
        if (boxes.length == 0 && last.isEmpty()) return;
        Set<Box> cur = new HashSet<>();
        // Boxes arrive as groups of six doubles, and a trailing partial group is ignored. Minimums
        // are floored and maximums ceiled in sixteenths, so snapping only enlarges a box. For
        // example, a minimum of 1.03 becomes 16.
        for (int i = 0; i + 5 < boxes.length; i += 6)
            cur.add(new Box((int) Math.floor(boxes[i] * 16), (int) Math.floor(boxes[i + 1] * 16),
                    (int) Math.floor(boxes[i + 2] * 16), (int) Math.ceil(boxes[i + 3] * 16),
                    (int) Math.ceil(boxes[i + 4] * 16), (int) Math.ceil(boxes[i + 5] * 16)));
        if (cur.equals(last)) return;
        // Added and removed boxes are both marked, because the blocks around either one changed.
        for (Box b : cur) if (!last.contains(b)) mark(b);
        for (Box b : last) if (!cur.contains(b)) mark(b);
        last = cur;
    }

    /**
     * Only the remembered boxes are cleared, not the tick counter. The next scan therefore marks
     * every present box as new.
     */
    public static void reset() { last = new HashSet<>(); }

    // Box coordinates are in sixteenths of a block; the marked region is padded
    // by two blocks horizontally and one block vertically.
    private static void mark(Box b) {
        // floorDiv rounds toward negative infinity, so -1 sixteenth lands in block -1, not block
        // 0.
        SnowSurfaceRenderer.markBlocks(Math.floorDiv(b.x0, 16) - 2, Math.floorDiv(b.y0, 16) - 1,
                Math.floorDiv(b.z0, 16) - 2, Math.floorDiv(b.x1, 16) + 2, Math.floorDiv(b.y1, 16) + 1,
                Math.floorDiv(b.z1, 16) + 2);
    }
}
