// Stand-in for Minecraft 1.21.1 Entity (intermediary class_1297): only what the mod uses.
package net.minecraft;

import java.util.UUID;

public class class_1297 {
    private static int nextId = 1;
    private final int id = nextId++;
    private final UUID uuid;
    private final class_1937 world;
    private double x, y, z;
    public double field_6038, field_5971, field_5989;
    // Host side: size, rotation and the ground flag.
    public float width = 0.6f, height = 1.8f, eyeHeight = 1.62f, yaw, pitch;
    public boolean onGround;

    public class_1297(class_1937 world, UUID uuid) { this.world = world; this.uuid = uuid; }

    public int method_5628() { return id; }
    public UUID method_5667() { return uuid; }
    public class_1937 method_37908() { return world; }

    /** Moves the entity; the previous render position stays for interpolation. */
    public void method_5814(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }

    /** Places the entity without interpolation from the old position. */
    public void method_5808(double x, double y, double z, float yaw, float pitch) {
        method_5814(x, y, z);
        field_6038 = x; field_5971 = y; field_5989 = z;
        this.yaw = yaw; this.pitch = pitch;
    }

    public double method_23317() { return x; }
    public double method_23318() { return y; }
    public double method_23321() { return z; }
    public double method_23320() { return y + eyeHeight; }
    public class_243 method_19538() { return new class_243(x, y, z); }
    public class_243 method_33571() { return new class_243(x, method_23320(), z); }
    public int method_31477() { return class_3532.method_15357(x); }
    public int method_31479() { return class_3532.method_15357(z); }
    public class_2338 method_24515() { return new class_2338(method_31477(), class_3532.method_15357(y), method_31479()); }

    public class_243 method_30950(float d) {
        return new class_243(class_3532.method_16436(d, field_6038, x), class_3532.method_16436(d, field_5971, y), class_3532.method_16436(d, field_5989, z));
    }

    public class_243 method_5836(float d) {
        class_243 p = method_30950(d);
        return new class_243(p.field_1352, p.field_1351 + method_23320() - y, p.field_1350);
    }

    /**
     * The tick delta d is ignored here, so the vector always comes from the current yaw and pitch,
     * while Minecraft interpolates both by the delta.
     */
    public class_243 method_5828(float d) {
        float f = pitch * 0.017453292f, g = -yaw * 0.017453292f;
        float h = class_3532.method_15362(g), i = class_3532.method_15374(g), j = class_3532.method_15362(f), k = class_3532.method_15374(f);
        return new class_243(i * j, -k, h * j);
    }

    public float method_36454() { return yaw; }
    public float method_17681() { return width; }
    /**
     * The box is rebuilt from the position, width and height on every call, while Minecraft
     * returns a stored box that setPosition keeps up to date.
     */
    public class_238 method_5829() { return new class_238(x - width / 2, y, z - width / 2, x + width / 2, y + height, z + width / 2); }

    public boolean method_24828() { return onGround; }
    // Nothing here is invisible, sneaking, removed, a spectator or riding.
    public boolean method_5767() { return false; }
    public boolean method_18276() { return false; }
    public boolean method_31481() { return false; }
    public boolean method_5805() { return true; }
    public boolean method_7325() { return false; }
    public class_1297 method_5854() { return null; }
    public boolean method_5765() { return false; }
}
