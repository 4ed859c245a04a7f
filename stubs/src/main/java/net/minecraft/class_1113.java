// Stand-in for Minecraft 1.21.1 SoundInstance (intermediary class_1113): only what the mod uses, plus getters for a host.
package net.minecraft;

public interface class_1113 {
    /** getId */
    class_2960 method_4775();

    /** getCategory */
    class_3419 method_4774();

    /** getVolume, getPitch */
    float method_4781();
    float method_4782();

    /** getX, getY, getZ */
    double method_4784();
    double method_4779();
    double method_4778();

    /** createRandom */
    static class_5819 method_43221() { return class_5819.method_43047(); }

    enum class_1114 {
        /** LINEAR */
        field_5478
    }
}
