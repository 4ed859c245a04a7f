// Stand-in for Minecraft 1.21.1 GameOptions (intermediary class_315): only what the mod uses.
package net.minecraft;

public class class_315 {
    public final class_304 field_1886 = new class_304();
    private final class_7172<Integer> viewDistance = new class_7172<>(12);
    private final class_7172<class_4066> particles = new class_7172<>(class_4066.field_18197);
    private final class_7172<class_4063> clouds = new class_7172<>(class_4063.field_18164);
    private final class_7172<class_5365> graphics = new class_7172<>(class_5365.field_25428);

    public class_7172<Integer> method_42503() { return viewDistance; }
    public class_7172<class_4066> method_42475() { return particles; }
    public class_7172<class_4063> method_42528() { return clouds; }
    public class_7172<class_5365> method_42534() { return graphics; }
    /**
     * Unclamped here; the game caps this by the server's view distance.
     */
    public int method_38521() { return viewDistance.method_41753(); }
    public class_5498 method_31044() { return class_5498.field_26664; }
}
