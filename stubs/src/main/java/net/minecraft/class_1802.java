// Stand-in for Minecraft 1.21.1 Items (intermediary class_1802): the items the mod names, plus air.
package net.minecraft;

public final class class_1802 {
    public static final class_1792 field_8162 = new class_1792();
    public static final class_1792 field_8810 = new class_1792(), field_22001 = new class_1792(), field_16539 = new class_1792(),
            field_22016 = new class_1792(), field_8801 = new class_1792(), field_22017 = new class_1792(), field_8305 = new class_1792(),
            field_8693 = new class_1792(), field_17346 = new class_1792(), field_23842 = new class_1792(), field_8406 = new class_1792(),
            field_8251 = new class_1792();
}
