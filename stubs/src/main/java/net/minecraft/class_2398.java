// Stand-in for Minecraft 1.21.1 ParticleTypes (intermediary class_2398): the types the mod names.
package net.minecraft;

public class class_2398 {
    /** BLOCK */
    public static final class_2396<class_2388> field_11217 = new class_2396<>();
    /** CAMPFIRE_COSY_SMOKE */
    public static final class_2400 field_17430 = new class_2400();
}
