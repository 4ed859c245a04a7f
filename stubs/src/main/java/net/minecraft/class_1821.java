// Stand-in for Minecraft 1.21.1 ShovelItem (intermediary class_1821).
package net.minecraft;

public class class_1821 extends class_1792 {
}
