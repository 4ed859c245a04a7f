// Stand-in for Minecraft 1.21.1 ResourceManager (intermediary class_3300): only what the mod uses.
package net.minecraft;

import java.util.Optional;

public interface class_3300 {
    Optional<class_3298> method_14486(class_2960 id);
}
