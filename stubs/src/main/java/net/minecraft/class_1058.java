// Stand-in for Minecraft 1.21.1 Sprite (intermediary class_1058): only what the mod uses.
package net.minecraft;

public class class_1058 {
    private final class_7764 contents;
    private final float minU, maxU, minV, maxV;

    // host side: contents placed at [minU, maxU] x [minV, maxV] of its atlas.
    public class_1058(class_7764 contents, float minU, float maxU, float minV, float maxV) {
        this.contents = contents;
        this.minU = minU;
        this.maxU = maxU;
        this.minV = minV;
        this.maxV = maxV;
    }

    public class_7764 method_45851() { return contents; }
    public float method_4580(float frame) { return minU + (maxU - minU) * frame; }
    public float method_4570(float frame) { return minV + (maxV - minV) * frame; }
}
