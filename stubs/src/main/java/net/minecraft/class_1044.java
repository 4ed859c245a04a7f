// Stand-in for Minecraft 1.21.1 AbstractTexture (intermediary class_1044): only what the mod uses.
package net.minecraft;

import org.lwjgl.opengl.GL11;

public abstract class class_1044 {
    protected int field_5204 = -1;

    public int method_4624() {
        if (field_5204 == -1) field_5204 = GL11.glGenTextures();
        return field_5204;
    }

    public void method_4527(boolean bilinear, boolean mipmap) {
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, method_4624());
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, bilinear
                ? (mipmap ? GL11.GL_LINEAR_MIPMAP_LINEAR : GL11.GL_LINEAR) : (mipmap ? GL11.GL_NEAREST_MIPMAP_LINEAR : GL11.GL_NEAREST));
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, bilinear ? GL11.GL_LINEAR : GL11.GL_NEAREST);
    }

    // Allocates the texture at the image's size and uploads it, as vanilla's texture loading does.
    void upload(class_1011 image) {
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, method_4624());
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, image.method_4307(), image.method_4323(), 0,
                GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, (java.nio.ByteBuffer) null);
        image.method_4301(0, 0, 0, false);
        method_4527(false, false);
    }
}
