/*
 * Runs once per client tick, turning entity movement over the snow field into footprint puffs
 * through SnowPowderFx. A first pass feeds nearby class_1309 entities to process, keyed by their
 * own id. A second pass takes class_8150 entities riding a class_1295, keyed by that root's id,
 * with only the first rider of each root per tick, and skips riders standing on a first-pass
 * contact. process records contacts, keeps one Walker per id, and places alternating feet when its
 * tracker reports a step. Walkers not seen in a tick are dropped at its end.
 */
package com.daldelin.weather.client.snow;

import com.daldelin.weather.client.config.DaldelinWeatherConfig;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;

import net.minecraft.class_1295;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_638;
import net.minecraft.class_8150;

/**
 * Emits snow powder particles where living entities, and model entities riding
 * a root entity, step through the snow field near the camera.
 *
 * <p>Each root entity is handled once per tick, and model contacts that
 * overlap a living entity's contact are skipped.</p>
 */
public final class SnowWalkingFx {
    private SnowWalkingFx() {}

    /**
     * Per-id state: the entity object it belongs to, its step tracker, the tick it was last
     * processed, and which side the next foot goes.
     */
    private static final class Walker {
        final class_1297 entity;
        final SnowStepTracker step = new SnowStepTracker();
        long seen;
        boolean left;
        Walker(class_1297 entity) { this.entity = entity; }
    }

    private static final double RANGE_SQUARED = 24 * 24;
    /**
     * Once this many contacts are recorded in a tick, process returns at once, so later entities
     * are neither refreshed nor stepped and their walkers are dropped at the end of the tick.
     */
    private static final int MAX_CONTACTS = 128;
    private static final Int2ObjectOpenHashMap<Walker> WALKERS = new Int2ObjectOpenHashMap<>();

    /**
     * Positions of this tick's contacts, filled in order; contacts is the count in use.
     */
    private static final double[] CONTACT_X = new double[MAX_CONTACTS];
    private static final double[] CONTACT_Y = new double[MAX_CONTACTS];
    private static final double[] CONTACT_Z = new double[MAX_CONTACTS];
    private static final IntOpenHashSet ROOTS = new IntOpenHashSet();
    private static class_638 world;
    private static long tick;
    private static int contacts;

    public static void tick() {
        class_310 minecraft = class_310.method_1551();
        // A changed or lost world drops all state before anything from the old world is reused.
        if (minecraft.field_1687 != world) {
            clear();
            world = minecraft.field_1687;
        }
        if (world == null || minecraft.field_1724 == null ||
                !DaldelinWeatherConfig.snowField || !SnowFieldManager.isActive()) {
            WALKERS.clear();
            return;
        }

        // This counter feeds the tracker's continuity and spacing checks and the seen stamp.
        tick++;
        contacts = 0;
        ROOTS.clear();
        class_1297 eye = minecraft.method_1560();
        // Distances are measured from method_1560's entity, or from field_1724's position when
        // that is null.
        class_243 origin = eye == null ? minecraft.field_1724.method_19538() : eye.method_19538();

        for (class_1297 entity : world.method_18112()) {
            if (!(entity instanceof class_1309) || !entity.method_5805() || entity.method_31481() ||
                    entity.method_7325() || entity.method_5765() ||
                    entity instanceof class_1657 && entity.method_5767()) continue;
            // Entities farther than 24 blocks (576 squared) are skipped.
            if (entity.method_19538().method_1025(origin) > RANGE_SQUARED) continue;
            process(entity, entity.method_5628(), entity.method_19538(),
                    entity.method_24828(), false);
        }

        // Runs after the first pass so overlapsContact sees every contact recorded there.
        for (class_1297 entity : world.method_18112()) {
            if (!(entity instanceof class_8150) || entity.method_31481() ||
                    !(entity.method_5854() instanceof class_1295 root) ||
                    root.method_31481() || !ROOTS.add(root.method_5628())) continue;
            class_243 position = entity.method_19538();
            if (position.method_1025(origin) > RANGE_SQUARED || overlapsContact(position)) continue;
            // Model entities have no ground flag; they count as grounded only
            // when a collision box supports them inside the snow.
            float support = snowSurface(position.field_1352, position.field_1351, position.field_1350);
            boolean ready = Float.isFinite(support) && supported(entity, position);
            process(entity, root.method_5628(), position, ready, true);
        }
        // Any walker not processed this tick, whether out of range, filtered or over the cap, is
        // discarded, and its step history is lost.
        WALKERS.int2ObjectEntrySet().removeIf(entry -> entry.getValue().seen != tick);
    }

    private static boolean supported(class_1297 entity, class_243 position) {
        // Probe radius is 30% of the width clamped to 0.08..0.35 (width 0.6 gives 0.18); the box
        // spans 0.08 below to 0.015 above the position.
        double radius = Math.max(0.08, Math.min(contactWidth(entity) * 0.30, 0.35));
        class_238 sole = new class_238(position.field_1352 - radius, position.field_1351 - 0.08,
                position.field_1350 - radius, position.field_1352 + radius,
                position.field_1351 + 0.015, position.field_1350 + radius);
        // Any collision box inside the probe counts as support.
        return world.method_20812(entity, sole).iterator().hasNext();
    }

    private static boolean overlapsContact(class_243 position) {
        for (int i = 0; i < contacts; i++) {
            double dx = CONTACT_X[i] - position.field_1352;
            double dz = CONTACT_Z[i] - position.field_1350;
            // Within 0.15 horizontally and 0.2 vertically of a recorded contact counts as the same
            // contact.
            if (dx * dx + dz * dz < 0.15 * 0.15 && Math.abs(CONTACT_Y[i] -
                    position.field_1351) < 0.2) return true;
        }
        return false;
    }

    private static void process(class_1297 entity, int id, class_243 position,
                                boolean ready, boolean lead) {
        if (contacts >= MAX_CONTACTS) return;
        float surface = snowSurface(position.field_1352, position.field_1351,
                position.field_1350);
        // A contact needs both the caller's ready flag and a snow surface within reach of the
        // feet.
        boolean contact = ready && Float.isFinite(surface);
        if (contact) {
            CONTACT_X[contacts] = position.field_1352;
            CONTACT_Y[contacts] = position.field_1351;
            CONTACT_Z[contacts++] = position.field_1350;
        }
        Walker walker = WALKERS.get(id);
        // An id held by a different entity object starts a fresh tracker.
        if (walker == null || walker.entity != entity) {
            walker = new Walker(entity);
            WALKERS.put(id, walker);
        }
        walker.seen = tick;
        double width = contactWidth(entity);
        // Stride is 75% of the width clamped to 0.32..0.65, e.g. width 0.6 gives 0.45.
        double stride = Math.max(0.32, Math.min(0.65, width * 0.75));
        if (!walker.step.sample(position.field_1352, position.field_1350, tick, contact, stride))
            return;

        // sample reports a step only after a move of at least 0.003, so this distance is never
        // zero.
        double distance = Math.sqrt(walker.step.dx * walker.step.dx +
                walker.step.dz * walker.step.dz);
        // The foot offset is 30% of width for riders, 25% for others, capped at 0.30 (width 0.6
        // gives 0.18 or 0.15), and its sign flips every step.
        double side = Math.min(0.30, width * (lead ? 0.30 : 0.25)) * (walker.left ? -1 : 1);
        walker.left = !walker.left;
        // (dz, -dx)/distance is the unit perpendicular to the motion, so the foot lands beside the
        // path.
        double footX = position.field_1352 + walker.step.dz / distance * side;
        double footZ = position.field_1350 - walker.step.dx / distance * side;
        float footSurface = snowSurface(footX, position.field_1351, footZ);
        // If the offset foot is off the snow, the puff falls back to the centre position and its
        // surface.
        if (!Float.isFinite(footSurface)) {
            footX = position.field_1352;
            footZ = position.field_1350;
            footSurface = surface;
        }
        // Depth below the surface times 1.5 plus the move length, clamped to 0.35..1.3; e.g. 0.2
        // deep and 0.1 moved gives 0.4.
        float strength = Math.max(0.35f, Math.min(1.3f,
                (float) (surface - position.field_1351) * 1.5f + (float) distance));
        SnowPowderFx.walk(world, footX, footSurface, footZ,
                walker.step.dx, walker.step.dz, strength);
    }

    public static void clear() {
        WALKERS.clear();
        ROOTS.clear();
        world = null;
        contacts = 0;
        tick = 0;
    }

    private static double contactWidth(class_1297 entity) {
        return entity.method_5829().method_17939();
    }

    /**
     * Gives the surface height only when the column is dug fewer than 8 layers and the surface
     * lies more than 0.015 and at most 1.15 above the feet; otherwise NaN, which callers treat as
     * no snow.
     */
    private static float snowSurface(double x, double feetY, double z) {
        if (SnowFieldManager.dugLayers((int) Math.floor(x), (int) Math.floor(z)) >= 8)
            return Float.NaN;
        float surface = SnowSurfaceRenderer.surfaceY(x, z);
        double above = surface - feetY;
        return above > 0.015 && above <= 1.15 ? surface : Float.NaN;
    }
}
