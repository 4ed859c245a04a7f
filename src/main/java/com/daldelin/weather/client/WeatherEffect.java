/*
 * Maps each weather effect to the byte id that stands for it in packets, with a lookup from an id
 * back to its effect.
 */
package com.daldelin.weather.client;

/**
 * All weather effects supported in Daldelin Weather.
 */
public enum WeatherEffect {
    FOG(0),
    RAIN(1),
    HAIL(3),
    STORM(4),
    THUNDER(5),
    BLIZZARD(6),
    MORNING_MIST(7),
    RAINBOW(8),
    AURORA(9),
    SHOOTING_STAR(10),
    ASH_RAIN(11),
    THUNDERSTORM(12),
    LEAF_FALL(13),
    CLOUDS(14),
    TORNADO(15),
    DEEP_FOG(16),
    SNOW_COVER(17);

    public final byte packetId;

    WeatherEffect(int packetId) {
        this.packetId = (byte) packetId;
    }

    /**
     * Scans every constant in turn; an id that no constant uses returns null, so callers must
     * handle an unknown effect.
     */
    public static WeatherEffect fromPacketId(byte id) {
        for (WeatherEffect e : values()) {
            if (e.packetId == id) return e;
        }
        return null;
    }
}
