// Stand-in for Minecraft 1.21.1 VertexSorter (intermediary class_8251): only what the mod uses.
package net.minecraft;

public final class class_8251 {
    public static final class_8251 field_43360 = new class_8251();

    private class_8251() {}
}
