// Stand-in for Mod Menu API ModMenuApi: only what the mod uses.
package com.terraformersmc.modmenu.api;

public interface ModMenuApi {
    /** No config screen unless the mod provides one. */
    default ConfigScreenFactory<?> getModConfigScreenFactory() {
        return parent -> null;
    }
}
