package com.daldelin.weather.client.util;

import com.daldelin.weather.client.DaldelinWeatherClient;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import net.minecraft.class_1959;
import net.minecraft.class_2338;
import net.minecraft.class_638;
import net.minecraft.class_6880;

/**
 * Кэш биомов по позициям блоков, разбитый на таблицы по чанкам.
 *
 * <p>Ключ позиции — упакованный {@code long} блока; каждая таблица чанка
 * очищается целиком, когда в ней набирается {@link #PER_CHUNK_CAP} записей.
 * Кэш сбрасывается при смене мира. Со свойством {@code votiveweather.biomeCheck}
 * каждое попадание сверяется с прямым запросом к миру, а статистика периодически
 * пишется в лог.
 */
public final class BiomeCache {

    private static final int PER_CHUNK_CAP = 2048;

    private static final Long2ObjectOpenHashMap<Long2ObjectOpenHashMap<class_6880<class_1959>>>
            CHUNKS = new Long2ObjectOpenHashMap<>();

    private static class_638 world;

    private static final boolean CHECK = Boolean.getBoolean("votiveweather.biomeCheck");
    private static long hits, misses, mismatches, lastReportMs;

    private BiomeCache() {}

    public static class_6880<class_1959> get(class_638 w, class_2338 pos) {
        // Worlds are compared by identity. A different world drops every table, so no biome from
        // the old world is returned.
        if (w != world) { CHUNKS.clear(); world = w; }
        // The arithmetic shift floors negative coordinates, so x = -1 falls in chunk -1, not 0.
        long chunk = chunkKey(pos.method_10263() >> 4, pos.method_10260() >> 4);
        Long2ObjectOpenHashMap<class_6880<class_1959>> table = CHUNKS.get(chunk);
        long key = pos.method_10063();
        class_6880<class_1959> hit;
        // A missing table means the chunk was never read, was invalidated, or the world changed.
        if (table != null && (hit = table.get(key)) != null) {
            if (CHECK) check(w, pos, hit);
            return hit;
        }
        class_6880<class_1959> biome = w.method_23753(pos);
        // Counters grow only with the check property on, so the logged figures cover only that
        // mode.
        if (CHECK) misses++;
        if (table == null) {
            CHUNKS.put(chunk, table = new Long2ObjectOpenHashMap<>());
        } else if (table.size() >= PER_CHUNK_CAP) {
            table.clear();
        }
        table.put(key, biome);
        return biome;
    }

    /**
     * Сбрасывает таблицы 3×3 чанков вокруг {@code (cx, cz)}, чтобы следующий
     * {@code get()} там прочитал биом заново.
     */
    public static void invalidate(int cx, int cz) {
        if (CHUNKS.isEmpty()) return;
        for (int dz = -1; dz <= 1; dz++)
            for (int dx = -1; dx <= 1; dx++)
                CHUNKS.remove(chunkKey(cx + dx, cz + dz));
    }

    public static void clear() {
        CHUNKS.clear();
        world = null;
    }

    // x в старших 32 битах, z в младших.
    private static long chunkKey(int cx, int cz) {
        // Masking z keeps a negative z from sign-extending over x. Without it, cz = -1 would set
        // all 64 bits.
        return ((long) cx << 32) | ((long) cz & 0xFFFFFFFFL);
    }

    private static void check(class_638 w, class_2338 pos, class_6880<class_1959> hit) {
        hits++;
        // This is a reference comparison, so an equal but distinct holder counts as a mismatch.
        if (w.method_23753(pos) != hit) mismatches++;
        long now = System.currentTimeMillis();
        // The log is written at most once per 30 s. The first check always logs because
        // lastReportMs starts at 0.
        if (now - lastReportMs >= 30_000) {
            lastReportMs = now;
            DaldelinWeatherClient.LOGGER.info(
                    "[DaldelinWeather] biome-check: попаданий {}, промахов {}, расхождений {}",
                    hits, misses, mismatches);
        }
    }
}
