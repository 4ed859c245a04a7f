// Stand-in for Minecraft 1.21.1 Random (intermediary class_5819) over java.util.Random: only what the mod uses.
package net.minecraft;

public class class_5819 {
    private final java.util.Random r;

    public class_5819(long seed) { r = new java.util.Random(seed); }

    public static class_5819 method_43047() { return new class_5819(System.nanoTime()); }
    public void method_43052(long seed) { r.setSeed(seed); }
    public int method_43048(int bound) { return r.nextInt(bound); }
    public float method_43057() { return r.nextFloat(); }
    public double method_43058() { return r.nextDouble(); }
}
