// Stand-in for Minecraft 1.21.1 entity class class_8150 (a model part entity for the mod).
package net.minecraft;

import java.util.UUID;

public class class_8150 extends class_1297 {
    public class_8150(class_1937 world, UUID uuid) { super(world, uuid); }
}
