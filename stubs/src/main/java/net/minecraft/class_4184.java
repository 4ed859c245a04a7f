// Stand-in for Minecraft 1.21.1 Camera (intermediary class_4184): only what the mod uses.
package net.minecraft;

import org.joml.Quaternionf;

public class class_4184 {
    private class_243 pos = new class_243(0, 0, 0);
    private float yaw;
    private final Quaternionf rotation = new Quaternionf();
    private boolean ready;

    // host side: places the camera as Camera.update would, and marks it ready.
    public void set(class_243 pos, float yaw, float pitch) {
        this.pos = pos;
        this.yaw = yaw;
        rotation.rotationYXZ((float) Math.PI - (float) Math.toRadians(yaw), (float) -Math.toRadians(pitch), 0);
        ready = true;
    }

    public class_243 method_19326() { return pos; }
    public float method_19330() { return yaw; }
    public Quaternionf method_23767() { return rotation; }
    public boolean method_19332() { return ready; }
}
