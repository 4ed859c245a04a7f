// Stand-in for Minecraft 1.21.1 RegistryKey (intermediary class_5321): a key compared by its id.
package net.minecraft;

public final class class_5321<T> {
    private final String id;

    public class_5321(String id) { this.id = id; }

    @Override public boolean equals(Object o) { return o instanceof class_5321<?> k && k.id.equals(id); }
    @Override public int hashCode() { return id.hashCode(); }
    @Override public String toString() { return "ResourceKey[" + id + "]"; }
}
