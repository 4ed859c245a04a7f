// Stand-in for Minecraft 1.21.1 WallBlock (intermediary class_2544): the type alone, for the mod's instanceof checks; no block here is one, hence an interface.
package net.minecraft;

public interface class_2544 {
}
