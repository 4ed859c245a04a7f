// Stand-in for Minecraft 1.21.1 ItemStack (intermediary class_1799): only what the mod uses.
package net.minecraft;

public class class_1799 {
    public static final class_1799 field_8037 = new class_1799(class_1802.field_8162, 0);
    private final class_1792 item;
    /**
     * The count is fixed here, whereas the game's ItemStack lets its count change.
     */
    private final int count;

    public class_1799(class_1792 item, int count) { this.item = item; this.count = count; }

    public class_1792 method_7909() { return method_7960() ? class_1802.field_8162 : item; }
    public boolean method_7960() { return item == class_1802.field_8162 || count <= 0; }
    public boolean method_31574(class_1792 i) { return method_7909() == i; }
}
