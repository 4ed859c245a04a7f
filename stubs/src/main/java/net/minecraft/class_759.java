// Stand-in for Minecraft 1.21.1 HeldItemRenderer (intermediary class_759): only what the mod uses.
package net.minecraft;

public class class_759 {
}
