// Stand-in for Minecraft 1.21.1 StatusEffects (intermediary class_1294): only what the mod uses.
package net.minecraft;

public final class class_1294 {
    private static final class_1291 UNLUCK = new class_1291();
    public static final class_6880<class_1291> field_5908 = () -> UNLUCK;
}
