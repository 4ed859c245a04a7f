// Stand-in for Minecraft 1.21.1 StatusEffect (intermediary class_1291).
package net.minecraft;

public class class_1291 {
}
