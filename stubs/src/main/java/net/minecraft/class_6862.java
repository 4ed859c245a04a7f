// Stand-in for Minecraft 1.21.1 TagKey (intermediary class_6862): a tag as a membership test.
package net.minecraft;

import java.util.function.Predicate;

public class class_6862<T> {
    private final Predicate<T> members;

    public class_6862(Predicate<T> members) { this.members = members; }

    public boolean contains(T value) { return members.test(value); }
}
