// Stand-in for Minecraft 1.21.1 BufferRenderer (intermediary class_286): only what the mod uses.
package net.minecraft;

import com.mojang.blaze3d.systems.RenderSystem;
import java.util.HashMap;
import java.util.Map;

public class class_286 {
    private static final Map<class_293, class_291> BUFFERS = new HashMap<>();

    // Uploads the vertices into the format's shared VBO and draws them with the current program.
    public static void method_43433(class_9801 built) {
        class_291 vb = BUFFERS.computeIfAbsent(built.method_60822().comp_749(), f -> new class_291(class_291.class_8555.field_44794));
        vb.method_1353();
        vb.method_1352(built);
        class_5944 program = RenderSystem.getShader();
        if (program != null) vb.method_34427(RenderSystem.getModelViewMatrix(), RenderSystem.getProjectionMatrix(), program);
    }

    public static void method_43436() { class_291.method_1354(); }
}
