// Stand-in for Minecraft 1.21.1 Resource (intermediary class_3298): only what the mod uses.
package net.minecraft;

public class class_3298 {
    private final class_3262 pack;
    private final String packId;

    public class_3298(class_3262 pack, String packId) { this.pack = pack; this.packId = packId; } // host side

    public class_3262 method_45304() { return pack; }
    public String method_14480() { return packId; }
}
