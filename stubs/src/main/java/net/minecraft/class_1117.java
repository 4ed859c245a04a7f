// Stand-in for Minecraft 1.21.1 TickableSoundInstance (intermediary class_1117): only what the mod uses.
package net.minecraft;

public interface class_1117 extends class_1113 {
    /** isDone */
    boolean method_4793();

    /** tick */
    void method_16896();
}
