// Stand-in for Minecraft 1.21.1 EntityRenderer (intermediary class_897): only what the mod uses.
package net.minecraft;

public abstract class class_897<T> {
}
