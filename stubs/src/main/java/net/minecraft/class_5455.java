// Stand-in for Minecraft 1.21.1 DynamicRegistryManager (intermediary class_5455): registries by key.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class class_5455 {
    private final Map<class_5321<?>, class_2378<?>> registries = new HashMap<>();

    /** Host side: adds a registry under its key. */
    public <E> void put(class_5321<class_2378<E>> key, class_2378<E> registry) { registries.put(key, registry); }

    @SuppressWarnings("unchecked")
    public <E> class_2378<E> method_30530(class_5321<? extends class_2378<? extends E>> key) {
        class_2378<E> r = (class_2378<E>) registries.get(key);
        if (r == null) throw new IllegalStateException("Missing registry: " + key);
        return r;
    }
}
