// Stand-in for Minecraft 1.21.1 ParticleS2CPacket (intermediary class_2675): only what the mod uses; no such packet arrives here.
package net.minecraft;

public abstract class class_2675 {
    public abstract class_2394 method_11551();
    public abstract double method_11544();
    public abstract double method_11547();
    public abstract double method_11546();
    public abstract float method_11548();
    public abstract float method_11549();
    public abstract float method_11550();
    public abstract float method_11543();
    public abstract int method_11545();
}
