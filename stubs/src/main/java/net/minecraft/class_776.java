// Stand-in for Minecraft 1.21.1 BlockRenderManager (intermediary class_776): only what the mod uses.
package net.minecraft;

public class class_776 {
    private final class_773 models = new class_773();
    private final class_778 modelRenderer = new class_778();

    public class_776() {} // host side

    public class_1087 method_3349(class_2680 state) { return models.method_3335(state); }
    public class_773 method_3351() { return models; }
    public class_778 method_3350() { return modelRenderer; }
}
