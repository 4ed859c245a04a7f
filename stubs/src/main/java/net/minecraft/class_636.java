// Stand-in for Minecraft 1.21.1 ClientPlayerInteractionManager (intermediary class_636): only what the mod uses.
package net.minecraft;

public class class_636 {
    // Host side: whether a block is being broken.
    public boolean breaking;

    public boolean method_2923() { return breaking; }
    public void method_2925() { breaking = false; }
}
