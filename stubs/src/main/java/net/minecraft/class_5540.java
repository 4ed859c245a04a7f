// Stand-in for Minecraft 1.21.1 AbstractCandleBlock (intermediary class_5540): only what the mod uses.
package net.minecraft;

public class class_5540 extends class_2248 {
    public static final class_2769<Boolean> field_27083 = class_2741.field_12548;

    public class_5540(String id) { super(id, 3, class_265.box(7, 0, 7, 9, 6, 9), 0, field_27083); }
}
