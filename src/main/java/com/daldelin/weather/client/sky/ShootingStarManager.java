/*
 * Keeps a list of shooting stars that spawn at random intervals above the player while enabled and
 * keep ageing after being disabled until each one finishes. tick() advances the spawn timer and
 * ages and removes stars, and spawnStar() builds one with a random start, heading, speed and
 * lifetime. Each star derives its own position and fade from its age. All state is static and
 * shared, and getStars() returns the live list itself.
 */
package com.daldelin.weather.client.sky;

import java.util.ArrayList;
import java.util.List;
import java.util.SplittableRandom;

import net.minecraft.class_310;

public class ShootingStarManager {
    private static final SplittableRandom RAND =
        new SplittableRandom();

    /**
     * Position moves along the unit direction by speed × age × 0.05, so a speed-40 star at age 10
     * is 20 units from its start.
     */
    public static class ShootingStar {
        public float startX, startY, startZ;
        public float dirX, dirY, dirZ;
        public float speed;
        public int age;
        public int maxAge;

        /**
         * Fades in over the first 10% of its life and out linearly over the rest: with maxAge 20,
         * age 1 gives 0.5, age 2 gives 1.0 and age 20 gives 0; spawnStar() sets maxAge to at least
         * 10.
         */
        public float getAlpha() {
            float t = (float) age / maxAge;
            if (t < 0.1f) return t / 0.1f;
            return 1.0f - (t - 0.1f) / 0.9f;
        }

        public float getCurrentX() { return startX + dirX * speed * age * 0.05f; }
        public float getCurrentY() { return startY + dirY * speed * age * 0.05f; }
        public float getCurrentZ() { return startZ + dirZ * speed * age * 0.05f; }
    }

    private static boolean enabled = false;
    private static int tickCounter = 0;
    /**
     * Ticks before the first spawn; after that each spawn or enable picks 20..59.
     */
    private static int nextStarTick = 60;
    private static final List<ShootingStar> stars = new ArrayList<>();

    public static void tick() {
        if (!enabled) {
            // Still age existing stars during fade-out
            for (int i = stars.size() - 1; i >= 0; i--) {
                ShootingStar s = stars.get(i);
                s.age++;
                // A star lasts through the tick where age equals maxAge, at alpha 0, and is
                // removed on the next one.
                if (s.age > s.maxAge) {
                    // Swap-remove: the last star overwrites slot i and the tail is dropped, so
                    // order is not kept; the backward loop means the moved star was already aged
                    // this tick.
                    stars.set(i, stars.get(stars.size() - 1));
                    stars.remove(stars.size() - 1);
                }
            }
            return;
        }
        tickCounter++;
        if (tickCounter >= nextStarTick) {
            spawnStar();
            tickCounter = 0;
            nextStarTick = 20 + RAND.nextInt(40);
        }
        // Age and cull
        for (int i = stars.size() - 1; i >= 0; i--) {
            ShootingStar s = stars.get(i);
            s.age++;
            if (s.age > s.maxAge) {
                stars.set(i, stars.get(stars.size() - 1));
                stars.remove(stars.size() - 1);
            }
        }
    }

    public static void spawnStar() {
        // Caps the list at 20; the timer in tick() still resets when this returns early.
        if (stars.size() >= 20) return; // too many
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return;

        ShootingStar s = new ShootingStar();
        double angle = RAND.nextDouble() * Math.PI * 2;
        // Start lies 40 to 100 blocks from field_1724 horizontally, at height 160 to 220.
        double dist = 40 + RAND.nextDouble() * 60;
        s.startX = (float) (mc.field_1724.method_23317() + Math.cos(angle) * dist);
        s.startY = 160 + RAND.nextFloat() * 60; // high up
        s.startZ = (float) (mc.field_1724.method_23321() + Math.sin(angle) * dist);

        // Random horizontal heading with a slight downward slope
        double dirAngle = RAND.nextDouble() * Math.PI * 2;
        s.dirX = (float) Math.cos(dirAngle);
        s.dirY = -0.15f - RAND.nextFloat() * 0.1f; // slight descent
        s.dirZ = (float) Math.sin(dirAngle);
        // Normalize
        float len = (float) Math.sqrt(s.dirX * s.dirX + s.dirY * s.dirY + s.dirZ * s.dirZ);
        // After normalising, speed alone sets how far a star travels per tick; a dirY of -0.2
        // becomes about -0.196.
        s.dirX /= len; s.dirY /= len; s.dirZ /= len;

        s.speed = 30 + RAND.nextFloat() * 20; // very fast streak
        s.maxAge = 10 + RAND.nextInt(20); // short lived
        s.age = 0;
        stars.add(s);
    }

    public static void setEnabled(boolean v) {
        enabled = v;
        // Spawn a star immediately when enabling if none exist so the first
        // one appears without waiting for the spawn timer.
        if (v && stars.isEmpty()) spawnStar();
        // Enabling restarts the timer at 20..59 ticks; disabling leaves the timer and stars as
        // they are.
        if (v) { tickCounter = 0; nextStarTick = 20 + RAND.nextInt(40); }
        // Don't clear stars — let existing ones finish their arc when disabled
    }

    /**
     * isEnabled() stays true while stars from before a disable are still fading;
     * isActivelyEnabled() reports only the flag.
     */
    public static boolean isEnabled() { return enabled || !stars.isEmpty(); }
    public static boolean isActivelyEnabled() { return enabled; }
    public static List<ShootingStar> getStars() { return stars; }
}
