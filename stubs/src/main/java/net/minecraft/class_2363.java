// Stand-in for Minecraft 1.21.1 AbstractFurnaceBlock (intermediary class_2363): the type and its lit property, for the mod's checks; no block here is one, hence an interface.
package net.minecraft;

public interface class_2363 {
    class_2769<Boolean> field_11105 = class_2741.field_12548;
}
