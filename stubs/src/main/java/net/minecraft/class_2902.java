// Stand-in for Minecraft 1.21.1 Heightmap (intermediary class_2902): a chunk's column tops, read from its world.
package net.minecraft;

public class class_2902 {
    private final class_2818 chunk;
    private final class_2903 type;

    public class_2902(class_2818 chunk, class_2903 type) { this.chunk = chunk; this.type = type; }

    /** First free y above the column at chunk-local x, z. */
    public int method_12603(int x, int z) {
        class_1923 p = chunk.method_12004();
        return chunk.world.method_8624(type, (p.field_9181 << 4) + (x & 15), (p.field_9180 << 4) + (z & 15));
    }

    public enum class_2903 {
        field_13197;

        /** MOTION_BLOCKING: blocks that stop movement, and fluids. */
        public boolean test(class_2680 state) { return state.blocksMovement() || !state.method_26227().method_15769(); }
    }
}
