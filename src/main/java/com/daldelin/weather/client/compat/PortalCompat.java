package com.daldelin.weather.client.compat;

import java.lang.reflect.Field;

/**
 * Compatibility with a Portals mod.
 *
 * <p>Provides {@link #inNestedPass()} which returns {@code true} while
 * {@code ignis.portals.render.PortalRenderer.passDepth} is greater than zero.
 *
 * <p>The field is read reflectively; the lookup happens once and is cached.
 * When the Portals mod is absent the class is simply not found and this
 * always returns {@code false}.
 */
public final class PortalCompat {

    private PortalCompat() {}

    // Sticky: once the class is missing, never look again (avoids per-frame exception cost).
    private static boolean resolved = false;
    private static Field passDepthField = null; // null => Portals mod absent

    /**
     * @return true while rendering inside a Portals pass.
     * Always false without the Portals mod.
     */
    public static boolean inNestedPass() {
        if (!resolved) {
            // Set before the lookup, so a missing class costs one Class.forName for the whole
            // process.
            resolved = true;
            try {
                Class<?> cls = Class.forName("ignis.portals.render.PortalRenderer");
                Field f = cls.getField("passDepth"); // public static int
                // A field of any other type is treated as if the mod were absent.
                if (f.getType() == int.class) {
                    passDepthField = f;
                }
            } catch (Throwable absent) {
                passDepthField = null; // Portals mod not present
            }
        }
        if (passDepthField == null) return false;
        try {
            // The null receiver reads the static field. Only a depth above zero counts as nested.
            return passDepthField.getInt(null) > 0;
        } catch (Throwable t) {
            // Field access unexpectedly failed — treat as absent and stop trying.
            passDepthField = null;
            return false;
        }
    }
}
