/*
 * Sends a vent snapshot on the smoke channel and checks that smoke puffs appear. It then sends an
 * empty snapshot and ticks until both vents and smoke are gone.
 */
package com.daldelin.weather.client.plume;

import static org.junit.jupiter.api.Assertions.*;

import com.daldelin.weather.TestHost;

import example.ExampleHost;

import org.junit.jupiter.api.Test;

class PlumeManagerTest {
    /**
     * Scene puffs are subtracted from the live count, so only smoke puffs are counted.
     */
    private static int smoke() { return PlumePuffSystem.liveCount() - PlumePuffSystem.sceneCount(); }

    @Test
    void ventSnapshotMakesPuffsAndAnEmptyOneLetsThemFade() {
        ExampleHost host = TestHost.get();
        try {
            // One vent at (4, 64, 4), two logs.
            assertTrue(host.deliver("votiverp:smoke", "0201" + "00000004" + "00000040" + "00000004" + "02"));
            host.tick(40);
            assertTrue(smoke() > 0, "puffs: " + smoke());
        } finally {
            host.deliver("votiverp:smoke", "0200");
        }
        // Up to 1000 single ticks for the vents to clear and the puffs to fade.
        for (int i = 0; i < 1000 && (PlumeManager.hasVents() || smoke() > 0); i++) host.tick(1);
        assertFalse(PlumeManager.hasVents());
        assertEquals(0, smoke());
    }
}
