// Stand-in for Minecraft 1.21.1 ParticleType (intermediary class_2396): identity only.
package net.minecraft;

public class class_2396<T extends class_2394> {
}
