/*
 * Spawns short-lived block-chip particles on the snow surface for three local actions (a footstep,
 * a cleanup, a hit) and for one recognised incoming particle packet. Each public entry point picks
 * a particle count, a spread radius and a footprint flag, then hands them to emit. emit checks the
 * shared enabled gate and drops effects more than 32 blocks from the camera. It then asks the
 * shared budget how many chips it may spawn and scatters them in a disc with randomized velocity
 * and lifetime.
 */
package com.daldelin.weather.client.snow;

import com.daldelin.weather.client.config.DaldelinWeatherConfig;
import com.daldelin.weather.client.render.WeatherRenderPipeline;

import net.minecraft.class_2246;
import net.minecraft.class_2388;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2675;
import net.minecraft.class_310;
import net.minecraft.class_638;
import net.minecraft.class_703;

public final class SnowPowderFx {
    private SnowPowderFx() {}

    private static final double RANGE_SQ = 32 * 32;
    /**
     * Shared by every call; take receives the client tick, the requested count, the footprint flag
     * and the limit, and its result, not the request, sets how many chips are spawned.
     */
    private static final SnowPowderBudget BUDGET = new SnowPowderBudget();
    private static final class_2388 CHIP = new class_2388(
            class_2398.field_11217, class_2246.field_10491.method_9564());

    public static void walk(class_638 world, double x, double surfaceY, double z,
                            double dirX, double dirZ, float strength) {
        // NaN, infinite or tiny strengths (0.05 or less) emit nothing; above 0.6 a step asks for
        // four chips instead of three.
        if (!Float.isFinite(strength) || strength <= 0.05f) return;
        emit(world, x, surfaceY, z, dirX, dirZ,
                strength > 0.6f ? 4 : 3, true, 0.12f);
    }

    public static void cleanup(class_638 world, double x, double surfaceY, double z,
                               double tangentX, double tangentZ, boolean shovel) {
        // Shovel cleanups ask for 22 chips over a 0.42 radius, other cleanups 12 over 0.28; the
        // tangent only tilts the velocities.
        emit(world, x, surfaceY, z, tangentX, tangentZ,
                shovel ? 22 : 12, false, shovel ? 0.42f : 0.28f);
    }

    public static void hit(class_638 world, double x, double surfaceY, double z) {
        emit(world, x, surfaceY, z, 0, 0, 2, false, 0.22f);
    }

    /**
     * Returns true only when the packet matches the cleanup pattern and the effect is enabled,
     * after passing it to cleanup; otherwise false and nothing is emitted.
     */
    public static boolean remoteCleanup(class_2675 packet) {
        if (!matchesCleanupPacket(packet)) return false;
        class_310 mc = class_310.method_1551();
        if (!enabled(mc, mc.field_1687)) return false;
        float y = SnowSurfaceRenderer.surfaceY(packet.method_11544(), packet.method_11546());
        // If the renderer has no finite surface at that column, the packet's own Y plus 0.25 is
        // used instead.
        if (!Float.isFinite(y)) y = (float) packet.method_11547() + 0.25f;
        cleanup(mc.field_1687, packet.method_11544(), y, packet.method_11546(), 0, 0, true);
        return true;
    }

    static boolean matchesCleanupPacket(class_2675 packet) {
        // Recognises the effect by an exact fingerprint: a class_2388 of type field_11217 whose
        // state is field_10477, a count of 10, and four float fields equal to 0.3, 0.1, 0.3 and
        // 0.02, each within 1e-6.
        return packet.method_11551() instanceof class_2388 block
                && block.method_10295() == class_2398.field_11217
                && block.method_10278().method_27852(class_2246.field_10477)
                && packet.method_11545() == 10
                && near(packet.method_11548(), 0.3f) && near(packet.method_11549(), 0.1f)
                && near(packet.method_11550(), 0.3f) && near(packet.method_11543(), 0.02f);
    }

    private static boolean near(float actual, float expected) {
        return Math.abs(actual - expected) < 1.0e-6f;
    }

    /**
     * Requires the given world to be the client's current one, field_1724 and field_1713 non-null,
     * the snow field enabled in config and active, and builder mode off.
     */
    private static boolean enabled(class_310 mc, class_638 world) {
        return mc != null && world != null && world == mc.field_1687
                && mc.field_1724 != null && mc.field_1713 != null
                && DaldelinWeatherConfig.snowField
                && SnowFieldManager.isActive()
                && !WeatherRenderPipeline.builderMode;
    }

    private static void emit(class_638 world, double x, double surfaceY, double z,
                              double dirX, double dirZ, int requested,
                              boolean footprint, float spread) {
        class_310 mc = class_310.method_1551();
        // Summing the inputs lets one isFinite test reject a NaN or infinity in any of them.
        if (!enabled(mc, world) || !Double.isFinite(x + surfaceY + z + dirX + dirZ)) return;
        class_243 camera = mc.field_1773.method_19418().method_19326();
        double relativeX = x - camera.field_1352;
        double relativeY = surfaceY - camera.field_1351;
        double relativeZ = z - camera.field_1350;
        // Squared distance avoids a square root: offsets 20, 20, 10 give 900 and pass, while 30,
        // 20, 0 give 1300 and exceed 1024.
        if (relativeX * relativeX + relativeY * relativeY +
                relativeZ * relativeZ > RANGE_SQ) return;

        // A client option value is passed to the budget as the limit.
        int limit = mc.field_1690.method_42475().method_41753()
                .method_7362();
        int count = BUDGET.take(SnowFieldManager.clientTick(), requested, footprint, limit);

        // A zero or near-zero direction (hit, remote cleanup) becomes 0,0, so only the random
        // sideways part moves the chips.
        double length = Math.sqrt(dirX * dirX + dirZ * dirZ);
        if (length > 1.0e-6) {
            dirX /= length;
            dirZ /= length;
        } else {
            dirX = 0;
            dirZ = 0;
        }
        // Footprints push chips slightly backward against travel; other effects push forward and
        // throw higher.
        double forward = footprint ? -0.045 : 0.08;
        double sideways = footprint ? 0.035 : 0.10;
        double upward = footprint ? 0.065 : 0.13;

        for (int i = 0; i < count; i++) {
            double angle = world.field_9229.method_43058() * Math.PI * 2;
            // The square root of a uniform value spreads spawn points evenly over the disc instead
            // of clustering them at its centre.
            double radius = Math.sqrt(world.field_9229.method_43058()) * spread;
            double vx = dirX * forward + Math.cos(angle) * sideways;
            double vz = dirZ * forward + Math.sin(angle) * sideways;
            double vy = upward + world.field_9229.method_43058() * (footprint ? 0.055 : 0.10);
            class_703 particle = mc.field_1713.method_3056(CHIP,
                    x + Math.cos(angle) * radius, surfaceY + 0.035 +
                    world.field_9229.method_43058() * 0.035,
                    z + Math.sin(angle) * radius, 0, 0, 0);
            // When particle creation returns null, that chip is skipped without retry.
            if (particle != null) {
                particle.method_34753(vx, vy, vz);
                // Footprint chips live 8 to 13 ticks, the others 12 to 18.
                particle.method_3077(footprint ? 8 + world.field_9229.method_43048(6)
                        : 12 + world.field_9229.method_43048(7));
            }
        }
    }
}
