// Stand-in for Minecraft 1.21.1 Resource (intermediary class_3298): only what the mod uses; no resource is opened here.
package net.minecraft;

public abstract class class_3298 {
    public abstract class_3262 method_45304();
    public abstract String method_14480();
}
