// Stand-in for Minecraft 1.21.1 LightmapTextureManager (intermediary class_765): only what the mod uses.
package net.minecraft;

import com.mojang.blaze3d.systems.RenderSystem;

public class class_765 {
    public final class_1011 field_4133 = new class_1011(16, 16, false);
    private final class_1044 texture = new class_1044() {};

    // Block light on x, sky light on y; each cell is grey at the brighter of the two levels, on
    // vanilla's brightness curve f / (4 - 3f).
    public class_765() {
        for (int sky = 0; sky < 16; sky++)
            for (int block = 0; block < 16; block++) {
                float f = Math.max(sky, block) / 15f;
                int v = (int) (255 * f / (4 - 3 * f));
                field_4133.method_4305(block, sky, 0xFF000000 | v << 16 | v << 8 | v);
            }
    }

    // Uploads the current image and puts it in shader texture slot 2, the lightmap slot.
    public void method_3316() {
        texture.upload(field_4133);
        RenderSystem.setShaderTexture(2, texture.method_4624());
    }

    public void method_3315() { RenderSystem.setShaderTexture(2, 0); }
}
