// Stand-in for Minecraft 1.21.1 BufferAllocator (intermediary class_9799): only what the mod uses.
package net.minecraft;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class class_9799 implements AutoCloseable {
    ByteBuffer buffer;
    int used;

    public class_9799(int size) { buffer = ByteBuffer.allocateDirect(size).order(ByteOrder.nativeOrder()); }

    // Reserves n zeroed bytes at the end and returns their offset; the buffer doubles when full.
    int grow(int n) {
        if (used + n > buffer.capacity()) {
            ByteBuffer b = ByteBuffer.allocateDirect(Math.max(buffer.capacity() * 2, used + n)).order(ByteOrder.nativeOrder());
            b.put(buffer.clear().limit(used));
            buffer = b;
        }
        for (int i = 0; i < n; i++) buffer.put(used + i, (byte) 0);
        used += n;
        return used - n;
    }

    @Override public void close() { buffer = null; }
}
