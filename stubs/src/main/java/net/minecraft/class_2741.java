// Stand-in for Minecraft 1.21.1 Properties (intermediary class_2741): only what the mod uses.
package net.minecraft;

public final class class_2741 {
    public static final class_2769<Integer> field_12536 = new class_2769<>("layers", 1);
    public static final class_2769<Boolean> field_12512 = new class_2769<>("snowy", false);
    public static final class_2769<Boolean> field_12548 = new class_2769<>("lit", false);
    public static final class_2769<class_2756> field_12533 = new class_2769<>("half", class_2756.field_12607);
}
