// Stand-in for Minecraft 1.21.1 DefaultResourcePack (intermediary class_3268): only what the mod uses.
package net.minecraft;

public class class_3268 implements class_3262 {
}
