package com.daldelin.weather.client.snow;

/**
 * Converts continuous horizontal movement into sparse step events.
 *
 * <p>A tick gap, lost contact or an implausibly large move resets the
 * accumulated distance, and steps are spaced at least three ticks apart.</p>
 */
final class SnowStepTracker {
    private static final double MIN_MOVE = 0.003;
    private static final double MAX_MOVE = 1.5;

    private double x, z, distance;
    private long lastTick = Long.MIN_VALUE;
    private long lastEmission = Long.MIN_VALUE;
    private boolean touching;
    double dx, dz;

    boolean sample(double nextX, double nextZ, long tick, boolean onSnow, double stride) {
        dx = nextX - x;
        dz = nextZ - z;
        // A sample counts as continuous only if it comes 1 or 2 ticks after the previous one. The
        // first sample, and a repeated or earlier tick, start over.
        boolean continuous = lastTick != Long.MIN_VALUE && tick > lastTick && tick - lastTick <= 2;
        x = nextX; z = nextZ; lastTick = tick;
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        boolean wasTouching = touching;
        touching = onSnow;

        // Contact is required on both this sample and the previous one, so landing starts from
        // zero distance.
        if (!continuous || !onSnow || !wasTouching || !Double.isFinite(horizontal) ||
                horizontal > MAX_MOVE) {
            distance = 0;
            return false;
        }
        if (horizontal < MIN_MOVE) return false;
        distance += horizontal;
        if (distance < stride) return false;
        // Within 3 ticks of the last step, the distance is held at one stride, so the step fires
        // on the first allowed tick without building a backlog.
        if (lastEmission != Long.MIN_VALUE && tick - lastEmission < 3) {
            distance = Math.min(distance, stride);
            return false;
        }
        // The carried remainder is capped at half a stride. With stride 0.5 and distance 1.3, it
        // keeps 0.25, not 0.8.
        distance = Math.min(distance - stride, stride * 0.5);
        lastEmission = tick;
        return true;
    }
}
