// Stand-in for Minecraft 1.21.1 RenderLayer (intermediary class_1921): only what the mod uses.
package net.minecraft;

import com.mojang.blaze3d.systems.RenderSystem;

public class class_1921 {
    private static final class_1921 LINES = new class_1921("rendertype_lines", class_290.field_29337,
            class_293.class_5596.field_27377, null, true);
    static final class_1921 SOLID = new class_1921("rendertype_solid", class_290.field_1590,
            class_293.class_5596.field_27382, class_1723.field_21668, false);

    private final String program;
    final class_293 format;
    final class_293.class_5596 mode;
    private final class_2960 texture;
    private final boolean translucent;

    class_1921(String program, class_293 format, class_293.class_5596 mode, class_2960 texture, boolean translucent) {
        this.program = program;
        this.format = format;
        this.mode = mode;
        this.texture = texture;
        this.translucent = translucent;
    }

    public static class_1921 method_23594() { return LINES; }

    // Sets the layer's program, texture, lightmap and blending around the draw.
    void draw(class_9801 built) {
        RenderSystem.setShader(() -> class_757.program(program, format));
        if (texture != null) RenderSystem.setShaderTexture(0, texture);
        class_765 lightmap = format.offset(class_293.UV2) >= 0 ? class_310.method_1551().field_1773.method_22974() : null;
        if (lightmap != null) lightmap.method_3316();
        // Each blended layer uses the default alpha blend here, whereas the game's crumbling
        // layers blend with the destination colour.
        if (translucent) { RenderSystem.enableBlend(); RenderSystem.defaultBlendFunc(); }
        class_286.method_43433(built);
        if (translucent) RenderSystem.disableBlend();
        if (lightmap != null) lightmap.method_3315();
    }
}
