// Stand-in for Minecraft 1.21.1 Registries (intermediary class_7923): only the registries the mod uses.
package net.minecraft;

public final class class_7923 {
    public static final class_2378<class_2248> field_41175 = new class_2378<>();
    public static final class_2378<class_3414> field_41172 = new class_2378<>();
}
