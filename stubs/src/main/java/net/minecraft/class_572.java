// Stand-in for Minecraft 1.21.1 BipedEntityModel (intermediary class_572): only what the mod uses.
package net.minecraft;

public class class_572<T> {
    public boolean field_3448; // child
    public final class_630 field_3398 = new class_630(), field_3394 = new class_630(), field_3391 = new class_630(),
            field_3401 = new class_630(), field_27433 = new class_630(), field_3392 = new class_630(),
            field_3397 = new class_630(); // head, hat, body, right arm, left arm, right leg, left leg

    public class_572() {} // host side
}
