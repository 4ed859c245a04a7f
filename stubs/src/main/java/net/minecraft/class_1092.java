// Stand-in for Minecraft 1.21.1 BakedModelManager (intermediary class_1092): only what the mod uses.
package net.minecraft;

import java.util.List;

public class class_1092 {
    // No model art is available here: the missing model has no quads and a blank sprite.
    private final class_1058 missingSprite = new class_1058(new class_7764(class_1060.blank(16, 16)), 0, 1, 0, 1);
    private final class_1087 missingModel = new class_1087() {
        @Override public List<class_777> method_4707(class_2680 state, class_2350 face, class_5819 random) { return List.of(); }
        @Override public class_1058 method_4711() { return missingSprite; }
    };

    public class_1087 method_4744() { return missingModel; }
}
