// Stand-in for Minecraft 1.21.1 PlayerEntity (intermediary class_1657): only what the mod uses.
package net.minecraft;

import java.util.UUID;

public class class_1657 extends class_1309 {
    private final class_1656 abilities = new class_1656();
    private final class_1796 cooldowns = new class_1796();

    public class_1657(class_1937 world, UUID uuid) { super(world, uuid); }

    public class_1656 method_31549() { return abilities; }
    public class_1796 method_7357() { return cooldowns; }
    public boolean method_7294() { return abilities.field_7476; }
    public double method_55754() { return abilities.field_7477 ? 5.0 : 4.5; }
    /** swingHand: there is no arm animation here */
    public void method_6104(class_1268 hand) {}
}
