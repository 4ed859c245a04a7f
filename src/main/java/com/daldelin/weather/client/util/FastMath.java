package com.daldelin.weather.client.util;

/**
 * Table sine and cosine for any radians: 65536 steps per turn, the index wraps by mask.
 */
public final class FastMath {
    private static final float[] SIN = new float[65536];
    static {
        for (int i = 0; i < SIN.length; i++) SIN[i] = (float) Math.sin(i * Math.PI * 2.0 / 65536.0);
    }

    private FastMath() {}

    public static float sin(float rad) { return SIN[(int) (rad * 10430.378f) & 0xFFFF]; }

    // A quarter turn ahead of sin.
    public static float cos(float rad) { return SIN[(int) (rad * 10430.378f + 16384.0f) & 0xFFFF]; }
}
