// Stand-in for Fabric API ClientChunkEvents: only what the mod uses.
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_2818;
import net.minecraft.class_638;

public final class ClientChunkEvents {
    public static final Event<Load> CHUNK_LOAD = new Event<>(l -> (world, chunk) -> {
        for (Load c : l) c.onChunkLoad(world, chunk);
    });

    public static final Event<Unload> CHUNK_UNLOAD = new Event<>(l -> (world, chunk) -> {
        for (Unload c : l) c.onChunkUnload(world, chunk);
    });

    @FunctionalInterface
    public interface Load {
        void onChunkLoad(class_638 world, class_2818 chunk);
    }

    @FunctionalInterface
    public interface Unload {
        void onChunkUnload(class_638 world, class_2818 chunk);
    }
}
