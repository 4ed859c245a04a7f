// Stand-in for Minecraft 1.21.1 Item (intermediary class_1792): only what the mod uses.
package net.minecraft;

public class class_1792 {
    public boolean method_7885(class_2680 state, class_1937 world, class_2338 pos, class_1657 miner) { return true; }
}
