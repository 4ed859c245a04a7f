// Stand-in for Minecraft 1.21.1 AbstractFireBlock (intermediary class_4770): the type alone, for the mod's instanceof checks; no block here is one, hence an interface.
package net.minecraft;

public interface class_4770 {
}
