// Stand-in for Minecraft 1.21.1 ParticleS2CPacket (intermediary class_2675): only what the mod uses.
package net.minecraft;

public class class_2675 {
    private final class_2394 parameters;
    private final double x, y, z;
    private final float offsetX, offsetY, offsetZ, speed;
    private final int count;

    public class_2675(class_2394 parameters, boolean longDistance, double x, double y, double z,
                      float offsetX, float offsetY, float offsetZ, float speed, int count) {
        this.parameters = parameters;
        this.x = x;
        this.y = y;
        this.z = z;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.offsetZ = offsetZ;
        this.speed = speed;
        this.count = count;
    }

    public class_2394 method_11551() { return parameters; }
    public double method_11544() { return x; }
    public double method_11547() { return y; }
    public double method_11546() { return z; }
    public float method_11548() { return offsetX; }
    public float method_11549() { return offsetY; }
    public float method_11550() { return offsetZ; }
    public float method_11543() { return speed; }
    public int method_11545() { return count; }
}
