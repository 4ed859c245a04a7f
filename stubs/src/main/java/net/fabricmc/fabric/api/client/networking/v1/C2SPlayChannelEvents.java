// Stand-in for Fabric API C2SPlayChannelEvents: only what the mod uses.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.List;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_634;

public final class C2SPlayChannelEvents {
    public static final Event<Register> REGISTER = new Event<>(l -> (handler, sender, client, channels) -> {
        for (Register c : l) c.onChannelRegister(handler, sender, client, channels);
    });

    @FunctionalInterface
    public interface Register {
        void onChannelRegister(class_634 handler, PacketSender sender, class_310 client, List<class_2960> channels);
    }
}
