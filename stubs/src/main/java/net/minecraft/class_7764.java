// Stand-in for Minecraft 1.21.1 SpriteContents (intermediary class_7764): only what the mod uses.
package net.minecraft;

public class class_7764 {
    private final class_1011 image;

    public class_7764(class_1011 image) { this.image = image; } // host side

    public int method_45807() { return image.method_4307(); }
    public int method_45815() { return image.method_4323(); }
    public boolean method_45810(int frame, int x, int y) { return (image.method_4315(x, y) >>> 24) == 0; }
}
