// Stand-in for Minecraft 1.21.1 PlayerEntityModel (intermediary class_591): only what the mod uses.
package net.minecraft;

public class class_591<T> extends class_572<T> {
    public final class_630 field_3483 = new class_630(), field_3484 = new class_630(), field_3486 = new class_630(),
            field_3482 = new class_630(), field_3479 = new class_630(); // jacket, sleeves left/right, pants left/right

    public class_591() {} // host side
}
