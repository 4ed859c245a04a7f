// Stand-in for Minecraft 1.21.1 WorldRenderer (intermediary class_761): only what the mod uses.
package net.minecraft;

public class class_761 {
    public class_761() {} // host side

    // Sky light in the high half, block light in the low half, each level times 16.
    public static int method_23794(class_1920 world, class_2338 pos) {
        return world.method_8314(class_1944.field_9284, pos) << 20 | world.method_8314(class_1944.field_9282, pos) << 4;
    }

    /** scheduleBlockRender: no chunk sections are built here */
    public void method_8571(int sectionX, int sectionY, int sectionZ) {}
}
