// Stand-in for Minecraft 1.21.1 ModelIdentifier (intermediary class_1091): only what the mod uses.
package net.minecraft;

public record class_1091(class_2960 comp_2875, String comp_2876) {}
