package com.daldelin.weather.client.util;

import com.daldelin.weather.client.compat.FurnitureCompat;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import net.minecraft.class_243;
import net.minecraft.class_2902;
import net.minecraft.class_310;
import net.minecraft.class_638;

/**
 * Column tops (one above the highest MOTION_BLOCKING block) by packed x/z. Entries live at most
 * REFRESH_TICKS, so getTopY may lag a block change by that much; getTopYExact always reads the
 * world.
 */
public final class HeightmapCache {
    private static final int REFRESH_TICKS = 10;
    private static final Long2IntOpenHashMap TOPS = new Long2IntOpenHashMap();
    private static class_638 world;
    private static int age;

    private HeightmapCache() {}

    public static void tick() {
        if (++age >= REFRESH_TICKS) expireAll();
        class_243 cam = class_310.method_1551().field_1773.method_19418().method_19326();
        FurnitureCompat.tickCover(cam.field_1352, cam.field_1350);
    }

    public static void expireAll() {
        TOPS.clear();
        age = 0;
    }

    public static void clear() {
        expireAll();
        TOPS.trim();
        world = null;
    }

    public static int getTopY(int x, int z) {
        class_638 w = class_310.method_1551().field_1687;
        // A different world drops every entry, as BiomeCache does.
        if (w != world) { expireAll(); world = w; }
        long key = ((long) x << 32) | (z & 0xFFFFFFFFL);
        int y = TOPS.getOrDefault(key, Integer.MIN_VALUE);
        if (y == Integer.MIN_VALUE) TOPS.put(key, y = getTopYExact(x, z));
        return y;
    }

    /** Read fresh; at or below the world's bottom Y for an empty or unloaded column. */
    public static int getTopYExact(int x, int z) {
        return class_310.method_1551().field_1687.method_8624(class_2902.class_2903.field_13197, x, z);
    }

    /** Top of a furniture cover in column (x, z) between yLow and yHigh; NaN when none. */
    public static double coverAt(double x, double z, double yLow, double yHigh) {
        return FurnitureCompat.coverTop(x, z, yLow, yHigh);
    }
}
