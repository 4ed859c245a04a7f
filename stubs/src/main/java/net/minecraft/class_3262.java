// Stand-in for Minecraft 1.21.1 ResourcePack (intermediary class_3262): only what the mod uses.
package net.minecraft;

public interface class_3262 {
}
