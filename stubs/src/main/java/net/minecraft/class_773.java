// Stand-in for Minecraft 1.21.1 BlockModels (intermediary class_773): only what the mod uses.
package net.minecraft;

public class class_773 {
    private final class_1092 modelManager = new class_1092();

    public class_1087 method_3335(class_2680 state) { return modelManager.method_4744(); }
    public class_1058 method_3339(class_2680 state) { return method_3335(state).method_4711(); }
    public class_1092 method_3333() { return modelManager; }
}
