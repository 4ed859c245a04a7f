// Stand-in for Minecraft 1.21.1 Util (intermediary class_156): only what the mod uses.
package net.minecraft;

public final class class_156 {
    public static long method_658() { return System.nanoTime() / 1_000_000L; }
}
