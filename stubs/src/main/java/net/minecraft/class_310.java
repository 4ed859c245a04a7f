// Stand-in for Minecraft 1.21.1 MinecraftClient (intermediary class_310): only what the mod uses.
package net.minecraft;

import java.io.File;

public class class_310 {
    private static class_310 instance;

    public class_638 field_1687;
    public class_746 field_1724;
    public final class_315 field_1690 = new class_315();
    public class_757 field_1773;
    public class_761 field_1769;
    public class_702 field_1713;
    public class_636 field_1761;
    public class_239 field_1765;
    public class_437 field_1755;
    public final File field_1697;
    protected int field_1771;
    // Host side: what the getters below return.
    public class_1144 soundManager;
    public class_324 blockColors;
    public class_276 framebuffer;
    public class_1060 textureManager;
    public class_776 blockRenderManager;
    public class_898 entityRenderDispatcher;
    public class_634 networkHandler;
    public class_1041 window;
    public class_4599 bufferBuilders;
    public class_9779 renderTickCounter;

    /** Becomes the instance that method_1551 returns. */
    public class_310(File runDirectory) {
        field_1697 = runDirectory;
        instance = this;
    }

    public static class_310 method_1551() { return instance; }

    /** Runs the task at once: the host has one thread. */
    public void execute(Runnable task) { task.run(); }

    /** Shows the screen (null closes it), sized to the window at a GUI scale of 1. */
    public void method_1507(class_437 screen) {
        field_1755 = screen;
        if (screen != null) screen.method_25423(this, window.method_4489(), window.method_4506());
    }

    /** isPaused: the host never pauses */
    public boolean method_1493() { return false; }
    /** getCameraEntity: the camera is the player's */
    public class_1297 method_1560() { return field_1724; }
    public static boolean method_1517() { return instance.field_1690.method_42534().method_41753() != class_5365.field_25427; }
    public static boolean method_29611() { return instance.field_1690.method_42534().method_41753() == class_5365.field_25429; }

    public class_1144 method_1483() { return soundManager; }
    public class_324 method_1505() { return blockColors; }
    public class_276 method_1522() { return framebuffer; }
    public class_1060 method_1531() { return textureManager; }
    public class_776 method_1541() { return blockRenderManager; }
    public class_898 method_1561() { return entityRenderDispatcher; }
    public class_634 method_1562() { return networkHandler; }
    public class_1041 method_22683() { return window; }
    public class_4599 method_22940() { return bufferBuilders; }
    public class_9779 method_60646() { return renderTickCounter; }
    /** getResourceManager: no resources are loaded here */
    public class_3300 method_1478() { return null; }
}
