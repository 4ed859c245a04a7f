// Stand-in for Minecraft 1.21.1 ModelTransformationMode (intermediary class_811): only what the mod uses.
package net.minecraft;

public enum class_811 {
    ;
}
