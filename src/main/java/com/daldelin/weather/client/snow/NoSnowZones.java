package com.daldelin.weather.client.snow;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_2338;

/**
 * Columns where no snow is drawn. Nothing fills it yet (no config or packet carries zones); it is
 * read from chunk-builder threads, hence the concurrent set.
 */
public final class NoSnowZones {
    private static final Set<Long> COLUMNS = ConcurrentHashMap.newKeySet();

    private NoSnowZones() {}

    /** Whether the x/z column of {@code column} lies in a no-snow zone. */
    public static boolean contains(class_2338 column) {
        return !COLUMNS.isEmpty()
                && COLUMNS.contains(((long) column.method_10263() << 32) | (column.method_10260() & 0xFFFFFFFFL));
    }
}
