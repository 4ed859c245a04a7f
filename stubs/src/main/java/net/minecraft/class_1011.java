// Stand-in for Minecraft 1.21.1 NativeImage (intermediary class_1011): only what the mod uses.
package net.minecraft;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import javax.imageio.ImageIO;
import org.lwjgl.opengl.GL11;

// Pixels are ints in ABGR order (red in the low byte), as Minecraft stores them.
public class class_1011 implements AutoCloseable {
    private final int width, height;
    private int[] pixels;

    public class_1011(int width, int height, boolean useStb) {
        this.width = width;
        this.height = height;
        pixels = new int[width * height];
    }

    public static class_1011 method_4309(InputStream in) throws IOException {
        BufferedImage src = ImageIO.read(in);
        if (src == null) throw new IOException("Could not load image");
        class_1011 img = new class_1011(src.getWidth(), src.getHeight(), false);
        for (int y = 0; y < img.height; y++)
            for (int x = 0; x < img.width; x++) {
                int argb = src.getRGB(x, y);
                img.method_4305(x, y, argb & 0xFF00FF00 | (argb & 0xFF) << 16 | argb >> 16 & 0xFF);
            }
        return img;
    }

    public int method_4307() { return width; }
    public int method_4323() { return height; }
    public int method_4315(int x, int y) { return pixels[y * width + x]; }
    public void method_4305(int x, int y, int abgr) { pixels[y * width + x] = abgr; }

    // Writes the pixels into the bound texture's existing storage (glTexSubImage2D only).
    public void method_4301(int level, int x, int y, boolean close) {
        GL11.glTexSubImage2D(GL11.GL_TEXTURE_2D, level, x, y, width, height, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, pixels);
        if (close) close();
    }

    @Override public void close() { pixels = null; }
}
