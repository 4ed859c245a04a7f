// Stand-in for Fabric API UseBlockCallback: only what the mod uses.
package net.fabricmc.fabric.api.event.player;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_3965;

@FunctionalInterface
public interface UseBlockCallback {
    /** The first result other than PASS wins; PASS when every callback passes. */
    Event<UseBlockCallback> EVENT = new Event<>(l -> (player, world, hand, hit) -> {
        for (UseBlockCallback c : l) {
            class_1269 r = c.interact(player, world, hand, hit);
            if (r != class_1269.field_5811) return r;
        }
        return class_1269.field_5811;
    });

    class_1269 interact(class_1657 player, class_1937 world, class_1268 hand, class_3965 hitResult);
}
