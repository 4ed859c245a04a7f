/*
 * Tracks, on each client tick, a global wetness level plus per-player wetness, snow cover and drip
 * state for every player in the current player list. tick() gets a weather wet rate from the
 * blizzard, storm, thunder, rain and hail managers and moves the global value toward it. It then
 * updates each player's PlayerWetState using a sky-exposure test. States fade while field_1687 is
 * null and are pruned every 100 ticks for players no longer listed. Renderers read the results
 * through the static getters keyed by UUID, and destroy() resets the shared static state, which is
 * held in plain HashMaps.
 */
package com.daldelin.weather.client.rain;

import com.daldelin.weather.client.blizzard.BlizzardManager;
import com.daldelin.weather.client.hail.HailManager;
import com.daldelin.weather.client.storm.StormManager;
import com.daldelin.weather.client.thunder.ThunderManager;
import com.daldelin.weather.client.util.HeightmapCache;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_1297;
import net.minecraft.class_310;
import net.minecraft.class_742;

public class WetManager {

    // ── body part indices ─────────────────────────────────────────────────────
    public static final int HEAD      = 0;
    public static final int BODY      = 1;
    public static final int LEFT_ARM  = 2;
    public static final int RIGHT_ARM = 3;
    public static final int LEFT_LEG  = 4;
    public static final int RIGHT_LEG = 5;
    /**
     * Indices 0..5 select entries in the per-part arrays, and the getters index with them
     * directly, so a value outside 0..PART_COUNT-1 throws ArrayIndexOutOfBoundsException.
     */
    public static final int PART_COUNT = 6;

    // ── tuning ────────────────────────────────────────────────────────────────
    private static final float BASE_WET_RATE    = 1f / 100f;     // 5s (100 ticks) to full wet
    /**
     * Applied per tick, so a fully soaked part takes 6000 ticks to dry, 60 times slower than
     * wetting at a wet rate of 1.
     */
    private static final float DRY_RATE         = 1f / 6000f;
    private static final float BASE_SNOW_RATE   = 1f / 125f;     // 6.25s to full snow
    /**
     * Applied per tick, so full snow cover takes 3600 ticks to melt away.
     */
    private static final float SNOW_MELT_RATE   = 1f / 3600f;

    private static final int   DRIP_ACTIVATION_TICKS = 200;  // ~10 seconds sustained wetness
    /**
     * Once the sustained timer passes DRIP_ACTIVATION_TICKS, drip intensity climbs linearly from 0
     * to 1 over this many ticks; for example, timer 230 gives 30 / 60 = 0.5.
     */
    private static final float DRIP_RAMP_TICKS       = 60.0f; // ticks to ramp intensity

    // ── per-player data structure ─────────────────────────────────────────────────
    private static class PlayerWetState {
        final float[] partWetness = new float[PART_COUNT];
        final float[] partSnowiness = new float[PART_COUNT];
        /**
         * Counts ticks of average wetness above 0.5, kept within 0..360, and drives dripIntensity.
         */
        int sustainedHighWetnessTimer = 0;
        float dripIntensity = 0.0f;
    }

    /**
     * Keyed by player UUID; entries are created lazily in tick() and removed only by the periodic
     * cleanup or by destroy().
     */
    private static final HashMap<UUID, PlayerWetState> playerStates = new HashMap<>();
    /**
     * Scratch set reused by each cleanup pass, holding the UUIDs from the latest player listing.
     */
    private static final Set<UUID> cleanupSet = new HashSet<>();
    /**
     * Global level in 0..1, separate from any player, reported by isActive() and getWetness().
     */
    private static float wetness = 0f;

    private static int cleanupCounter = 0;

    // ── tick ──────────────────────────────────────────────────────────────────
    public static void tick() {
        float wetRate = getWetRate();
        // Wetness can accumulate during blizzard at a reduced rate
        float wetAccumRate = BlizzardManager.isActivelyEnabled() ? 0.012f : 0.02f;
        // At rain intensity 0.5 or more the rate is 1 and the step is 0.02, so wetness goes from 0
        // to 1 in 50 ticks. In a blizzard of intensity 0.5 the step is 0.5 * 0.012 = 0.006.
        if (wetRate > 0) {
            wetness = Math.min(1f, wetness + wetRate * wetAccumRate);
        } else {
            // With no wet weather the level drops 0.008 per tick, taking 125 ticks to go from 1 to
            // 0.
            wetness = Math.max(0f, wetness - 0.008f);
        }

        // Players get no wetting during a blizzard, so their part wetness dries while snow builds
        // instead.
        float playerWetRate = BlizzardManager.isActivelyEnabled() ? 0f : wetRate;

        class_310 mc = class_310.method_1551();

        // Without field_1687 there is no player list, so every stored state just decays, and the
        // cleanup counter does not advance on these ticks.
        if (mc.field_1687 == null) {
            for (PlayerWetState state : playerStates.values()) {
                fadeState(state);
            }
            return;
        }

        // Tick player states
        List<class_742> players = mc.field_1687.method_18456();
        for (class_742 player : players) {
            UUID uuid = player.method_5667();
            // A player seen for the first time starts fully dry, with no timer and no drip.
            PlayerWetState state = playerStates.computeIfAbsent(uuid, k -> new PlayerWetState());
            tickPlayerState(state, player, mc, playerWetRate);
        }

        // Cleanup stale player data to prevent memory growth
        if (++cleanupCounter >= 100) {
            cleanupCounter = 0;
            cleanupSet.clear();
            for (class_742 p : players) cleanupSet.add(p.method_5667());
            playerStates.keySet().removeIf(id -> !cleanupSet.contains(id));
        }
    }

    /**
     * Advances one player's state by one tick: wetting or drying, snowing or melting, then the
     * sustained timer and the drip intensity derived from the new wetness. Every part gets the
     * same step, so parts that start equal stay equal.
     */
    private static void tickPlayerState(PlayerWetState state, class_1297 player, class_310 mc, float wetRate) {
        boolean exposed = isEntityExposed(player, mc);

        // Wetness accumulation (always driven by local wet rate)
        if (exposed && wetRate > 0f) {
            // At wet rate 1 each part gains 0.01 per tick and is full in 100 ticks; the storm rate
            // of 1.2 gives 0.012 per tick, full in 84 ticks.
            float rate = wetRate * BASE_WET_RATE;
            for (int i = 0; i < PART_COUNT; i++)
                state.partWetness[i] = Math.min(1f, state.partWetness[i] + rate);
        } else {
            // Drying applies when the player is covered or the rate is zero, which includes every
            // blizzard tick.
            for (int i = 0; i < PART_COUNT; i++)
                state.partWetness[i] = Math.max(0f, state.partWetness[i] - DRY_RATE);
        }

        // Snow accumulation (only when blizzard is actively snowing locally)
        boolean blizzardActive = BlizzardManager.isActivelyEnabled();
        if (exposed && blizzardActive) {
            // At intensity 1 the step is 0.008, giving full snow in 125 ticks; at 0.4 it is
            // 0.0032, about 313 ticks.
            float snowRate = BlizzardManager.getIntensity() * BASE_SNOW_RATE;
            for (int i = 0; i < PART_COUNT; i++)
                state.partSnowiness[i] = Math.min(1f, state.partSnowiness[i] + snowRate);
        } else {
            for (int i = 0; i < PART_COUNT; i++)
                state.partSnowiness[i] = Math.max(0f, state.partSnowiness[i] - SNOW_MELT_RATE);
        }

        // Sustained wetness tracking
        float avgWetness = 0f;
        for (int i = 0; i < PART_COUNT; i++) avgWetness += state.partWetness[i];
        avgWetness /= PART_COUNT;

        // Starting dry at rate 1, the average first exceeds 0.5 after 51 ticks. The timer then
        // reaches 200 at about tick 250, and drip reaches full 60 ticks later.
        if (avgWetness > 0.5f) {
            // Timer is capped at 360 ticks
            state.sustainedHighWetnessTimer = Math.min(state.sustainedHighWetnessTimer + 1, 360);
        } else if (avgWetness < 0.2f) {
            // Faster reset when mostly dry
            state.sustainedHighWetnessTimer = Math.max(0, state.sustainedHighWetnessTimer - 3);
        } else {
            // Between 0.2 and 0.5 the timer drains 1 per tick, so from the cap of 360 it takes 160
            // ticks to fall below 200.
            state.sustainedHighWetnessTimer = Math.max(0, state.sustainedHighWetnessTimer - 1);
        }

        // Above activation the intensity is recomputed from the timer every tick, so a timer
        // falling between 260 and 200 lowers it directly. Below 200 it only fades by 0.005 per
        // tick, taking 200 ticks to go from 1 to 0.
        if (state.sustainedHighWetnessTimer >= DRIP_ACTIVATION_TICKS) {
            float rampProgress = (state.sustainedHighWetnessTimer - DRIP_ACTIVATION_TICKS) / DRIP_RAMP_TICKS;
            state.dripIntensity = Math.min(1.0f, rampProgress);
        } else {
            // Fade out
            state.dripIntensity = Math.max(0.0f, state.dripIntensity - 0.005f);
        }
    }

    /**
     * Decay used while field_1687 is null: parts dry and melt at their normal rates, the timer
     * drains 2 per tick and drip fades 0.01 per tick, twice the in-world drip fade.
     */
    private static void fadeState(PlayerWetState state) {
        for (int i = 0; i < PART_COUNT; i++) {
            state.partWetness[i] = Math.max(0f, state.partWetness[i] - DRY_RATE);
            state.partSnowiness[i] = Math.max(0f, state.partSnowiness[i] - SNOW_MELT_RATE);
        }
        state.sustainedHighWetnessTimer = Math.max(0, state.sustainedHighWetnessTimer - 2);
        state.dripIntensity = Math.max(0.0f, state.dripIntensity - 0.01f);
    }

    /** Check if an entity is exposed to the sky (heightmap-based). */
    private static boolean isEntityExposed(class_1297 entity, class_310 mc) {
        // Samples the column under the floored px and pz; a height from method_23318 at or above
        // topY - 0.5 counts as open sky, so with topY 64 a height of 63.5 is exposed.
        int px = (int) Math.floor(entity.method_23317());
        int pz = (int) Math.floor(entity.method_23321());
        int topY = HeightmapCache.getTopY(px, pz);
        return entity.method_23318() >= topY - 0.5;
    }

    // ── helpers ───────────────────────────────────────────────────────────────
    /** Combined wet multiplier: blizzard > storm > thunder > rain > hail */
    public static float getWetRate() {
        // Returns on the first active manager, so a blizzard supplies its intensity even when
        // other weather is also active. Rain maps intensity below 0.5 to 0.5 and anything else to
        // 1: 0.3 gives 0.5, while 0.7 gives 1.
        if (BlizzardManager.isActivelyEnabled()) return BlizzardManager.getIntensity();
        if (StormManager.isActivelyEnabled()) return 1.2f;
        if (ThunderManager.isActivelyEnabled()) return 1f;
        float rainIntensity = RainManager.getIntensity();
        if (RainManager.isActivelyEnabled()) return rainIntensity < 0.5f ? 0.5f : 1f;
        if (HailManager.isActivelyEnabled()) return 0.7f;
        return 0f;
    }

    /** True only when snow accumulation should be active. */
    public static boolean isSnowMode() {
        // Needs a blizzard intensity above 0.01 as well as the enabled flag.
        return BlizzardManager.isEnabled() && BlizzardManager.getIntensity() > 0.01f;
    }

    /** Per-part wetness for a player (0=dry, 1=fully soaked). */
    public static float getPartWetness(UUID uuid, int part) {
        PlayerWetState state = playerStates.get(uuid);
        // Unknown players read as 0; part must be one of the index constants.
        return state != null ? state.partWetness[part] : 0f;
    }

    /** Overall player wetness (0=dry, 1=soaked) — max across parts. */
    public static float getPlayerWetness(UUID uuid) {
        PlayerWetState state = playerStates.get(uuid);
        if (state == null) return 0f;
        // Takes the maximum rather than the average, so one soaked part makes the whole player
        // read as soaked.
        float max = 0f;
        for (int i = 0; i < PART_COUNT; i++)
            if (state.partWetness[i] > max) max = state.partWetness[i];
        return max;
    }

    /** Per-part snowiness for a player (0=clean, 1=fully snowed). */
    public static float getPartSnowiness(UUID uuid, int part) {
        PlayerWetState state = playerStates.get(uuid);
        return state != null ? state.partSnowiness[part] : 0f;
    }

    /** Overall player snowiness — max across parts. */
    public static float getPlayerSnowiness(UUID uuid) {
        PlayerWetState state = playerStates.get(uuid);
        if (state == null) return 0f;
        float max = 0f;
        for (int i = 0; i < PART_COUNT; i++)
            if (state.partSnowiness[i] > max) max = state.partSnowiness[i];
        return max;
    }

    /** Check if the player should be showing a drip animation. */
    public static boolean isDripping(UUID uuid) {
        PlayerWetState state = playerStates.get(uuid);
        // The 0.01 threshold hides the last tail of the 0.005-per-tick fade.
        return state != null && state.dripIntensity > 0.01f;
    }

    /** Drip intensity (0=no drip, 1=full drip). */
    public static float getDripIntensity(UUID uuid) {
        PlayerWetState state = playerStates.get(uuid);
        return state != null ? state.dripIntensity : 0f;
    }

    /** Cache body pitch from wet feature. */
    private static final HashMap<UUID, Float> bodyPitchCache = new HashMap<>();

    public static void setBodyPitch(UUID uuid, float pitch) {
        bodyPitchCache.put(uuid, pitch);
    }

    public static float getBodyPitch(UUID uuid) {
        // Players with no stored pitch read as 0.
        return bodyPitchCache.getOrDefault(uuid, 0f);
    }

    /**
     * Wetness at or below 0.001 counts as inactive.
     */
    public static boolean isActive() { return wetness > 0.001f; }
    public static float getWetness() { return wetness; }


    /**
     * Clears per-player states and the global level and restarts the cleanup countdown;
     * bodyPitchCache is left as it is.
     */
    public static void destroy() {
        playerStates.clear();
        cleanupSet.clear();
        wetness = 0f;
        cleanupCounter = 0;
    }

    /** Simple integer hash for deterministic randomisation. */
    static float hash(int a, int b) {
        // Mixes a and b with shifts and a polynomial in wrapping int arithmetic, then masks off
        // the sign bit and divides by Integer.MAX_VALUE, giving a value from 0 to about 1. Equal
        // inputs always give equal output, and swapping a and b changes nothing because of the
        // XOR.
        int h = a ^ b;
        h = (h << 13) ^ h;
        h = h * (h * h * 15731 + 789221) + 1376312589;
        return (h & 0x7fffffff) / (float) 0x7fffffff;
    }
}
