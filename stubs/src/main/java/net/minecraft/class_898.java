// Stand-in for Minecraft 1.21.1 EntityRenderDispatcher (intermediary class_898): only what the mod uses.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class class_898 {
    public final Map<Class<?>, class_897<?>> renderers = new HashMap<>(); // host side: renderer per entity class

    // host side: players get a living-entity renderer with the player model, as in vanilla.
    public class_898() { renderers.put(class_1657.class, new class_922<class_1657, class_591<class_1657>>(new class_591<>()) {}); }

    // The renderer registered for the entity's class or its nearest superclass.
    public class_897<?> method_3953(class_1297 entity) {
        for (Class<?> c = entity.getClass(); c != null; c = c.getSuperclass()) {
            class_897<?> r = renderers.get(c);
            if (r != null) return r;
        }
        return null;
    }
}
