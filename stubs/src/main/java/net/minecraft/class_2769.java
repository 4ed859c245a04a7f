// Stand-in for Minecraft 1.21.1 Property (intermediary class_2769): a named block-state property with its values.
package net.minecraft;

import java.util.List;

public class class_2769<T extends Comparable<T>> {
    public final String name;
    public final T def;
    public final List<T> values;

    @SafeVarargs
    public class_2769(String name, T def, T... values) { this.name = name; this.def = def; this.values = List.of(values); }

    @Override public String toString() { return name; }
}
