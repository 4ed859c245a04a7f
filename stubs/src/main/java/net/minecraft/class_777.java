// Stand-in for Minecraft 1.21.1 BakedQuad (intermediary class_777): only what the mod uses.
package net.minecraft;

// Vertex data: 8 ints per vertex (x, y, z as float bits, ABGR colour, u, v as float bits, light, normal).
public class class_777 {
    private final int[] vertexData;
    final int colorIndex;
    private final class_2350 face;

    public class_777(int[] vertexData, int colorIndex, class_2350 face) { // host side
        this.vertexData = vertexData;
        this.colorIndex = colorIndex;
        this.face = face;
    }

    public int[] method_3357() { return vertexData; }
    public class_2350 method_3358() { return face; }
}
