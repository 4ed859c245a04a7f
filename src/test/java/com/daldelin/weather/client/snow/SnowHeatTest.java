/*
 * Lays full snow cover, places a lit campfire at (4, 64, -4) and fires CHUNK_LOAD for the chunk
 * holding it so the snow field picks it up. It then checks surfaceY around the fire: NaN (no snow)
 * two blocks away, and a lower snow top four blocks east than eight blocks east. Cleanup sets the
 * block back to air, fires the chunk event again, turns the cover off and resets the field.
 */
package com.daldelin.weather.client.snow;

import static org.junit.jupiter.api.Assertions.*;

import com.daldelin.weather.TestHost;

import example.ExampleHost;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientChunkEvents;
import net.minecraft.class_2246;
import net.minecraft.class_2338;

import org.junit.jupiter.api.Test;

class SnowHeatTest {
    @Test
    void litCampfireOnSnowLeavesNoSnowBesideItAndSnowFurtherOff() {
        ExampleHost host = TestHost.get();
        // Chunk coordinates are block >> 4: 4 >> 4 = 0 and -4 >> 4 = -1, which is why chunk (0,
        // -1) is the one announced below.
        class_2338 fire = new class_2338(4, 64, -4);
        try {
            assertTrue(host.deliver("votiverp:weather", "0211013F80000000"));
            host.tick(120);
            // The same column is tested again after the fire, so snow must be present there first.
            assertTrue(SnowSurfaceRenderer.surfaceY(6.5, -3.5) > 64.05f, "snow lies there before the fire");
            // Chunk (0, -1) arrives holding a lit campfire; the field's periodic refresh re-bakes it.
            host.world.method_8652(fire, class_2246.field_17350.method_9564(), 3);
            ClientChunkEvents.CHUNK_LOAD.invoker().onChunkLoad(host.world, host.world.method_8497(0, -1));
            host.tick(50);
            // Inside the inner footprint (3 blocks) nothing, a rise toward the outer one (5.5), full beyond.
            assertTrue(Float.isNaN(SnowSurfaceRenderer.surfaceY(6.5, -3.5)), "no snow 2 blocks from the fire");
            assertTrue(Float.isNaN(SnowSurfaceRenderer.surfaceY(4.5, -1.5)), "no snow 2 blocks from the fire");
            // mid is 4 blocks east of the fire (x 8 against 4) and far is 8 blocks east (x 12).
            float mid = SnowSurfaceRenderer.surfaceY(8.5, -3.5), far = SnowSurfaceRenderer.surfaceY(12.5, -3.5);
            assertTrue(far > 64.05f && mid < far, "4 blocks off " + mid + ", 8 blocks off " + far);
        } finally {
            host.world.method_8652(fire, class_2246.field_10124.method_9564(), 3);
            // Announcing the chunk again after the fire is removed lets the field re-read it
            // without the heat source.
            ClientChunkEvents.CHUNK_LOAD.invoker().onChunkLoad(host.world, host.world.method_8497(0, -1));
            host.deliver("votiverp:weather", "0211000000000000");
            SnowFieldManager.reset();
        }
    }
}
