// Stand-in for Minecraft 1.21.1 LimbAnimator (intermediary class_8080): only what the mod uses.
package net.minecraft;

public class class_8080 {
    // No entity here swings its limbs: speed and position stay 0.
    public float method_48570(float tickDelta) { return 0; }
    public float method_48572(float tickDelta) { return 0; }
}
