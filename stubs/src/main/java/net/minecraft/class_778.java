// Stand-in for Minecraft 1.21.1 BlockModelRenderer (intermediary class_778): only what the mod uses.
package net.minecraft;

public class class_778 {
    // Emits every quad of the model with the block's light, its tint when the quad has one, and the
    // face normal; no face culling and no ambient occlusion.
    public void method_3374(class_1920 world, class_1087 model, class_2680 state, class_2338 pos, class_4587 matrices,
                            class_4588 consumer, boolean cull, class_5819 random, long seed, int overlay) {
        int light = class_761.method_23794(world, pos);
        class_4587.class_4665 e = matrices.method_23760();
        for (int f = -1; f < 6; f++) {
            class_2350 face = f < 0 ? null : class_2350.values()[f];
            random.method_43052(seed);
            for (class_777 q : model.method_4707(state, face, random)) {
                int tint = q.method_3359() == -1 ? -1
                        : class_310.method_1551().method_1505().method_1697(state, world, pos, q.method_3359()) | 0xFF000000;
                class_2350 n = q.method_3358();
                int[] vd = q.method_3357();
                for (int v = 0; v < 4; v++) {
                    int i = v * 8;
                    consumer.method_56824(e, Float.intBitsToFloat(vd[i]), Float.intBitsToFloat(vd[i + 1]), Float.intBitsToFloat(vd[i + 2]))
                            .method_39415(tint)
                            .method_22913(Float.intBitsToFloat(vd[i + 4]), Float.intBitsToFloat(vd[i + 5]))
                            .method_22922(overlay)
                            .method_60803(light)
                            .method_60831(e, n.method_10148(), n.method_10164(), n.method_10165());
                }
            }
        }
    }
}
