// Stand-in for Minecraft 1.21.1 BakedQuad (intermediary class_777): only what the mod uses; the models here have no quads.
package net.minecraft;

public abstract class class_777 {
    /** Vertex data: 8 ints per vertex (x, y, z as float bits, ABGR colour, u, v as float bits, light, normal). */
    public abstract int[] method_3357();
    public abstract class_2350 method_3358();
    /** getColorIndex: the tint index, -1 for none */
    public abstract int method_3359();
}
