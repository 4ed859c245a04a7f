// Stand-in for Fabric API ModelLoadingPlugin: takes plugins; no models are baked here, so none runs.
package net.fabricmc.fabric.api.client.model.loading.v1;

import net.fabricmc.fabric.api.event.Event;

@FunctionalInterface
public interface ModelLoadingPlugin {
    static void register(ModelLoadingPlugin plugin) {}

    void onInitializeModelLoader(Context pluginContext);

    @FunctionalInterface
    interface Context {
        Event<ModelModifier.AfterBake> modifyModelAfterBake();
    }
}
