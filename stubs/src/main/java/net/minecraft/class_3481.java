// Stand-in for Minecraft 1.21.1 BlockTags (intermediary class_3481): only the tags the mod uses.
package net.minecraft;

public final class class_3481 {
    public static final class_6862<class_2248> field_15503 = new class_6862<>(b -> b instanceof class_2397);
    public static final class_6862<class_2248> field_15475 = new class_6862<>(b -> b.id.endsWith("_log") || b.id.endsWith("_wood"));
}
