// Stand-in for Minecraft 1.21.1 BackgroundRenderer (intermediary class_758): only what the mod uses.
package net.minecraft;

public class class_758 {
    public enum class_4596 {
        ;
    }
}
