// Stand-in for Minecraft 1.21.1 RegistryEntry (intermediary class_6880): a holder of one value.
package net.minecraft;

public interface class_6880<T> {
    T comp_349();
}
