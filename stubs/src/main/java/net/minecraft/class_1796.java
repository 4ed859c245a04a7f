// Stand-in for Minecraft 1.21.1 ItemCooldownManager (intermediary class_1796): only what the mod uses.
package net.minecraft;

public class class_1796 {
    /** isCoolingDown: no item cools down here */
    public boolean method_7904(class_1792 item) { return false; }
}
