// Stand-in for Minecraft 1.21.1 ModelLoader (intermediary class_1088): only what the mod uses.
package net.minecraft;

import java.util.List;
import java.util.stream.IntStream;

public class class_1088 {
    // The ten block-breaking stages, each drawn with its destroy_stage texture.
    public static final List<class_1921> field_21772 = IntStream.range(0, 10)
            .mapToObj(i -> new class_1921("rendertype_crumbling", class_290.field_1590, class_293.class_5596.field_27382,
                    class_2960.method_60656("textures/block/destroy_stage_" + i + ".png"), true))
            .toList();
}
