package com.daldelin.weather.client.tornado;

import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_3414;
import net.minecraft.class_7923;

// ═══════════════════════════════════════════════════
//  토네이도 사운드 이벤트 등록
//  4개 사운드: 3겹 바람 레이어 + 돌풍
// ═══════════════════════════════════════════════════
public final class TornadoSounds {

    /**
     * Holds only static sound events, so it is never instantiated.
     */
    private TornadoSounds() {}

    /** 장거리 바람 */
    public static final class_3414 WIND_FAR = register("tornado.wind_far");

    /** 중거리 바람 */
    public static final class_3414 WIND_MID = register("tornado.wind_mid");

    /** 근거리 바람 */
    public static final class_3414 WIND_CLOSE = register("tornado.wind_close");

    /** 돌풍 */
    public static final class_3414 GUST = register("tornado.gust");

    /**
     * Registers under the votiveweather namespace, for example votiveweather:tornado.wind_far.
     */
    private static class_3414 register(String path) {
        class_2960 id = class_2960.method_60655("votiveweather", path);
        class_3414 event = class_3414.method_47908(id);
        return class_2378.method_10230(class_7923.field_41172, id, event);
    }

    /**
     * Empty on purpose. Calling it loads the class, whose static fields perform the four
     * registrations.
     */
    public static void init() {
        // 클래스 로딩시 static 필드 초기화로 등록 완료
        // 이 메서드는 명시적 초기화 트리거용
    }
}
