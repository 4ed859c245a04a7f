// Stand-in for Fabric API ClientPlayNetworking: receivers kept by channel id; the host delivers payload bytes and hears sent ones.
package net.fabricmc.fabric.api.client.networking.v1;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

public final class ClientPlayNetworking {
    private static final Map<class_2960, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();
    private static final PacketSender SENDER = ClientPlayNetworking::send;
    private static final Context CONTEXT = new Context() {
        @Override public class_310 client() { return class_310.method_1551(); }
        @Override public PacketSender responseSender() { return SENDER; }
    };
    private static volatile BiConsumer<class_2960, byte[]> sendListener = (id, bytes) -> {};

    /** False when the channel already has a receiver; the old one stays. */
    public static <T extends class_8710> boolean registerGlobalReceiver(class_8710.class_9154<T> type, PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type.comp_2242(), handler) == null;
    }

    /** True when a C2S payload type is registered for the id. */
    public static boolean canSend(class_8710.class_9154<?> type) {
        return PayloadTypeRegistry.playC2S().get(type.comp_2242()) != null;
    }

    @SuppressWarnings("unchecked")
    public static void send(class_8710 payload) {
        class_2960 id = payload.method_56479().comp_2242();
        class_9139<? super class_2540, class_8710> codec = (class_9139<? super class_2540, class_8710>) PayloadTypeRegistry.playC2S().get(id);
        if (codec == null) throw new IllegalArgumentException("Payload type " + id + " is not registered for sending");
        ByteBuf out = Unpooled.buffer();
        codec.encode(new class_2540(out), payload);
        sendListener.accept(id, ByteBufUtil.getBytes(out));
    }

    public static PacketSender getSender() { return SENDER; }

    // host side: decodes the bytes with the S2C codec of the channel and hands the payload to its receiver; false when either is missing
    public static boolean deliver(class_2960 channel, byte[] data) {
        class_9139<? super class_2540, ? extends class_8710> codec = PayloadTypeRegistry.playS2C().get(channel);
        return codec != null && RECEIVERS.containsKey(channel)
                && deliver(codec.decode(new class_2540(Unpooled.wrappedBuffer(data))));
    }

    // host side: calls the receiver of the payload's channel with it; false when there is none
    @SuppressWarnings("unchecked")
    public static boolean deliver(class_8710 payload) {
        PlayPayloadHandler<class_8710> handler = (PlayPayloadHandler<class_8710>) RECEIVERS.get(payload.method_56479().comp_2242());
        if (handler == null) return false;
        handler.receive(payload, CONTEXT);
        return true;
    }

    // host side: receives (channel, bytes) of every payload the mod sends
    public static void setSendListener(BiConsumer<class_2960, byte[]> listener) { sendListener = listener; }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends class_8710> {
        void receive(T payload, Context context);
    }

    public interface Context {
        class_310 client();

        PacketSender responseSender();
    }
}
