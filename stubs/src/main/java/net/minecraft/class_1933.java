// Stand-in for Minecraft 1.21.1 GrassColors (intermediary class_1933): colormap without the texture.
package net.minecraft;

public final class class_1933 {
    /** The colormap triangle spanned by its hot-wet, hot-dry and cold corners, as the game's texture is. */
    static int colormap(double temperature, double downfall, int hotWet, int hotDry, int cold) {
        downfall *= temperature;
        double c = 1 - temperature, a = downfall, b = 1 - c - a;
        int out = 0;
        for (int s = 0; s <= 16; s += 8) {
            double v = a * (hotWet >> s & 255) + b * (hotDry >> s & 255) + c * (cold >> s & 255);
            out |= Math.min(255, Math.max(0, (int) Math.round(v))) << s;
        }
        return 0xFF000000 | out;
    }

    public static int method_8377(double temperature, double downfall) { return colormap(temperature, downfall, 0x47CD33, 0xBFB755, 0x80B497); }
    public static int method_49724() { return method_8377(0.5, 1.0); }
}
