// Stand-in for Minecraft 1.21.1 a plant block class (intermediary class_2311): the type alone, for the mod's instanceof checks; no block here is one, hence an interface.
package net.minecraft;

public interface class_2311 {
}
