// Stand-in for Minecraft 1.21.1 SpriteSources (atlas source manager) (intermediary class_7952): only what the mod uses.
package net.minecraft;

public class class_7952 {
}
