// Stand-in for Minecraft 1.21.1 KeyBinding (intermediary class_304): only what the mod uses.
package net.minecraft;

public class class_304 {
    /** isPressed: no key is held here */
    public boolean method_1434() { return false; }
}
