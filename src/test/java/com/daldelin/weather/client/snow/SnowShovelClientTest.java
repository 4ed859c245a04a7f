/*
 * Drives UseBlockCallback directly as a right-click on a snow block while snow cover is on. An
 * empty hand and a shovel aimed 3 blocks below the column top both pass; a shovel on the snow
 * block succeeds, imprints trample values around column (3, 3), plays one snow-break sound and
 * spawns 14 block particles. The counts of sounds and particles are taken before the use, so only
 * what this use added is checked.
 */
package com.daldelin.weather.client.snow;

import static org.junit.jupiter.api.Assertions.*;

import com.daldelin.weather.TestHost;

import example.ExampleHost;

import java.lang.reflect.Method;

import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1304;
import net.minecraft.class_1799;
import net.minecraft.class_1821;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2388;
import net.minecraft.class_243;
import net.minecraft.class_3965;
import net.minecraft.class_702;

import org.junit.jupiter.api.Test;

class SnowShovelClientTest {
    /** Right click on the block as Fabric's hook passes it to UseBlockCallback. */
    private static class_1269 use(ExampleHost host, class_2338 pos) {
        // Main hand, with the hit point at the top centre of the block (x + 0.5, y + 1, z + 0.5)
        // and not inside the block.
        return UseBlockCallback.EVENT.invoker().interact(host.player, host.world, class_1268.field_5808,
                new class_3965(new class_243(pos.method_10263() + 0.5, pos.method_10264() + 1, pos.method_10260() + 0.5), pos, false));
    }

    private static float trample(int x, int z) throws Exception {
        Method m = SnowFieldManager.class.getDeclaredMethod("trAt", int.class, int.class);
        m.setAccessible(true);
        // trAt is private; the boxed return value is cast back to float.
        return (float) m.invoke(null, x, z);
    }

    @Test
    void shovelOnSnowImprintsSoundsAndSprays() throws Exception {
        ExampleHost host = TestHost.get();
        class_2338 snow = new class_2338(3, 64, 3);
        try {
            host.world.method_8652(snow, class_2246.field_10491.method_9564(), 3);
            assertTrue(host.deliver("votiverp:weather", "0211013F80000000"));
            host.tick(20);
            assertEquals(class_1269.field_5811, use(host, snow), "an empty hand passes");

            host.player.equipment.put(class_1304.field_6173, new class_1799(new class_1821(), 1));
            assertEquals(class_1269.field_5811, use(host, new class_2338(3, 61, 3)), "3 below the column top passes");
            // Baselines taken before the successful use, so the asserts below count only what it
            // added.
            int sounds = host.client.soundManager.played().size(), particles = host.client.field_1713.particles().size();
            assertEquals(class_1269.field_5812, use(host, snow));

            assertEquals(1f, trample(3, 3));
            assertEquals(1f, trample(4, 3));
            assertEquals(220 / 255f, trample(4, 4), 1e-6f);
            // Expected imprint: full at (3, 3) and (4, 3), 220/255 (about 0.863) at the diagonal
            // (4, 4), and nothing two columns off at (5, 3).
            assertEquals(0f, trample(5, 3));
            var played = host.client.soundManager.played();
            assertEquals(sounds + 1, played.size());
            assertEquals("minecraft:block.snow.break", played.get(sounds).method_4775().toString());
            // The subList from the baseline count isolates this use's particles.
            var spray = host.client.field_1713.particles().subList(particles, host.client.field_1713.particles().size());
            assertEquals(14, spray.size());
            // Each new particle must be a class_2388 effect whose block state's block is
            // class_2246.field_10477.
            assertTrue(spray.stream().allMatch(p -> ((class_702.Spawned) p).effect instanceof class_2388 e
                    && e.method_10278().method_26204() == class_2246.field_10477));
        } finally {
            // The shovel is removed first, then the snow block is replaced with air, the cover is
            // turned off and the field reset, so later tests start clean.
            host.player.equipment.remove(class_1304.field_6173);
            host.world.method_8652(snow, class_2246.field_10124.method_9564(), 3);
            host.deliver("votiverp:weather", "0211000000000000");
            SnowFieldManager.reset();
        }
    }
}
