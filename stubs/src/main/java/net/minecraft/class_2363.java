// Stand-in for Minecraft 1.21.1 AbstractFurnaceBlock (intermediary class_2363): only what the mod uses.
package net.minecraft;

public class class_2363 extends class_2248 {
    public static final class_2769<Boolean> field_11105 = class_2741.field_12548;

    public class_2363(String id) { super(id, 13, class_265.FULL, BLOCK_ENTITY, field_11105); }
}
