// Stand-in for Minecraft 1.21.1 ClientChunkManager (intermediary class_631): the chunks around the player are loaded.
package net.minecraft;

/**
 * Loaded here means within view distance plus three chunks of the player, not held in Minecraft's
 * chunk map.
 */
public class class_631 {
    private final class_638 world;

    public class_631(class_638 world) { this.world = world; }

    public boolean method_12123(int cx, int cz) {
        class_310 mc = class_310.method_1551();
        int r = Math.max(2, mc.field_1690.method_38521()) + 3;
        int px = mc.field_1724 == null ? 0 : mc.field_1724.method_31477() >> 4;
        int pz = mc.field_1724 == null ? 0 : mc.field_1724.method_31479() >> 4;
        return Math.abs(cx - px) <= r && Math.abs(cz - pz) <= r;
    }

    public class_2818 method_21730(int cx, int cz) { return method_12123(cx, cz) ? world.method_8497(cx, cz) : null; }
}
