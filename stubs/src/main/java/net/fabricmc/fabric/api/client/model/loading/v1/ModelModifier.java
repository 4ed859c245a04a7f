// Stand-in for Fabric API ModelModifier: only what the mod uses.
package net.fabricmc.fabric.api.client.model.loading.v1;

import net.minecraft.class_1087;
import net.minecraft.class_1091;

public interface ModelModifier {
    @FunctionalInterface
    interface AfterBake {
        class_1087 modifyModelAfterBake(class_1087 model, Context context);

        @FunctionalInterface
        interface Context {
            /** Id of the top-level model being baked, or null for a model baked on its own. */
            class_1091 topLevelId();
        }
    }
}
