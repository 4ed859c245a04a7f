// Stand-in for Minecraft 1.21.1 AbstractCandleBlock (intermediary class_5540): the type and its lit property, for the mod's checks; no block here is one, hence an interface.
package net.minecraft;

public interface class_5540 {
    class_2769<Boolean> field_27083 = class_2741.field_12548;
}
