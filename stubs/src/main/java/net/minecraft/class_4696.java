// Stand-in for Minecraft 1.21.1 RenderLayers (intermediary class_4696): only what the mod uses.
package net.minecraft;

public class class_4696 {
    // Vanilla's table sends listed blocks to cutout or translucent layers and the rest to solid;
    // the stand-in has no such table, so every block is solid.
    public static class_1921 method_29359(class_2680 state) { return class_1921.SOLID; }
}
