// Stand-in for Minecraft 1.21.1 entity class class_8150 (a model part entity for the mod): the type alone, for the mod's instanceof check; no entity here is one, hence an interface.
package net.minecraft;

public interface class_8150 {
}
