/*
 * Checks that each optional compatibility bridge gives its neutral answer when its mod is not
 * loaded: no shaders and an empty pack name, no nested portal pass, no furniture, ships or custom
 * model, infinite hit distances, NaN cover, NO_DECK and block light 0.
 */
package com.daldelin.weather.client.compat;

import static org.junit.jupiter.api.Assertions.*;

import com.daldelin.weather.TestHost;

import example.ExampleHost;

import net.minecraft.class_2338;
import net.minecraft.class_243;

import org.junit.jupiter.api.Test;

class CompatBridgesTest {
    @Test
    void bridgesStayIdleWithTheirModsAbsent() {
        ExampleHost host = TestHost.get();
        class_243 eye = new class_243(0.5, 65.62, 0.5);
        assertFalse(IrisCompat.areShadersActive());
        assertEquals("", IrisCompat.getActiveShaderPackName());
        assertFalse(PortalCompat.inNestedPass());
        assertFalse(FurnitureCompat.available());
        assertFalse(FurnitureCompat.hasTarget());
        // POSITIVE_INFINITY stands for no hit along the ray within the 64-block reach.
        assertEquals(Double.POSITIVE_INFINITY, FurnitureCompat.nearestHitDistance(eye, new class_243(0, 0, 1), 64));
        assertTrue(Double.isNaN(FurnitureCompat.coverTop(0.5, 0.5, 60, 70)));
        assertFalse(AirshipsCompat.hasShips());
        assertEquals(AirshipsCompat.NO_DECK, AirshipsCompat.deckTopY(0, 0));
        assertEquals(Double.POSITIVE_INFINITY, AirshipsCompat.nearestShipHitDistance(host.client, eye, 0f));
        assertFalse(CPMCompat.hasCustomModel(host.player));
        assertEquals(0, DynamicLightsCompat.blockLevel(new class_2338(0, 64, 0)));
    }
}
