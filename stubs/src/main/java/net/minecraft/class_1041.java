// Stand-in for Minecraft 1.21.1 Window (intermediary class_1041): only what the mod uses.
package net.minecraft;

public class class_1041 {
    private final int framebufferWidth, framebufferHeight;

    public class_1041(int width, int height) { framebufferWidth = width; framebufferHeight = height; } // host side

    public int method_4489() { return framebufferWidth; }
    public int method_4506() { return framebufferHeight; }
}
