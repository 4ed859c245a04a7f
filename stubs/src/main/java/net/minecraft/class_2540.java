// Stand-in for Minecraft 1.21.1 PacketByteBuf (intermediary class_2540): wraps a netty ByteBuf, only what the mod uses.
package net.minecraft;

import io.netty.buffer.ByteBuf;

/**
 * Unlike the game's PacketByteBuf, this is not a ByteBuf itself; it only forwards these calls.
 */
public class class_2540 {
    private final ByteBuf parent;

    public class_2540(ByteBuf parent) { this.parent = parent; }

    public byte readByte() { return parent.readByte(); }
    public short readShort() { return parent.readShort(); }
    public int readInt() { return parent.readInt(); }
    public float readFloat() { return parent.readFloat(); }
    public int readableBytes() { return parent.readableBytes(); }
    public class_2540 method_52979(byte[] dst) { parent.readBytes(dst); return this; }
    public class_2540 method_52983(byte[] src) { parent.writeBytes(src); return this; }
    public class_2540 method_52997(int value) { parent.writeByte(value); return this; }
    public class_2540 method_53002(int value) { parent.writeInt(value); return this; }
}
