// Stand-in for Minecraft 1.21.1 ClientWorld (intermediary class_638): only what the mod uses.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_638 extends class_1937 {
    // Host side: the entities of the world (the player included).
    public final List<class_1297> entities = new ArrayList<>();
    private final class_631 chunkManager = new class_631(this);

    // host side: a world whose one biome is the given one
    public class_638(class_1959 biome) { super(biome); }

    public class_631 method_2935() { return chunkManager; }
    public Iterable<class_1297> method_18112() { return entities; }

    public List<class_742> method_18456() {
        List<class_742> out = new ArrayList<>();
        for (class_1297 e : entities) if (e instanceof class_742 p) out.add(p);
        return out;
    }

    public float method_23787(float tickDelta) {
        float g = 1.0f - (class_3532.method_15362(method_30274(tickDelta) * 6.2831855f) * 2.0f + 0.25f);
        g = class_3532.method_15363(g, 0.0f, 1.0f);
        return g * g * 0.5f;
    }

    /** Biome colours are not cached here, so there is nothing to reset. */
    public void method_23784() {}
}
