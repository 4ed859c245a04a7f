// Stand-in for Minecraft 1.21.1 BiomeEffects (intermediary class_4763): only what the mod uses.
package net.minecraft;

public class class_4763 {
    // Host side: the biome's fog colour and grass modifier.
    public int fogColor = 0xC0D8FF;
    public class_5486 grassModifier = class_5486.field_26426;

    public int method_24387() { return fogColor; }

    public enum class_5486 {
        field_26426("none"), field_26427("dark_forest"), field_26428("swamp");

        private final String name;

        class_5486(String name) { this.name = name; }

        public String method_15434() { return name; }

        public int method_30823(double x, double z, int color) {
            return switch (this) {
                case field_26426 -> color;
                case field_26427 -> (color & 0xFEFEFE) + 0x28340A >> 1;
                // The game picks between the two swamp greens by noise; a fixed wave stands in for it.
                case field_26428 -> Math.sin(x * 0.0225) * Math.cos(z * 0.0225) < -0.1 ? 0x4C763C : 0x6A7039;
            };
        }
    }
}
