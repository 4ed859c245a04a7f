// Stand-in for Minecraft 1.21.1 GlStateManager (com.mojang.blaze3d.platform): only what the mod uses.
package com.mojang.blaze3d.platform;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;

public class GlStateManager {
    /**
     * Each call reaches GL; Minecraft caches unit and binding and skips repeats.
     */
    public static void _bindTexture(int id) { GL11.glBindTexture(GL11.GL_TEXTURE_2D, id); }
    public static void _deleteTexture(int id) { GL11.glDeleteTextures(id); }
    public static void _activeTexture(int unit) { GL13.glActiveTexture(unit); }

    public enum class_4535 {
        SRC_ALPHA(GL11.GL_SRC_ALPHA);
        public final int value;
        class_4535(int value) { this.value = value; }
    }

    public enum class_4534 {
        ONE(GL11.GL_ONE);
        public final int value;
        class_4534(int value) { this.value = value; }
    }
}
