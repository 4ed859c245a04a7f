/*
 * Connects the client to the snow-sync payload channel through Fabric events. It registers the
 * payload codec, sends a hello when the server registers the channel, when the client joins, or
 * when SnowFieldManager reports a world change. It requests each chunk's data as it loads and
 * evicts it on unload. Both senders first check canSend and send nothing when it is false.
 */
package com.daldelin.weather.client.snow;

import java.nio.ByteBuffer;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientChunkEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientWorldEvents;
import net.fabricmc.fabric.api.client.networking.v1.C2SPlayChannelEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

/**
 * Client side of the votiverp:snowsync channel: announces the protocol to the
 * server and requests snow data for chunks.
 */
public final class SnowSyncClient {
    /**
     * Carries an opaque byte array: the codec writes it raw and the decoder takes every remaining
     * readable byte, so the payload has no length prefix of its own.
     */
    public record SnowSyncPayload(byte[] data) implements class_8710 {
        public static final class_8710.class_9154<SnowSyncPayload> ID =
                new class_8710.class_9154<>(class_2960.method_60655("votiverp", "snowsync"));
        public static final class_9139<class_2540, SnowSyncPayload> CODEC =
                class_8710.method_56484((payload, buffer) -> buffer.method_52983(payload.data),
                        buffer -> { byte[] b = new byte[buffer.readableBytes()]; buffer.method_52979(b); return new SnowSyncPayload(b); });
        @Override public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
    }

    static final int PROTOCOL = 1;
    private static final int MAX_REQUEST = 64;

    private SnowSyncClient() {}

    public static void register() {
        PayloadTypeRegistry.playC2S().register(SnowSyncPayload.ID, SnowSyncPayload.CODEC);
        C2SPlayChannelEvents.REGISTER.register((handler, sender, client, channels) -> {
            // The hello is scheduled on the client only when the reported channels include this
            // one.
            if (channels.contains(SnowSyncPayload.ID.comp_2242())) client.execute(SnowSyncClient::hello);
        });
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> client.execute(SnowSyncClient::hello));
        // A hello follows a world change only when onWorldChange returns true.
        ClientWorldEvents.AFTER_CLIENT_WORLD_CHANGE.register((minecraft, world) -> {
            if (SnowFieldManager.onWorldChange()) hello(); });
        // Each chunk's snow data is asked for as it loads; no reply is awaited.
        ClientChunkEvents.CHUNK_LOAD.register((world, chunk) -> request(
                new int[] { chunk.method_12004().field_9181 }, new int[] { chunk.method_12004().field_9180 }, 1));
        // Unloaded chunks are evicted with the last argument false.
        ClientChunkEvents.CHUNK_UNLOAD.register((world, chunk) -> SnowFieldManager.evictChunk(
                chunk.method_12004().field_9181, chunk.method_12004().field_9180, false));
    }

    /**
     * The hello is two bytes: PROTOCOL, then 1.
     */
    static void hello() {
        if (!ClientPlayNetworking.canSend(SnowSyncPayload.ID)) return;
        ClientPlayNetworking.send(new SnowSyncPayload(new byte[] { PROTOCOL, 1 }));
    }

    /**
     * Encodes a big-endian message of byte 2, a short count, then count (cx, cz) int pairs from
     * the first n entries of both arrays. n is capped at 64, so the largest message is 3 + 64*8 =
     * 515 bytes; entries past 64 are dropped, not queued.
     */
    static void request(int[] cx, int[] cz, int n) {
        n = Math.min(n, MAX_REQUEST);
        if (n <= 0 || !ClientPlayNetworking.canSend(SnowSyncPayload.ID)) return;
        ByteBuffer b = ByteBuffer.allocate(3 + n * 8);
        b.put((byte) 2).putShort((short) n);
        for (int i = 0; i < n; i++) b.putInt(cx[i]).putInt(cz[i]);
        ClientPlayNetworking.send(new SnowSyncPayload(b.array()));
    }
}
