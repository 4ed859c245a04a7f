// Stand-in for Fabric API WorldRenderEvents: only what the mod uses.
package net.fabricmc.fabric.api.client.rendering.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_239;

public final class WorldRenderEvents {
    public static final Event<Start> START = new Event<>(l -> ctx -> {
        for (Start c : l) c.onStart(ctx);
    });

    public static final Event<AfterTranslucent> AFTER_TRANSLUCENT = new Event<>(l -> ctx -> {
        for (AfterTranslucent c : l) c.afterTranslucent(ctx);
    });

    /** The first callback that returns false cancels the vanilla outline; later ones do not run. */
    public static final Event<BeforeBlockOutline> BEFORE_BLOCK_OUTLINE = new Event<>(l -> (ctx, hit) -> {
        for (BeforeBlockOutline c : l) {
            if (!c.beforeBlockOutline(ctx, hit)) return false;
        }
        return true;
    });

    public static final Event<End> END = new Event<>(l -> ctx -> {
        for (End c : l) c.onEnd(ctx);
    });

    @FunctionalInterface
    public interface Start {
        void onStart(WorldRenderContext context);
    }

    @FunctionalInterface
    public interface AfterTranslucent {
        void afterTranslucent(WorldRenderContext context);
    }

    @FunctionalInterface
    public interface BeforeBlockOutline {
        boolean beforeBlockOutline(WorldRenderContext context, class_239 hitResult);
    }

    @FunctionalInterface
    public interface End {
        void onEnd(WorldRenderContext context);
    }
}
