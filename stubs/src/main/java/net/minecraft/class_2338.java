// Stand-in for Minecraft 1.21.1 BlockPos (intermediary class_2338): only what the mod uses.
package net.minecraft;

public class class_2338 {
    public static final class_2338 field_10980 = new class_2338(0, 0, 0);
    // Packing as in Minecraft: 26 bits x, 26 bits z, 12 bits y.
    private static final int XZ = 26, Y = 12;
    protected int x, y, z;

    public class_2338(int x, int y, int z) { this.x = x; this.y = y; this.z = z; }

    public int method_10263() { return x; }
    public int method_10264() { return y; }
    public int method_10260() { return z; }

    /**
     * A zero offset still makes a new position here, whereas the game's BlockPos returns itself
     * then.
     */
    public class_2338 method_10069(int dx, int dy, int dz) { return new class_2338(x + dx, y + dy, z + dz); }
    public class_2338 method_10084() { return method_10069(0, 1, 0); }
    public class_2338 method_10074() { return method_10069(0, -1, 0); }

    public long method_10063() { return method_10064(x, y, z); }
    public static long method_10064(int x, int y, int z) {
        return ((long) x & (1L << XZ) - 1) << (XZ + Y) | ((long) y & (1L << Y) - 1) | ((long) z & (1L << XZ) - 1) << Y;
    }
    public static int method_10061(long l) { return (int) (l >> XZ + Y); }
    public static int method_10071(long l) { return (int) (l << 64 - Y >> 64 - Y); }
    public static int method_10083(long l) { return (int) (l << XZ >> 64 - XZ); }
    public static class_2338 method_10092(long l) { return new class_2338(method_10061(l), method_10071(l), method_10083(l)); }
    public static class_2338 method_49638(class_243 v) {
        return new class_2338(class_3532.method_15357(v.field_1352), class_3532.method_15357(v.field_1351), class_3532.method_15357(v.field_1350));
    }

    public String method_23854() { return x + ", " + y + ", " + z; }
    @Override public boolean equals(Object o) { return o instanceof class_2338 p && p.x == x && p.y == y && p.z == z; }
    @Override public int hashCode() { return (y + z * 31) * 31 + x; }
    @Override public String toString() { return "BlockPos{x=" + x + ", y=" + y + ", z=" + z + "}"; }

    public static class class_2339 extends class_2338 {
        public class_2339() { super(0, 0, 0); }

        public class_2339 method_10103(int x, int y, int z) { this.x = x; this.y = y; this.z = z; return this; }
        public class_2339 method_10102(double x, double y, double z) {
            return method_10103(class_3532.method_15357(x), class_3532.method_15357(y), class_3532.method_15357(z));
        }
        public class_2339 method_33098(int y) { this.y = y; return this; }
    }
}
