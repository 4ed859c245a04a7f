// Stand-in for Minecraft 1.21.1 PacketCodec (intermediary class_9139): only what the mod uses.
package net.minecraft;

public interface class_9139<B, V> {
    V decode(B buf);

    void encode(B buf, V value);
}
