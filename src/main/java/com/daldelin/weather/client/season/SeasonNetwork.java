package com.daldelin.weather.client.season;

import com.daldelin.weather.client.DaldelinWeatherClient;

import io.netty.buffer.Unpooled;

import java.nio.charset.StandardCharsets;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

/**
 * Клиент канала {@code votiverp:seasons}: принимает пакеты сервера и питает ими
 * {@link SeasonState} и {@link SeasonColors}.
 *
 * <p><b>Канал</b>: {@code votiverp:seasons}, S2C. Payload берём целиком как {@code byte[]}
 * (см. {@link SeasonPayload}).
 *
 * <p><b>Внутри payload</b> порядок полей жёстко фиксирован
 * (менять надо с сервером синхронно, иначе читаем мусор):
 *
 * <pre>
 *   [0] byte  type        (см. константы)
 *   для PALETTE:
 *       [1] int    format     // версия JSON-формата, ждём 1; иная → best-effort + WARN
 *       [5] int    jsonLen
 *       [9] bytes  json       // UTF-8, разбирается SeasonPalette.parse
 *   для STATE:
 *       [1] byte   season     // ordinal SeasonState.Season, вне диапазона → NONE
 *       [2] byte   phase      // зажимается в 0..4
 *       [3] float  progress   // зажимается в 0..1, NaN → 0
 * </pre>
 *
 * <p>Любая структурная порча payload'а ловится и логится, пакет игнорируется.
 */
public final class SeasonNetwork {

    /** Канал S2C. */
    public static final class_2960 CHANNEL = class_2960.method_60655("votiverp", "seasons");

    private static final byte TYPE_PALETTE = 1;
    private static final byte TYPE_STATE = 2;

    /**
     * Версия JSON-формата сезонной палитры, которую знает этот мод. Палитра другой версии
     * всё равно разбирается, но с WARN в логе.
     */
    private static final int PALETTE_FORMAT = 1;

    /**
     * Потолок размера JSON-палитры: отметает заведомо битую длину до выделения массива.
     */
    private static final int MAX_JSON = 1 << 20; // 1 MiB

    private SeasonNetwork() {
    }

    /**
     * Декларирует тип {@link SeasonPayload} на канале, подключает приём и регистрирует
     * {@link SeasonColors}.
     */
    public static void register() {
        PayloadTypeRegistry.playS2C().register(SeasonPayload.ID, SeasonPayload.CODEC);
        ClientPlayNetworking.registerGlobalReceiver(SeasonPayload.ID,
                (payload, context) -> handle(payload.data()));
        SeasonColors.register();
        DaldelinWeatherClient.LOGGER.info("[DaldelinWeather] сезоны: канал {} зарегистрирован", CHANNEL);
    }

    private static void handle(byte[] data) {
        try {
            // A STATE payload shorter than 7 bytes makes a read run past the end. The exception
            // lands in the catch below, and the current state stays untouched.
            class_2540 buf = new class_2540(Unpooled.wrappedBuffer(data));
            byte type = buf.readByte();
            if (type == TYPE_PALETTE) {
                palette(buf);
            } else if (type == TYPE_STATE) {
                state(buf);
            } else {
                // Неизвестный тип — пропускаем с debug-логом, не трогая текущее состояние.
                DaldelinWeatherClient.LOGGER.debug("[DaldelinWeather] сезоны: неизвестный тип сообщения {}", type);
            }
        } catch (Exception e) {
            // Битый payload не должен рушить поток — логируем и забываем.
            DaldelinWeatherClient.LOGGER.warn("[DaldelinWeather] сезоны: битое сообщение ({} байт)", data.length, e);
        }
    }

    private static void palette(class_2540 buf) {
        // format — версия JSON-формата внутри палитры (не тип сообщения); идёт первой, до длины JSON.
        int format = buf.readInt();
        int length = buf.readInt();
        // length < 0 или > MAX_JSON — битая длина; > readableBytes — данных в пакете меньше.
        // Отсекаем до выделения массива.
        if (length < 0 || length > MAX_JSON || length > buf.readableBytes()) {
            DaldelinWeatherClient.LOGGER.warn(
                    "[DaldelinWeather] сезоны: палитра — неверная длина {} (в пакете {})",
                    length, buf.readableBytes());
            return;
        }
        byte[] json = new byte[length];
        buf.method_52979(json);

        // Иную версию формата всё равно пробуем разобрать — best-effort + WARN.
        if (format != PALETTE_FORMAT) {
            DaldelinWeatherClient.LOGGER.warn(
                    "[DaldelinWeather] сезоны: формат палитры {} (мод знает {}) — пробую разобрать", format, PALETTE_FORMAT);
        }

        final SeasonPalette p;
        try {
            // This String constructor replaces malformed UTF-8 instead of throwing, so only JSON
            // errors reach this catch.
            p = SeasonPalette.parse(new String(json, StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            // Битый JSON: прошлая палитра остаётся на месте.
            DaldelinWeatherClient.LOGGER.warn("[DaldelinWeather] сезоны: палитра не разобралась — оставляю прежнюю", e);
            return;
        }

        DaldelinWeatherClient.LOGGER.info(
                "[DaldelinWeather] сезоны: палитра v{} — биомов {}, сдвигов {}, правок фаз {}, разброс листвы {}{}",
                p.version,
                p.biomeCount(),
                p.adjustments.size(),
                p.phaseOverrides,
                p.variety.name,
                p.errors > 0 ? ", пропущено битых полей " + p.errors : "");
        SeasonColors.setPalette(p);
    }

    private static void state(class_2540 buf) {
        // readByte is signed, so season bytes 128..255 arrive as negative values and fall through
        // to NONE below. Phase bytes above 127 likewise go negative and clamp to 0.
        int s = buf.readByte();
        int phase = buf.readByte();
        float progress = buf.readFloat();

        SeasonState.Season[] all = SeasonState.Season.values();
        // The byte is an ordinal, so the server's enum order must match SeasonState.Season
        // exactly. Reordering the constants silently shifts every season.
        SeasonState.Season season = (s >= 0 && s < all.length) ? all[s] : SeasonState.Season.NONE;
        // Зажимаем — лучше стоять на краю, чем применять мусор.
        phase = Math.max(0, Math.min(4, phase));
        // Math.min and Math.max return NaN when given NaN, so NaN must be replaced before the
        // clamp. Infinities need no special case: they clamp to 0 or 1.
        if (Float.isNaN(progress)) {
            progress = 0f;
        }
        progress = Math.max(0f, Math.min(1f, progress));
        // SeasonColors is notified only after the new state has been stored.
        SeasonState.set(season, phase, progress);
        SeasonColors.stateReceived();
    }

    /**
     * Payload канала целиком как массив байт.
     */
    public record SeasonPayload(byte[] data) implements class_8710 {
        public static final class_8710.class_9154<SeasonPayload> ID = new class_8710.class_9154<>(CHANNEL);
        /**
         * The decoder takes every remaining byte, so the payload has no length prefix of its own.
         * Inner lengths such as jsonLen are checked in palette.
         */
        public static final class_9139<class_2540, SeasonPayload> CODEC = class_8710.method_56484(
                (SeasonPayload payload, class_2540 buf) -> buf.method_52983(payload.data),
                (class_2540 buf) -> { byte[] b = new byte[buf.readableBytes()]; buf.method_52979(b); return new SeasonPayload(b); });

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return ID;
        }
    }
}
