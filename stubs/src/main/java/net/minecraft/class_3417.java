// Stand-in for Minecraft 1.21.1 SoundEvents (intermediary class_3417): the events the mod names.
package net.minecraft;

public class class_3417 {
    /** entity.lightning_bolt.thunder */
    public static final class_3414 field_14865 = class_3414.method_47908(class_2960.method_60656("entity.lightning_bolt.thunder"));
    /** block.snow.hit */
    public static final class_3414 field_15040 = class_3414.method_47908(class_2960.method_60656("block.snow.hit"));
    /** block.snow.break */
    public static final class_3414 field_15165 = class_3414.method_47908(class_2960.method_60656("block.snow.break"));
}
