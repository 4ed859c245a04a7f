// Stand-in for Minecraft 1.21.1 Block (intermediary class_2248): id, light, collision shape and states.
package net.minecraft;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class class_2248 {
    public static final int FLUID = 1, OFFSET = 2, BLOCK_ENTITY = 4;
    public final String id;
    final int luminance, flags;
    private static final class_265 PLANT = class_265.box(2, 0, 2, 14, 13, 14);
    private final class_265 shape;
    private final Map<Map<class_2769<?>, Comparable<?>>, class_2680> states = new HashMap<>();
    private class_2680 defaultState;

    /** Registers the block as minecraft:id; shape is the collision shape of every state. */
    public class_2248(String id, int luminance, class_265 shape, int flags, class_2769<?>... props) {
        this.id = id; this.luminance = luminance; this.shape = shape; this.flags = flags;
        Map<class_2769<?>, Comparable<?>> m = new LinkedHashMap<>();
        for (class_2769<?> p : props) m.put(p, p.def);
        defaultState = state(m);
        class_2378.method_10230(class_7923.field_41175, class_2960.method_60655("minecraft", id), this);
    }

    final class_2680 state(Map<class_2769<?>, Comparable<?>> values) {
        return states.computeIfAbsent(values, v -> new class_2680(this, v));
    }

    /** Blocks that start lit, as campfires and redstone torches do in the game. */
    final class_2248 litByDefault() {
        defaultState = defaultState.method_11657(class_2741.field_12548, true);
        return this;
    }

    /** Collision shape of a state; blocks whose shape depends on the state override this. */
    protected class_265 shape(class_2680 state) { return shape; }

    /** Outline shape: the collision shape, or a plant-sized box for blocks one walks through. */
    protected class_265 outline(class_2680 state) {
        class_265 s = shape(state);
        return !s.method_1110() || this == class_2246.field_10124 || (flags & FLUID) != 0 ? s : PLANT;
    }

    public class_2680 method_9564() { return defaultState; }
    @Override public String toString() { return "Block{minecraft:" + id + "}"; }
}
