/*
 * Bridges to optional airship classes through method handles that are looked up by name on first
 * use. Each lookup runs once behind its own flag. A failed lookup leaves the handles null, and the
 * methods then return fallbacks: NO_DECK, positive infinity or 0. A handle that throws while being
 * invoked is nulled, which switches that path off for the rest of the run. deckTopY and shipEpoch
 * share the hasShips resolution, while nearestShipHitDistance resolves its raycast handles
 * separately.
 */
package com.daldelin.weather.client.compat;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;

import net.minecraft.class_243;
import net.minecraft.class_310;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class AirshipsCompat {

    private static final Logger LOGGER = LoggerFactory.getLogger("DaldelinWeather");

    private static final String API = "com.daldelin.airships.client.api.ShipDeckHeightApi";

    private AirshipsCompat() {}

    /**
     * Set before the lookup is tried, so a missing class is looked up only once and never retried.
     */
    private static boolean resolved = false;
    private static MethodHandle deckTopY = null;
    private static MethodHandle epoch = null;

    /**
     * Sentinel meaning no deck was found; a real deck height is unlikely to equal
     * Integer.MIN_VALUE.
     */
    public static final int NO_DECK = Integer.MIN_VALUE;

    public static boolean hasShips() {
        if (!resolved) {
            resolved = true;
            try {
                Class<?> cls = Class.forName(API);
                MethodHandles.Lookup lookup = MethodHandles.publicLookup();
                deckTopY = lookup.findStatic(cls, "deckTopY",
                        MethodType.methodType(int.class, double.class, double.class));
                epoch = lookup.findStatic(cls, "epoch", MethodType.methodType(int.class));
                LOGGER.info("[Weather] Мост к DaldelinAirships поднят — погода видит палубы кораблей");
            } catch (Throwable absent) {
                deckTopY = null;
                epoch = null;
            }
        }
        // Depends only on deckTopY, so once that handle is nulled after a failure this returns
        // false from then on, and shipEpoch returns 0 as well.
        return deckTopY != null;
    }

    public static int deckTopY(int x, int z) {
        if (!hasShips()) {
            return NO_DECK;
        }
        try {
            // invokeExact needs the exact (double, double)int shape, hence the casts. The +0.5
            // queries the block centre, so block x=10, z=-3 asks for (10.5, -2.5).
            return (int) deckTopY.invokeExact((double) x + 0.5, (double) z + 0.5);
        } catch (Throwable t) {
            // Nulling the handle makes every later call return NO_DECK without invoking it again.
            deckTopY = null;
            return NO_DECK;
        }
    }

    private static boolean rayResolved = false;
    private static MethodHandle shipRay = null;
    private static Field hitPosition = null;

    public static double nearestShipHitDistance(class_310 mc, class_243 eye, float tickDelta) {
        // This flag is separate from resolved, so the raycast is looked up whether or not hasShips
        // ever ran.
        if (!rayResolved) {
            rayResolved = true;
            try {
                Class<?> cls = Class.forName("com.daldelin.airships.client.ships.ShipBlockRaycast");
                Class<?> result = Class.forName("com.daldelin.airships.client.ships.ShipBlockRaycast$Result");
                shipRay = MethodHandles.publicLookup().findStatic(cls, "raycast",
                        MethodType.methodType(result, class_310.class, float.class));
                // If this getField throws after shipRay was found, the catch nulls shipRay, so the
                // method never uses a null hitPosition.
                hitPosition = result.getField("hitPosition");
            } catch (Throwable absent) {
                shipRay = null;
            }
        }
        if (shipRay == null) {
            return Double.POSITIVE_INFINITY;
        }
        try {
            // Uses plain invoke because the Result return type is known only at run time, so
            // invokeExact's static signature could not match.
            Object hit = shipRay.invoke(mc, tickDelta);
            if (hit == null) {
                return Double.POSITIVE_INFINITY;
            }
            Object pos = hitPosition.get(hit);
            // A hit whose hitPosition is not a class_243 counts as no hit.
            return (pos instanceof class_243 v) ? v.method_1022(eye) : Double.POSITIVE_INFINITY;
        } catch (Throwable t) {
            // Once the handle is nulled, later calls return at the null check, so this warning is
            // logged only once.
            shipRay = null;
            LOGGER.warn("[Weather] Луч кораблей для снега выключен после сбоя: {}", t.toString());
            return Double.POSITIVE_INFINITY;
        }
    }

    public static int shipEpoch() {
        // epoch is checked on its own because it can be nulled after a failure while deckTopY
        // still works.
        if (!hasShips() || epoch == null) {
            return 0;
        }
        try {
            return (int) epoch.invokeExact();
        } catch (Throwable t) {
            epoch = null;
            return 0;
        }
    }
}
