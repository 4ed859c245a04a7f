// Stand-in for Minecraft 1.21.1 CampfireBlock (intermediary class_3922): only what the mod uses.
package net.minecraft;

public class class_3922 extends class_2248 {
    public static final class_2769<Boolean> field_17352 = class_2741.field_12548;

    public class_3922(String id, int luminance) {
        super(id, luminance, class_265.box(0, 0, 0, 16, 7, 16), BLOCK_ENTITY, field_17352);
        litByDefault();
    }
}
