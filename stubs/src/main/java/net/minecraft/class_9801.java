// Stand-in for Minecraft 1.21.1 BuiltBuffer (intermediary class_9801): only what the mod uses.
package net.minecraft;

import java.nio.ByteBuffer;

public class class_9801 implements AutoCloseable {
    private final ByteBuffer buffer;
    private final class_4574 parameters;

    class_9801(ByteBuffer buffer, class_4574 parameters) { this.buffer = buffer; this.parameters = parameters; }

    public ByteBuffer method_60818() { return buffer; }
    public class_4574 method_60822() { return parameters; }

    // The vertex bytes live in the allocator, which the next begin() reuses; nothing to free here.
    @Override public void close() {}

    public record class_4574(class_293 comp_749, int comp_750, class_293.class_5596 comp_752) {}
}
