// Stand-in for Minecraft 1.21.1 AbstractSoundInstance (intermediary class_1102): only what the mod uses.
package net.minecraft;

public abstract class class_1102 implements class_1113 {
    protected final class_2960 field_5448;
    protected float field_5442 = 1.0F, field_5441 = 1.0F;
    protected double field_5439, field_5450, field_5449;
    protected boolean field_5446, field_18936;
    protected int field_5451;
    protected class_1113.class_1114 field_5440 = class_1113.class_1114.field_5478;

    protected class_1102(class_3414 sound, class_3419 category, class_5819 random) {
        this(sound.method_14833(), category, random);
    }

    /**
     * Category and random are dropped here, while Minecraft's constructor stores both.
     */
    protected class_1102(class_2960 soundId, class_3419 category, class_5819 random) {
        this.field_5448 = soundId;
    }

    @Override public class_2960 method_4775() { return field_5448; }
}
