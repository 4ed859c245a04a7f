package com.daldelin.weather.client.plume;

import com.daldelin.weather.client.DaldelinWeatherClient;

import io.netty.buffer.Unpooled;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

/**
 * Приём снапшота труб и секций дыма с сервера.
 * Трубы раскладываются в {@link PlumeManager}, секции — в {@code IndoorSmokeSystem}.
 */
public final class PlumeNetwork {

    /**
     * The server must send on this same identifier.
     */
    private static final class_2960 CHANNEL = class_2960.method_60655("votiverp", "smoke");

    /** Подтипы диспатча. */
    private static final byte SUBTYPE_VENTS = 2;
    private static final byte SUBTYPE_SECTIONS = 3;

    /** Верхний потолок числа труб на стороне клиента — от мусорного count в порванном пакете. */
    private static final int MAX_VENTS = 64;
    /**
     * 13 = 3 × 4-byte ints + 1 flag byte.
     */
    private static final int BYTES_PER_VENT = 13; // int x,y,z + byte flags
    /** Потолок мировой координаты трубы по X/Z. */
    private static final int WORLD_LIMIT = 30_000_000;

    /** Клеток в секции 16³. */
    private static final int SECTION_VOLUME = 4096;

    /** Клиентский потолок координаты секции по X/Z: мусор из порванного пакета отбрасываем. */
    private static final int SECTION_LIMIT = 2_000_000;
    private static final int MAX_SECTIONS_PER_PACKET = 32;
    /** Время последнего лога отбросов. */
    private static long lastCloudLog;

    /**
     * The flag is set before the attempt, so a failed registration is never retried.
     */
    private static boolean registered = false;

    private PlumeNetwork() {}

    public static void register() {
        if (registered) {
            return;
        }
        registered = true;
        try {
            PayloadTypeRegistry.playS2C().register(SmokePayload.ID, SmokePayload.CODEC);
            registerReceiver();
        } catch (Throwable t) {
            DaldelinWeatherClient.LOGGER.warn(
                    "[PlumeNetwork] Канал {} уже зарегистрирован, дым из труб выключен: {}",
                    CHANNEL, t.toString());
            return;
        }
        DaldelinWeatherClient.LOGGER.info("[PlumeNetwork] Registered on channel {}", CHANNEL);
    }

    private static void registerReceiver() {
        ClientPlayNetworking.registerGlobalReceiver(SmokePayload.ID, (payload, context) -> {
            try {
                class_2540 buf = new class_2540(Unpooled.wrappedBuffer(payload.data()));
                // A packet needs at least a subtype byte and one more byte.
                if (buf.readableBytes() < 2) {
                    return;
                }

                byte subtype = buf.readByte();
                if (subtype == SUBTYPE_SECTIONS) {
                    readSections(buf, context);
                    return;
                }
                if (subtype != SUBTYPE_VENTS) {
                    return;
                }
                // count is read as unsigned, 0..255. Above 64 the whole packet is dropped and the
                // current vents stay until STALE_MILLIS fades them.
                int count = buf.readByte() & 0xFF;
                if (count > MAX_VENTS) {
                    return; // мусор/порванный пакет — не пытаемся переварить
                }
                // Быстрая сверка длины ДО чтения: порванный пакет не уводит читатель в чужие байты.
                if ((long) count * BYTES_PER_VENT > buf.readableBytes()) {
                    return;
                }

                // Sized for count, but only the first kept × VENT_STRIDE ints are read by
                // setVents.
                int[] data = new int[count * PlumeManager.VENT_STRIDE];
                int kept = 0;
                for (int i = 0; i < count; i++) {
                    int x = buf.readInt();
                    int y = buf.readInt();
                    int z = buf.readInt();
                    int flags = buf.readByte() & 0xFF;
                    // Rejected records are skipped, and those vents are then treated as absent by
                    // setVents.
                    if (x < -WORLD_LIMIT || x > WORLD_LIMIT
                            || z < -WORLD_LIMIT || z > WORLD_LIMIT
                            || y < -2048 || y > 2048) {
                        // Подделанная координата — не пускаем в карту.
                        continue;
                    }
                    int o = kept * PlumeManager.VENT_STRIDE;
                    data[o] = x;
                    data[o + 1] = y;
                    data[o + 2] = z;
                    data[o + 3] = flags;
                    kept++;
                }
                // kept keeps changing in the loop, so the lambda needs this effectively final
                // copy.
                int applied = kept; // отброшенные записи не считаем

                // setVents мутирует глобальную карту; переносим приём на клиентский поток.
                context.client().execute(() -> PlumeManager.setVents(data, applied));
            } catch (Exception e) {
                // Any read error drops the whole packet, and PlumeManager is left untouched.
                DaldelinWeatherClient.LOGGER.warn("[PlumeNetwork] Malformed smoke packet", e);
            }
        });
    }

    /**
     * Секции дыма. Формат:
     * <pre>byte секций, [sx:int, sy:int, sz:int, rleBytes:short, rle…]…,
     *      byte удалений, [sx,sy,sz]…</pre>
     * Координаты секций — в единицах секций, не в блоках.
     */
    private static void readSections(class_2540 buf, ClientPlayNetworking.Context context) {
        // Проверки границ: порванный пакет не должен давать секции со случайными координатами.
        if (buf.readableBytes() < 1) {
            return;
        }
        int count = buf.readByte() & 0xFF;
        // count is unsigned. More than 32 sections rejects the packet before anything is
        // scheduled.
        if (count > MAX_SECTIONS_PER_PACKET) {
            warnCloud("секций " + count);
            return;
        }
        for (int i = 0; i < count; i++) {
            // заголовок секции: 3×int + short = 14 байт
            if (buf.readableBytes() < 14) {
                warnCloud("короткий заголовок секции");
                return;
            }
            int sx = buf.readInt();
            int sy = buf.readInt();
            int sz = buf.readInt();
            if (Math.abs(sx) > SECTION_LIMIT || Math.abs(sz) > SECTION_LIMIT
                    || Math.abs(sy) > 512) {
                warnCloud("координаты секции");
                return;
            }
            int packed = buf.readShort() & 0xFFFF;
            // packed is unsigned, 0..65535, and must fit in what is left of the buffer.
            if (packed > buf.readableBytes()) {
                warnCloud("RLE " + packed + " > " + buf.readableBytes());
                return;
            }
            // A fresh array per section is handed to the executor. Cells after the last run stay
            // 0.
            byte[] cells = new byte[SECTION_VOLUME];
            int at = 0;
            // Bytes come as (run, value) pairs. For example, {10, 3, 5, 7} fills cells 0..9 with 3
            // and 10..14 with 7.
            for (int p = 0; p + 1 < packed; p += 2) {
                int run = buf.readByte() & 0xFF;
                byte value = buf.readByte();
                if (run == 0) continue; // нулевые пробеги пропускаем
                int stop = Math.min(cells.length, at + run);
                while (at < stop) cells[at++] = value;
                if (at >= cells.length) break;
            }
            final int fx = sx, fy = sy, fz = sz;
            // Each section is scheduled on its own. Sections already scheduled stay applied even
            // if a later check rejects the rest.
            context.client().execute(() -> IndoorSmokeSystem.setSection(fx, fy, fz, cells));
        }
        // The removal block is optional.
        if (buf.readableBytes() < 1) {
            return; // удалений нет
        }
        int gone = buf.readByte() & 0xFF;
        // Removals stop when fewer than 12 bytes (three ints) remain.
        for (int i = 0; i < gone; i++) {
            if (buf.readableBytes() < 12) {
                return;
            }
            final int sx = buf.readInt(), sy = buf.readInt(), sz = buf.readInt();
            context.client().execute(() -> IndoorSmokeSystem.removeSection(sx, sy, sz));
        }
    }

    /** Отброшенное лучше видеть, но не каждый тик — только раз в 5с. */
    private static void warnCloud(String why) {
        long now = System.currentTimeMillis();
        // lastCloudLog starts at 0, so the first rejection is always logged.
        if (now - lastCloudLog < 5000) {
            return;
        }
        lastCloudLog = now;
        DaldelinWeatherClient.LOGGER.warn("[PlumeNetwork] Облако отброшено: {}", why);
    }

    /** data = {byte subtype, …}: 2 — трубы {byte count, N×{int x,y,z, byte flags}}, 3 — секции. */
    public record SmokePayload(byte[] data) implements class_8710 {
        public static final class_8710.class_9154<SmokePayload> ID =
                new class_8710.class_9154<>(CHANNEL);

        public static final class_9139<class_2540, SmokePayload> CODEC =
                class_8710.method_56484(
                        (payload, buf) -> buf.method_52983(payload.data),
                        buf -> {
                            // The payload is every remaining readable byte; the subtype and counts
                            // are parsed later by the receiver.
                            byte[] bytes = new byte[buf.readableBytes()];
                            buf.method_52979(bytes);
                            return new SmokePayload(bytes);
                        }
                );

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return ID;
        }
    }
}
