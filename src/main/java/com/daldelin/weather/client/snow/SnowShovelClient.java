/*
 * Registers one block-use callback. When every guard passes, it hands the clicked block's x and z
 * to SnowFieldManager.shovelAt, plays a sound and sprays 14 particles over that block. Each early
 * exit returns class_1269.field_5811, and the callback returns class_1269.field_5812 only after
 * shovelAt has been called.
 */
package com.daldelin.weather.client.snow;

import com.daldelin.weather.client.config.DaldelinWeatherConfig;
import com.daldelin.weather.client.util.HeightmapCache;

import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1821;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2388;
import net.minecraft.class_2398;
import net.minecraft.class_2680;
import net.minecraft.class_3417;
import net.minecraft.class_3419;

/** Client-side: right-clicking a block with a shovel clears the snow field around it. */
public final class SnowShovelClient {
    private SnowShovelClient() {}

    /**
     * Each call adds one more listener to UseBlockCallback.EVENT.
     */
    public static void register() {
        UseBlockCallback.EVENT.register((player, world, hand, hit) -> {
            if (!world.method_8608() || hand != class_1268.field_5808 || player.method_7325()) return class_1269.field_5811;
            if (!(player.method_6047().method_7909() instanceof class_1821)) return class_1269.field_5811;
            if (!DaldelinWeatherConfig.snowField || !SnowFieldManager.canShovel()) return class_1269.field_5811;
            // Skips the click while method_7904 reports a cooldown for the held item; this method
            // never starts one itself.
            if (player.method_7357().method_7904(player.method_6047().method_7909()))
                return class_1269.field_5811;

            class_2338 pos = hit.method_17777();
            class_2680 st = world.method_8320(pos);
            // Only a block whose upward face passes method_26206 can be shovelled from.
            if (!st.method_26206(world, pos, class_2350.field_11036)) return class_1269.field_5811;
            int topY = HeightmapCache.getTopYExact(pos.method_10263(), pos.method_10260());
            // The space above the block (y + 1) must be within 2 of the cached surface height. For
            // example, a block at y 63 with topY 66 passes (|64 - 66| = 2), but topY 67 does not.
            if (Math.abs((pos.method_10264() + 1) - topY) > 2) return class_1269.field_5811;

            SnowFieldManager.shovelAt(pos.method_10263(), pos.method_10260());
            world.method_8396(player, pos, class_3417.field_15165,
                    class_3419.field_15245, 0.9f, 0.85f);
            class_2388 fx =
                    new class_2388(
                            class_2398.field_11217,
                            class_2246.field_10477.method_9564());
            // Scatters 14 particles over a 2.4-wide square centred on the block (offsets -1.2 to
            // +1.2), 1.1 above its base. Each gets a random horizontal speed within ±0.03 and a
            // fixed upward speed of 0.08.
            for (int n = 0; n < 14; n++) {
                double px = pos.method_10263() + 0.5 + (world.field_9229.method_43058() - 0.5) * 2.4;
                double pz = pos.method_10260() + 0.5 + (world.field_9229.method_43058() - 0.5) * 2.4;
                double py = pos.method_10264() + 1.1;
                world.method_8406(fx, px, py, pz,
                        (world.field_9229.method_43058() - 0.5) * 0.06,
                        0.08,
                        (world.field_9229.method_43058() - 0.5) * 0.06);
            }
            return class_1269.field_5812;
        });
    }
}
