// Stand-in for Minecraft 1.21.1 MathHelper (intermediary class_3532): only what the mod uses.
package net.minecraft;

/**
 * Matches the game's formulas except sine and cosine: these are exact here, but the game reads
 * them from a lookup table.
 */
public final class class_3532 {
    public static int method_15357(double v) { return (int) Math.floor(v); }
    public static float method_15374(float v) { return (float) Math.sin(v); }
    public static float method_15362(float v) { return (float) Math.cos(v); }
    public static float method_15363(float v, float min, float max) { return v < min ? min : Math.min(v, max); }
    public static float method_16439(float delta, float start, float end) { return start + delta * (end - start); }
    public static double method_16436(double delta, double start, double end) { return start + delta * (end - start); }
    public static float method_15393(float deg) {
        float f = deg % 360f;
        if (f >= 180f) f -= 360f;
        if (f < -180f) f += 360f;
        return f;
    }
    public static float method_17821(float delta, float start, float end) { return start + delta * method_15393(end - start); }
}
