// Stand-in for Minecraft 1.21.1 TallPlantBlock (intermediary class_2320): only what the mod uses.
package net.minecraft;

public class class_2320 extends class_2248 {
    public static final class_2769<class_2756> field_10929 = class_2741.field_12533;

    public class_2320(String id) { super(id, 0, class_265.EMPTY, OFFSET, field_10929); }
}
