// Stand-in for Minecraft 1.21.1 Registry (intermediary class_2378): entries in raw-id order with their ids.
package net.minecraft;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class class_2378<T> implements Iterable<T> {
    private final List<T> entries = new ArrayList<>();
    private final Map<T, class_2960> ids = new IdentityHashMap<>();

    /**
     * Accepts repeated ids and entries unchecked; the game's registry throws on duplicates.
     */
    public static <V, T extends V> T method_10230(class_2378<V> registry, class_2960 id, T entry) {
        registry.entries.add(entry);
        registry.ids.put(entry, id);
        return entry;
    }

    public int method_10204() { return entries.size(); }
    public T method_10200(int rawId) { return rawId >= 0 && rawId < entries.size() ? entries.get(rawId) : null; }
    public class_2960 method_10221(T entry) { return ids.get(entry); }
    @Override public Iterator<T> iterator() { return entries.iterator(); }
}
