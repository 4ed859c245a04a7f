// Stand-in for Minecraft 1.21.1 LivingEntityRenderer (intermediary class_922): only what the mod uses.
package net.minecraft;

public abstract class class_922<T, M> extends class_897<T> implements class_3883<T, M> {
    protected final M field_4737;

    protected class_922(M model) { field_4737 = model; }

    @Override public M method_4038() { return field_4737; }
}
