// Stand-in for Minecraft 1.21.1 LimbAnimator (intermediary class_8080): only what the mod uses.
package net.minecraft;

public class class_8080 {
    // Host side: swing speed now and a tick ago, and the swing position.
    public float speed, prevSpeed, pos;

    public float method_48570(float tickDelta) { return class_3532.method_16439(tickDelta, prevSpeed, speed); }
    public float method_48572(float tickDelta) { return pos - speed * (1.0f - tickDelta); }
}
