// Stand-in for Minecraft 1.21.1 RenderTickCounter (intermediary class_9779): only what the mod uses.
package net.minecraft;

public class class_9779 {
    public float tickDelta; // host side: partial tick of the frame being drawn

    public class_9779(float tickDelta) { this.tickDelta = tickDelta; } // host side

    public float method_60637(boolean ignoreFreeze) { return tickDelta; }
}
