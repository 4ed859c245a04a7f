// Stand-in for Minecraft 1.21.1 BufferBuilderStorage (intermediary class_4599): only what the mod uses.
package net.minecraft;

public class class_4599 {
    private final class_4597.class_4598 entityVertexConsumers = class_4597.method_22991(new class_9799(786432));
    private final class_4597.class_4598 effectVertexConsumers = class_4597.method_22991(new class_9799(786432));

    public class_4599() {} // host side

    public class_4597.class_4598 method_23000() { return entityVertexConsumers; }
    public class_4597.class_4598 method_23001() { return effectVertexConsumers; }
}
