// Stand-in for Minecraft 1.21.1 ChunkSection (intermediary class_2826): a 16x16x16 view of its world.
package net.minecraft;

import java.util.function.Predicate;

public class class_2826 {
    private final class_1937 world;
    private final int x0, y0, z0;

    public class_2826(class_1937 world, int cx, int sy, int cz) { this.world = world; x0 = cx << 4; y0 = sy << 4; z0 = cz << 4; }

    public class_2680 method_12254(int x, int y, int z) { return world.method_8320(new class_2338(x0 + x, y0 + y, z0 + z)); }

    /**
     * Scans placed blocks; the game checks the palette, which may list states no longer placed.
     */
    public boolean method_19523(Predicate<class_2680> test) {
        class_2338.class_2339 p = new class_2338.class_2339();
        for (int y = 0; y < 16; y++) for (int z = 0; z < 16; z++) for (int x = 0; x < 16; x++)
            if (test.test(world.method_8320(p.method_10103(x0 + x, y0 + y, z0 + z)))) return true;
        return false;
    }

    public boolean method_38292() { return !method_19523(s -> !s.method_26215()); }
}
