// Stand-in for Minecraft 1.21.1 ChunkPos (intermediary class_1923): only what the mod uses.
package net.minecraft;

public class class_1923 {
    public final int field_9181, field_9180;

    public class_1923(int x, int z) { field_9181 = x; field_9180 = z; }

    public static long method_8331(int x, int z) { return (long) x & 0xFFFFFFFFL | ((long) z & 0xFFFFFFFFL) << 32; }
    public static int method_8325(long l) { return (int) (l & 0xFFFFFFFFL); }
    public static int method_8332(long l) { return (int) (l >>> 32 & 0xFFFFFFFFL); }
    @Override public boolean equals(Object o) { return o instanceof class_1923 c && c.field_9181 == field_9181 && c.field_9180 == field_9180; }
    /**
     * Unlike Minecraft, the hash comes from the packed long, so the values differ.
     */
    @Override public int hashCode() { return Long.hashCode(method_8331(field_9181, field_9180)); }
}
