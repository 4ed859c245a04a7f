// Stand-in for Minecraft 1.21.1 SpriteSourceType (intermediary class_7951): only what the mod uses.
package net.minecraft;

public interface class_7951 {
}
