// Stand-in for Minecraft 1.21.1 EntityHitResult (intermediary class_3966): the type alone, for the mod's instanceof check; no hit here is one, hence an interface.
package net.minecraft;

public interface class_3966 {
}
