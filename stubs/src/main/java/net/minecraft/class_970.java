// Stand-in for Minecraft 1.21.1 ArmorFeatureRenderer (intermediary class_970): only what the mod uses.
package net.minecraft;

public class class_970 {
}
