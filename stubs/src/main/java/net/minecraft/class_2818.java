// Stand-in for Minecraft 1.21.1 WorldChunk (intermediary class_2818): a 16x16 column view of its world.
package net.minecraft;

public class class_2818 {
    final class_1937 world;
    private final class_1923 pos;

    public class_2818(class_1937 world, class_1923 pos) { this.world = world; this.pos = pos; }

    public class_1923 method_12004() { return pos; }
    public class_2680 method_8320(class_2338 p) { return world.method_8320(p); }
    public class_2902 method_12032(class_2902.class_2903 type) { return new class_2902(this, type); }
    public int method_12005(class_2902.class_2903 type, int x, int z) { return method_12032(type).method_12603(x, z) - 1; }

    public class_2826[] method_12006() {
        int bottom = world.method_32891();
        class_2826[] out = new class_2826[world.method_31597() - bottom];
        // Fresh world-reading views each call; the game returns the chunk's stored sections.
        for (int i = 0; i < out.length; i++) out[i] = new class_2826(world, pos.field_9181, bottom + i, pos.field_9180);
        return out;
    }
}
