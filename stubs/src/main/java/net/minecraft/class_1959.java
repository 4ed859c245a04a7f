// Stand-in for Minecraft 1.21.1 Biome (intermediary class_1959): climate and colours the host can set.
package net.minecraft;

public class class_1959 {
    // Host side: the climate of the biome.
    public float temperature = 0.8f, downfall = 0.4f;
    public boolean hasPrecipitation = true;
    public int skyColor = 0x78A7FF;
    public final class_4763 effects = new class_4763();

    public float method_8712() { return temperature; }

    /** Temperature at a position: it falls above y 80, as in the game (without the noise). */
    private float temperatureAt(class_2338 pos) {
        return pos.method_10264() > 80 ? temperature - (pos.method_10264() - 80) * 0.05f / 40f : temperature;
    }

    public boolean method_39927(class_2338 pos) { return temperatureAt(pos) >= 0.15f; }
    public boolean method_48163() { return hasPrecipitation; }
    public class_1963 method_48162(class_2338 pos) {
        return !hasPrecipitation ? class_1963.field_9384 : method_39927(pos) ? class_1963.field_9382 : class_1963.field_9383;
    }

    public int method_8697() { return skyColor; }
    public class_4763 method_24377() { return effects; }
    public int method_8698() {
        return class_1926.method_8344(class_3532.method_15363(temperature, 0, 1), class_3532.method_15363(downfall, 0, 1));
    }
    public int method_8711(double x, double z) {
        int c = class_1933.method_8377(class_3532.method_15363(temperature, 0, 1), class_3532.method_15363(downfall, 0, 1));
        return effects.grassModifier.method_30823(x, z, c);
    }

    public enum class_1963 { field_9384, field_9382, field_9383 }
}
