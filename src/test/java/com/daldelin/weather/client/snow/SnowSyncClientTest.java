/*
 * Drives the client snow sync through the host's events and checks the exact messages recorded in
 * host.sent. A chunk load adds exactly one request message, and digs are kept per column. A world
 * change after the first world has ticked clears those digs and sends the hello again. The finally
 * block clears the digs, so later tests start without any.
 */
package com.daldelin.weather.client.snow;

import static org.junit.jupiter.api.Assertions.*;

import com.daldelin.weather.TestHost;

import example.ExampleHost;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientChunkEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientWorldEvents;

import org.junit.jupiter.api.Test;

class SnowSyncClientTest {
    @Test
    void helloChunkRequestAndWorldChangeClearsDigs() {
        ExampleHost host = TestHost.get();
        try {
            // JOIN (the host's connection) sent the hello: protocol 1, then 1.
            assertTrue(host.sent.contains("votiverp:snowsync 0101"), host.sent.toString());

            // Later messages are checked by index from this count, so the checks hold whatever was
            // sent before.
            int sent = host.sent.size();
            ClientChunkEvents.CHUNK_LOAD.invoker().onChunkLoad(host.world, host.world.method_8497(3, -2));
            assertEquals(sent + 1, host.sent.size());
            assertEquals("votiverp:snowsync 02000100000003FFFFFFFE", host.sent.get(sent));

            // Per the asserts below, digColumn without a depth reads back as 8 layers, and
            // digLayers as the count given.
            SnowFieldManager.digColumn(5, 6);
            SnowFieldManager.digLayers(-7, 8, 3);
            assertEquals(8, SnowFieldManager.dugLayers(5, 6));
            assertEquals(3, SnowFieldManager.dugLayers(-7, 8));
            host.tick(1);
            // A new world on a connection whose first world has ticked: digs are dropped, hello again.
            ClientWorldEvents.AFTER_CLIENT_WORLD_CHANGE.invoker().afterWorldChange(host.client, host.world);
            assertEquals(0, SnowFieldManager.dugLayers(5, 6));
            assertEquals(0, SnowFieldManager.dugLayers(-7, 8));
            assertEquals(sent + 2, host.sent.size());
            assertEquals("votiverp:snowsync 0101", host.sent.get(sent + 1));
        } finally {
            SnowFieldManager.onWorldChange();
        }
    }
}
