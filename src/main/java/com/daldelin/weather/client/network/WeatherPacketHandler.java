package com.daldelin.weather.client.network;

import com.daldelin.weather.client.DaldelinWeatherClient;
import com.daldelin.weather.client.WeatherEffect;
import com.daldelin.weather.client.WeatherManager;
import com.daldelin.weather.client.ash.AshManager;
import com.daldelin.weather.client.aurora.AuroraManager;
import com.daldelin.weather.client.blizzard.BlizzardManager;
import com.daldelin.weather.client.cloud.CloudManager;
import com.daldelin.weather.client.deepfog.DeepFogManager;
import com.daldelin.weather.client.fog.FogManager;
import com.daldelin.weather.client.hail.HailManager;
import com.daldelin.weather.client.leaves.LeafFallManager;
import com.daldelin.weather.client.marker.MarkerManager;
import com.daldelin.weather.client.mist.MistManager;
import com.daldelin.weather.client.rain.RainManager;
import com.daldelin.weather.client.rainbow.RainbowManager;
import com.daldelin.weather.client.sky.ShootingStarManager;
import com.daldelin.weather.client.snow.SnowFieldManager;
import com.daldelin.weather.client.storm.StormManager;
import com.daldelin.weather.client.thunder.ThunderManager;
import com.daldelin.weather.client.tornado.TornadoManager;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

public class WeatherPacketHandler {

    // -------------------------------------------------------------------------
    // 채널 이름
    // -------------------------------------------------------------------------
    private static final class_2960 CHANNEL = class_2960.method_60655("votiverp", "weather");

    // -------------------------------------------------------------------------
    // 패킷 프로토콜 버전 상수 (첫 번째 바이트)
    //
    // 페이로드의 첫 번째 바이트로 이전/신규 포맷을 구분합니다.
    // -------------------------------------------------------------------------
    /** V2 통합 날씨 패킷 버전 바이트. */
    private static final byte PROTOCOL_VERSION = 2;

    // -------------------------------------------------------------------------
    // 등록
    // -------------------------------------------------------------------------

    /**
     * ClientPlayNetworking 으로 패킷 핸들러를 등록합니다.
     */
    public static void register() {
        // The payload type and its codec are registered under the same ID that the receiver below
        // is bound to.
        PayloadTypeRegistry.playS2C().register(WeatherPayload.ID, WeatherPayload.CODEC);
        ClientPlayNetworking.registerGlobalReceiver(WeatherPayload.ID,
                (payload, context) -> {
                    // Any short read or bad value thrown while parsing is logged here. Each
                    // handler calls client.execute only after it has read everything it needs, so
                    // a truncated packet applies nothing.
                    try {
                        // The payload bytes are wrapped rather than copied, and reading starts at
                        // the first byte.
                        class_2540 buf = new class_2540(Unpooled.wrappedBuffer(payload.data()));
                        class_310 client = context.client();

                        // 첫 번째 바이트로 버전 확인 (readerIndex advances past this byte)
                        byte firstByte = buf.readByte();

                        // Version bytes 2 to 5 are checked before the legacy fallback, so legacy
                        // action bytes must stay outside 2..5. Only 0 and 1 mean anything to
                        // handleV1Legacy.
                        if (firstByte == PROTOCOL_VERSION) {
                            handleV2(client, buf);
                        } else if (firstByte == (byte) 3) {
                            handleV3MarkerSync(client, buf);
                        } else if (firstByte == (byte) 4) {
                            handleV4Wind(client, buf);
                        } else if (firstByte == (byte) 5) {
                            handleV5Trample(client, buf);
                        } else {
                            // 이전 형식 (버전 바이트 없음): firstByte 는 action 바이트
                            handleV1Legacy(client, firstByte, buf);
                        }
                    } catch (Exception e) {
                        DaldelinWeatherClient.LOGGER.warn("[WeatherPacketHandler] Malformed packet", e);
                    }
                });
        DaldelinWeatherClient.LOGGER.info("[WeatherPacketHandler] Registered on channel {}", CHANNEL);
    }

    // -------------------------------------------------------------------------
    // V2 패킷 파싱
    // -------------------------------------------------------------------------

    /**
     * 버전 바이트를 이미 소비한 상태의 {@code buf} 에서 V2 패킷을 파싱하고
     * {@link #dispatchV2} 로 위임합니다.
     *
     * <p>V2 페이로드 구조 (version 바이트는 호출 전에 readByte() 로 소비):
     * <pre>
     * [byte]  effectId
     * [byte]  action      (1=ON, 그 외=OFF)
     * [float] intensity   (0.0 – 1.0 로 클램프)
     * [byte]  paramCount
     * [float × paramCount] params...
     * </pre>
     */
    private static void handleV2(class_310 client, class_2540 buf) {
        byte effectIdByte = buf.readByte();
        byte action       = buf.readByte();
        float intensity   = buf.readFloat();
        // The count is read unsigned, so a byte of -1 becomes 255 and is rejected by the 16 limit
        // below.
        int paramCount    = buf.readByte() & 0xFF;

        // NaN / Inf 방어
        if (Float.isNaN(intensity) || Float.isInfinite(intensity)) intensity = 0f;
        // The intensity is first forced finite, then clamped to 0..1. For example, 1.7 becomes 1.0
        // and -0.2 becomes 0.
        final float validatedIntensity = Math.max(0f, Math.min(1f, intensity));

        // paramCount 상한 검증 (방어적 최대값: 16)
        if (paramCount > 16) {
            DaldelinWeatherClient.LOGGER.warn("[WeatherPacketHandler] paramCount {} exceeds limit", paramCount);
            return;
        }

        float[] params = new float[paramCount];
        for (int i = 0; i < paramCount; i++) {
            float v = buf.readFloat();
            params[i] = (Float.isNaN(v) || Float.isInfinite(v)) ? 0f : v;
        }

        // Params are read before the effect id is checked, so an unknown id still consumes the
        // whole payload before returning.
        WeatherEffect effect = WeatherEffect.fromPacketId(effectIdByte);
        if (effect == null) {
            DaldelinWeatherClient.LOGGER.warn("[WeatherPacketHandler] Unknown effectId: {}", effectIdByte);
            return;
        }

        // Parsing runs on the network thread, and every manager call is deferred to the client
        // thread.
        client.execute(() -> dispatchV2(effect, action, validatedIntensity, params));
    }

    /** 바람을 쓰는 이펙트가 모두 꺼졌으면 바람을 기본값으로 되돌림 */
    private static void checkWindReset() {
        // Call this only after the effect being turned off has been disabled, or it still counts
        // as active and the wind is kept. Every effect counts through isActivelyEnabled, so one
        // that is still fading out does not keep the wind.
        boolean anyActive = RainManager.isActivelyEnabled() || FogManager.isActivelyEnabled() || HailManager.isActivelyEnabled()
                         || StormManager.isActivelyEnabled() || BlizzardManager.isActivelyEnabled()
                         || AshManager.isActivelyEnabled()   || DeepFogManager.isActivelyEnabled();
        if (!anyActive) {
            WeatherManager.setWind(0.4f, 0f);       // 각도 0.4, 속도 0 으로 리셋
        }
    }

    /**
     * V2 패킷 디스패치 — 클라이언트 스레드에서 호출.
     */
    private static void dispatchV2(WeatherEffect effect, byte action, float intensity, float[] p) {
        // Only action 1 means ON, and any other byte is treated as OFF.
        boolean on = (action == 1);

        switch (effect) {
            case FOG -> {
                if (!on) {
                    FogManager.setEnabled(false);
                    checkWindReset(); return;
                }
                float r       = p.length > 0 ? p[0] : 0.75f;
                float g       = p.length > 1 ? p[1] : 0.78f;
                float b       = p.length > 2 ? p[2] : 0.82f;
                float maxDist = p.length > 3 ? p[3] : 90f;
                FogManager.setTarget(intensity, r, g, b, maxDist);
                FogManager.setEnabled(true);
                // Wind is set only when both angle (p[4]) and speed (p[5]) are present. Five or
                // fewer params leave the current wind unchanged.
                if (p.length >= 6) WeatherManager.setWind(p[4], p[5]);
            }
            case RAIN -> {
                // OFF 시 잔류 intensity 초기화
                RainManager.setIntensity(on ? intensity : 0f);
                RainManager.setEnabled(on);
                if (on && p.length >= 2) WeatherManager.setWind(p[0], p[1]);
                if (!on) checkWindReset();
            }
            case HAIL -> {
                // OFF 시 잔류 intensity 초기화
                HailManager.setIntensity(on ? intensity : 0f);
                HailManager.setEnabled(on);
                if (on && p.length >= 2) WeatherManager.setWind(p[0], p[1]);
                if (!on) checkWindReset();
            }
            case STORM -> {
                StormManager.setEnabled(on);
                // Storm ON 시 RainManager intensity 최대
                if (on) RainManager.setIntensity(1.0f);
                // Storm rain follows the ON/OFF state, while rain intensity is forced to 1.0 only
                // when turning on.
                RainManager.setStormRain(on);
                if (on && p.length >= 2) WeatherManager.setWind(p[0], p[1]);
                if (!on) checkWindReset();
            }
            case THUNDER -> {
                ThunderManager.setEnabled(on);
                // 단독 THUNDER 는 스톰 모드 없이 동작
                ThunderManager.setStormMode(false);
            }
            case BLIZZARD -> {
                BlizzardManager.setIntensity(on ? intensity : 0f);
                BlizzardManager.setEnabled(on);
                if (on && p.length >= 2) WeatherManager.setWind(p[0], p[1]);
                if (!on) checkWindReset();
            }
            case MORNING_MIST -> {
                MistManager.setEnabled(on);
            }
            case RAINBOW -> {
                RainbowManager.setIntensity(on ? intensity : 0f);
                RainbowManager.setEnabled(on);
            }
            case AURORA -> {
                AuroraManager.setIntensity(on ? intensity : 0f);
                AuroraManager.setEnabled(on);
            }
            case SHOOTING_STAR -> {
                ShootingStarManager.setEnabled(on);
            }
            case ASH_RAIN -> {
                // OFF 시 잔류 intensity 초기화
                AshManager.setIntensity(on ? intensity : 0f);
                AshManager.setEnabled(on);
                if (on && p.length >= 2) WeatherManager.setWind(p[0], p[1]);
                if (!on) checkWindReset();
            }
            case THUNDERSTORM -> {
                // THUNDER + STORM 동시
                ThunderManager.setStormMode(true);
                ThunderManager.setEnabled(on);
                StormManager.setEnabled(on);
                // Storm ON 시 RainManager intensity 최대
                if (on) RainManager.setIntensity(1.0f);
                RainManager.setStormRain(on);
                if (on && p.length >= 2) WeatherManager.setWind(p[0], p[1]);
                if (!on) checkWindReset();
            }
            case LEAF_FALL -> LeafFallManager.setServerIntensity(on ? intensity : 0f);
            case CLOUDS -> {
                if (on) {
                    // params: [coverage, height, thickness, darkness, cloudType]
                    float cov  = p.length >= 1 ? p[0] : 0.5f;
                    float hgt  = p.length >= 2 ? p[1] : 128f;
                    float thk  = p.length >= 3 ? p[2] : 60f;
                    float drk  = p.length >= 4 ? p[3] : 0f;
                    // The cast truncates the cloud type toward zero, so 2.9 gives type 2.
                    int   typ  = p.length >= 5 ? (int) p[4] : 0;
                    CloudManager.setServerOverride(cov, hgt, thk, drk, typ);
                } else {
                    CloudManager.clearServerOverride();
                }
            }
            case TORNADO -> {
                if (on) {
                    TornadoManager.applyServerState(intensity, p);
                } else {
                    TornadoManager.disable();
                }
            }
            case DEEP_FOG -> {
                if (!on) {
                    DeepFogManager.setEnabled(false);
                    checkWindReset(); return;
                }
                float r        = p.length > 0 ? p[0] : 0.82f;
                float g        = p.length > 1 ? p[1] : 0.84f;
                float b        = p.length > 2 ? p[2] : 0.87f;
                float baseY    = p.length > 3 ? p[3] : 64f;
                float radius   = p.length > 4 ? p[4] : 80f;
                DeepFogManager.setTarget(intensity, r, g, b, baseY, radius);
                DeepFogManager.setEnabled(true);
                // index 5,6: 바람(angle, speed)
                if (p.length >= 7) {
                    WeatherManager.setWind(p[5], p[6]);
                }
            }
            case SNOW_COVER -> {
                // OFF sets snow cover to 0 rather than having a separate disable call.
                SnowFieldManager.setCover(on ? intensity : 0f);
            }
            default -> DaldelinWeatherClient.LOGGER.warn("[WeatherPacketHandler] Unhandled effect in dispatch: {}", effect);
        }
    }

    // -------------------------------------------------------------------------
    // V5 발자국 파싱
    //
    // 패킷 형식:
    //   [byte]  subtype:  0=FOOTPRINT_FULL, 1=FOOTPRINT_DELTA,
    //                     2=FOOTPRINT_CLEAR, 3=FOOTPRINT_APPEND
    //   [int] count  (CLEAR 제외)
    //   [count × {x:int, z:int, amt:byte(0~255)}]
    //
    // SnowFieldManager 의 발자국 API(applyTrampleSnapshot/…/clearTrample) 로 위임.
    // -------------------------------------------------------------------------

    private static final int SUBTYPE_FOOTPRINT_FULL   = 0;
    private static final int SUBTYPE_FOOTPRINT_DELTA  = 1;
    private static final int SUBTYPE_FOOTPRINT_CLEAR  = 2;
    private static final int SUBTYPE_FOOTPRINT_APPEND = 3;

    // 페이로드 안전 한계 — 스푸핑/오류 패킷에 대비한 방어 상한
    private static final int MAX_TRAMPLE = 300_000;

    private static void handleV5Trample(class_310 client, class_2540 buf) {
        int subtype = buf.readByte() & 0xFF;
        // CLEAR carries no count or entries, so nothing further is read.
        if (subtype == SUBTYPE_FOOTPRINT_CLEAR) {
            client.execute(SnowFieldManager::clearTrample);
            return;
        }

        int count = buf.readInt();
        // A negative count or one above MAX_TRAMPLE drops the packet silently.
        if (count < 0 || count > MAX_TRAMPLE) return;
        // 선언된 항목이 실제 남은 페이로드보다 큰 패킷은 폐기 (항목당 9바이트)
        if ((long) count * 9L > buf.readableBytes()) return;

        final int[] xs  = new int[count];
        final int[] zs  = new int[count];
        final int[] amt = new int[count];
        for (int i = 0; i < count; i++) {
            xs[i]  = buf.readInt();
            zs[i]  = buf.readInt();
            // The byte is read unsigned, so 0xFF gives 255 rather than -1.
            amt[i] = buf.readByte() & 0xFF;   // 부호 확장 방지 위해 무부호
        }
        final int n = count;
        // An unknown subtype has already had its entries consumed and is dropped here without
        // effect.
        switch (subtype) {
            case SUBTYPE_FOOTPRINT_FULL   -> client.execute(
                    () -> SnowFieldManager.applyTrampleSnapshot(xs, zs, amt, n));
            case SUBTYPE_FOOTPRINT_DELTA  -> client.execute(
                    () -> SnowFieldManager.applyTrampleDelta(xs, zs, amt, n));
            case SUBTYPE_FOOTPRINT_APPEND -> client.execute(
                    () -> SnowFieldManager.appendTrample(xs, zs, amt, n));
            default -> { /* 알 수 없는 서브타입 무시 */ }
        }
    }

    // -------------------------------------------------------------------------
    // V4 바람 패킷 파싱
    //
    // 형식: [float angle] [float speed]
    // -------------------------------------------------------------------------

    private static void handleV4Wind(class_310 client, class_2540 buf) {
        float angle = buf.readFloat();
        float speed = buf.readFloat();
        // Non-finite values fall back to angle 0.4 and speed 0.3. Speed is then clamped to 0..5 (7
        // becomes 5), while the angle is not clamped.
        if (Float.isNaN(angle) || Float.isInfinite(angle)) angle = 0.4f;
        if (Float.isNaN(speed) || Float.isInfinite(speed)) speed = 0.3f;
        final float validAngle = angle;
        final float validSpeed = Math.max(0f, Math.min(5f, speed));
        client.execute(() -> WeatherManager.setWind(validAngle, validSpeed));
    }

    // -------------------------------------------------------------------------
    // V3 Marker 동기화 패킷 파싱
    //
    // Format: [byte count] [float x][float z][float radius][byte effectType][float intensity] × count
    // -------------------------------------------------------------------------

    /**
     * S2C V3 marker sync 패킷을 파싱하고 {@link MarkerManager#setMarkers(List)} 를 호출합니다.
     *
     * <p>{@code buf} 는 버전 바이트가 이미 소비된 상태입니다.
     */
    private static void handleV3MarkerSync(class_310 client, class_2540 buf) {
        // The count is read unsigned, giving 0..255 markers per packet.
        int count = buf.readByte() & 0xFF;
        List<MarkerManager.MarkerInfo> markers = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            float x          = buf.readFloat();
            float z          = buf.readFloat();
            float radius     = buf.readFloat();
            byte  effectType = buf.readByte();
            float intensity  = buf.readFloat();

            markers.add(new MarkerManager.MarkerInfo(x, z, radius, effectType, intensity));
        }
        // The list is complete before it is handed to the client thread, so MarkerManager never
        // sees a partial set.
        client.execute(() -> {
            MarkerManager.setMarkers(markers);
            DaldelinWeatherClient.LOGGER.info("[WeatherPacketHandler] Received {} marker(s)", count);
        });
    }

    // -------------------------------------------------------------------------
    // 이전 형식 (버전 바이트 없음) — Fog 이펙트
    //
    // 이전 형식 수신 시 호환 유지를 위해 FogManager 로 라우팅.
    // -------------------------------------------------------------------------

    private static void handleV1Legacy(class_310 client, byte action, class_2540 buf) {
        // OFF reads no further bytes, and ON expects exactly five floats after the action byte.
        if (action == 0) { // OFF
            client.execute(() -> FogManager.setEnabled(false));
        } else if (action == 1) { // ON
            float density     = buf.readFloat();
            float r           = buf.readFloat();
            float g           = buf.readFloat();
            float b           = buf.readFloat();
            float maxDistance = buf.readFloat();
            // 이전 형식 density → intensity 변환 (0.035 = 이전 형식 최대값), 1.0 으로 클램프.
            float legacyIntensity = Math.min(1.0f, density / 0.035f);
            client.execute(() -> {
                FogManager.setTarget(legacyIntensity, r, g, b, maxDistance);
                FogManager.setEnabled(true);
            });
        } else {
            DaldelinWeatherClient.LOGGER.warn("[WeatherPacketHandler] Legacy packet has unrecognised action byte: {}", action);
        }
    }

    public record WeatherPayload(byte[] data) implements class_8710 {
        public static final class_8710.class_9154<WeatherPayload> ID =
                new class_8710.class_9154<>(CHANNEL);
        public static final class_9139<class_2540, WeatherPayload> CODEC =
                class_8710.method_56484(
                        (WeatherPayload payload, class_2540 buf) -> buf.method_52983(payload.data),
                        (class_2540 buf) -> {
                            // The decoder takes every remaining readable byte as the raw body, so
                            // all framing, including the version byte, is parsed by the handlers
                            // above.
                            byte[] bytes = new byte[buf.readableBytes()];
                            buf.method_52979(bytes);
                            return new WeatherPayload(bytes);
                        });

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return ID;
        }
    }
}
