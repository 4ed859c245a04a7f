// Stand-in for Minecraft 1.21.1 entity class class_1295 (a model root entity for the mod).
package net.minecraft;

import java.util.UUID;

public class class_1295 extends class_1297 {
    // No entity here is one; the mod calls Entity methods on it, so it stays a class, and a class
    // extending class_1297 needs this constructor.
    public class_1295(class_1937 world, UUID uuid) { super(world, uuid); }
}
