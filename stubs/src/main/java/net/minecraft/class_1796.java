// Stand-in for Minecraft 1.21.1 ItemCooldownManager (intermediary class_1796): only what the mod uses.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class class_1796 {
    private final Map<class_1792, Integer> ticksLeft = new HashMap<>();

    public boolean method_7904(class_1792 item) { return ticksLeft.getOrDefault(item, 0) > 0; }
    /** Host side: starts a cooldown of the given ticks. */
    public void method_7906(class_1792 item, int ticks) { ticksLeft.put(item, ticks); }
}
