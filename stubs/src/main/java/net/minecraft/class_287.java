// Stand-in for Minecraft 1.21.1 BufferBuilder (intermediary class_287): only what the mod uses.
package net.minecraft;

import java.nio.ByteBuffer;

public class class_287 implements class_4588 {
    private final class_9799 allocator;
    private final class_293.class_5596 mode;
    private final class_293 format;
    private final int color, uv0, uv2, normal;
    private int vertex = -1, count;

    class_287(class_9799 allocator, class_293.class_5596 mode, class_293 format) {
        this.allocator = allocator;
        this.mode = mode;
        this.format = format;
        allocator.used = 0;
        color = format.offset(class_293.COLOR);
        uv0 = format.offset(class_293.UV0);
        uv2 = format.offset(class_293.UV2);
        normal = format.offset(class_293.NORMAL);
    }

    // Absolute offset of an element of the current vertex, or -1 when the format lacks it.
    private int at(int element) { return element < 0 || vertex < 0 ? -1 : vertex + element; }

    @Override public class_4588 method_22912(float x, float y, float z) {
        // No check that the last vertex got every format element, which the game enforces by
        // throwing; unset elements keep whatever the buffer held.
        vertex = allocator.grow(format.method_1362());
        count++;
        allocator.buffer.putFloat(vertex, x).putFloat(vertex + 4, y).putFloat(vertex + 8, z);
        return this;
    }

    @Override public class_4588 method_1336(int r, int g, int b, int a) {
        int o = at(color);
        if (o >= 0) allocator.buffer.put(o, (byte) r).put(o + 1, (byte) g).put(o + 2, (byte) b).put(o + 3, (byte) a);
        return this;
    }

    @Override public class_4588 method_22913(float u, float v) {
        int o = at(uv0);
        if (o >= 0) allocator.buffer.putFloat(o, u).putFloat(o + 4, v);
        return this;
    }

    // No format here carries the overlay element, so the value is dropped as vanilla does.
    @Override public class_4588 method_22922(int overlay) { return this; }

    @Override public class_4588 method_22921(int u, int v) {
        int o = at(uv2);
        if (o >= 0) allocator.buffer.putShort(o, (short) u).putShort(o + 2, (short) v);
        return this;
    }

    @Override public class_4588 method_22914(float x, float y, float z) {
        int o = at(normal);
        if (o >= 0) allocator.buffer.put(o, (byte) (x * 127)).put(o + 1, (byte) (y * 127)).put(o + 2, (byte) (z * 127));
        return this;
    }

    public class_9801 method_60794() {
        // The builder stays usable after building; in the game a second build throws.
        if (count == 0) return null;
        ByteBuffer data = allocator.buffer.slice(0, count * format.method_1362()).order(allocator.buffer.order());
        return new class_9801(data, new class_9801.class_4574(format, count, mode));
    }

    public class_9801 method_60800() {
        class_9801 built = method_60794();
        if (built == null) throw new IllegalStateException("BufferBuilder was empty");
        return built;
    }
}
