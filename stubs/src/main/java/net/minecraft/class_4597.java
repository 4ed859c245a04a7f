// Stand-in for Minecraft 1.21.1 VertexConsumerProvider (intermediary class_4597): only what the mod uses.
package net.minecraft;

public interface class_4597 {
    class_4588 getBuffer(class_1921 layer);

    static class_4598 method_22991(class_9799 allocator) { return new class_4598(allocator); }

    // Builds one layer at a time in the allocator; asking for another layer draws the open one.
    class class_4598 implements class_4597 {
        private final class_9799 allocator;
        private class_1921 layer;
        private class_287 builder;

        class_4598(class_9799 allocator) { this.allocator = allocator; }

        @Override public class_4588 getBuffer(class_1921 l) {
            if (l != layer) {
                method_22993();
                layer = l;
                builder = new class_287(allocator, l.mode, l.format);
            }
            return builder;
        }

        public void method_22993() {
            if (layer != null) method_22994(layer);
        }

        public void method_22994(class_1921 l) {
            if (l != layer) return;
            class_9801 built = builder.method_60794();
            layer = null;
            builder = null;
            if (built != null) l.draw(built);
        }
    }
}
