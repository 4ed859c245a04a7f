// Stand-in for Minecraft 1.21.1 LivingEntity (intermediary class_1309): only what the mod uses.
package net.minecraft;

import java.util.EnumMap;
import java.util.Map;
import java.util.UUID;

public class class_1309 extends class_1297 {
    public float field_6283, field_6220;
    public final class_8080 field_42108 = new class_8080();
    // Host side: scale, worn and held stacks.
    public float scale = 1f;
    public final Map<class_1304, class_1799> equipment = new EnumMap<>(class_1304.class);

    public class_1309(class_1937 world, UUID uuid) { super(world, uuid); }

    public float method_55693() { return scale; }
    /** isUsingItem, hasStatusEffect: no item is in use and no effect is on here */
    public boolean method_6115() { return false; }
    public boolean method_6059(class_6880<class_1291> effect) { return false; }
    public class_1799 method_6118(class_1304 slot) { return equipment.getOrDefault(slot, class_1799.field_8037); }
    public class_1799 method_6047() { return method_6118(class_1304.field_6173); }
    public class_1799 method_6079() { return method_6118(class_1304.field_6171); }
    public class_1799 method_5998(class_1268 hand) { return hand == class_1268.field_5808 ? method_6047() : method_6079(); }
}
