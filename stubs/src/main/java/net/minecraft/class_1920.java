// Stand-in for Minecraft 1.21.1 BlockRenderView (intermediary class_1920), with Fabric's FabricBlockView defaults.
package net.minecraft;

public interface class_1920 extends class_1922 {
    int method_23752(class_2338 pos, class_6539 resolver);
    int method_8314(class_1944 type, class_2338 pos);

    default boolean hasBiomes() { return false; }
    default class_6880<class_1959> getBiomeFabric(class_2338 pos) { return null; }
}
