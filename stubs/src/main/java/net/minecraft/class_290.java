// Stand-in for Minecraft 1.21.1 VertexFormats (intermediary class_290): only what the mod uses.
package net.minecraft;

import static net.minecraft.class_293.*;

public class class_290 {
    public static final class_293 field_1592 = new class_293(POSITION);
    public static final class_293 field_1576 = new class_293(POSITION, COLOR);
    public static final class_293 field_1585 = new class_293(POSITION, UV0);
    public static final class_293 field_1575 = new class_293(POSITION, UV0, COLOR);
    public static final class_293 field_1584 = new class_293(POSITION, UV0, COLOR, UV2);
    public static final class_293 field_1590 = new class_293(POSITION, COLOR, UV0, UV2, NORMAL);
    public static final class_293 field_29337 = new class_293(POSITION, COLOR, NORMAL);
}
