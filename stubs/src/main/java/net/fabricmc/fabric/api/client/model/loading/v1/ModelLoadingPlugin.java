// Stand-in for Fabric API ModelLoadingPlugin: keeps plugins; the host runs their after-bake modifiers.
package net.fabricmc.fabric.api.client.model.loading.v1;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_1087;
import net.minecraft.class_1091;

@FunctionalInterface
public interface ModelLoadingPlugin {
    // host side: plugins in registration order
    List<ModelLoadingPlugin> REGISTERED = new CopyOnWriteArrayList<>();

    static void register(ModelLoadingPlugin plugin) { REGISTERED.add(plugin); }

    void onInitializeModelLoader(Context pluginContext);

    @FunctionalInterface
    interface Context {
        Event<ModelModifier.AfterBake> modifyModelAfterBake();
    }

    // host side: one bake of a top-level model: every plugin sets up its modifiers, which then run in order
    static class_1087 afterBake(class_1087 model, class_1091 topLevelId) {
        Event<ModelModifier.AfterBake> event = new Event<>(l -> (m, c) -> {
            for (ModelModifier.AfterBake a : l) m = a.modifyModelAfterBake(m, c);
            return m;
        });
        for (ModelLoadingPlugin p : REGISTERED) p.onInitializeModelLoader(() -> event);
        return event.invoker().modifyModelAfterBake(model, () -> topLevelId);
    }
}
