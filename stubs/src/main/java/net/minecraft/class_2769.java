// Stand-in for Minecraft 1.21.1 Property (intermediary class_2769): a named block-state property with its default value.
package net.minecraft;

public class class_2769<T extends Comparable<T>> {
    public final String name;
    public final T def;

    public class_2769(String name, T def) { this.name = name; this.def = def; }

    @Override public String toString() { return name; }
}
