// Stand-in for Minecraft 1.21.1 SoundInstance (intermediary class_1113): only what the mod uses.
package net.minecraft;

public interface class_1113 {
    /** getId */
    class_2960 method_4775();

    /** createRandom */
    static class_5819 method_43221() { return class_5819.method_43047(); }

    enum class_1114 {
        /** LINEAR */
        field_5478
    }
}
