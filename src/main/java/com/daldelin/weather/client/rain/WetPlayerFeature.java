/*
 * Tints player model parts to show wetness and snow tracked by WetManager. The feature's render
 * call only records the model's body pitch for later reading. The colour work is done by two
 * static methods that must run in order on the same thread. First, setupOverlayState opens a
 * WetOverlayState context and stores the player's overall values. Then mapPartsToModel reads that
 * data and queues one wet and one snow RGBA layer per model part, wet first. Players with
 * method_5767 set, with a custom CPM model, or below 0.01 on both wetness and snow get no context.
 */
package com.daldelin.weather.client.rain;

import com.daldelin.weather.client.compat.CPMCompat;

import java.util.UUID;

import net.minecraft.class_3883;
import net.minecraft.class_3887;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_591;
import net.minecraft.class_630;
import net.minecraft.class_742;

public class WetPlayerFeature extends class_3887<class_742, class_591<class_742>> {

    // Wet: dark blue-grey tint
    private static final float DARK_R    = 0.32f;
    private static final float DARK_G    = 0.36f;
    private static final float DARK_B    = 0.44f;
    /**
     * Wet alpha ceiling before the cap: 0.38 on body and limbs, 0.437 at a wet rate of 1 or more,
     * and 0.152 or 0.175 on the head.
     */
    private static final float DARK_MAX_ALPHA = 0.38f;

    // Snow: near-white, blue-tinted
    private static final float SNOW_R    = 0.88f;
    private static final float SNOW_G    = 0.91f;
    private static final float SNOW_B    = 0.96f;
    /**
     * Snow ceiling: 0.5 on body and limbs and 0.2 on the head; snow ignores the wet rate.
     */
    private static final float SNOW_MAX_ALPHA = 0.50f;

    // Head overlays use a lower alpha multiplier.
    private static final float HEAD_ALPHA_MULT = 0.4f;

    public WetPlayerFeature(class_3883<class_742, class_591<class_742>> renderer) {
        super(renderer);
    }

    /**
     * Cache body pitch for the vanilla layer's arm offset calculation.
     */
    @Override
    public void method_4199(class_4587 poseStack, class_4597 buffer, int packedLight,
                       class_742 player, float limbSwing, float limbSwingAmount,
                       float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        // Skipped while method_5767 is true, so the cached pitch keeps its last value.
        if (player.method_5767()) return;

        UUID uuid = player.method_5667();
        // Cache body pitch for the vanilla arm offset mixin to read later
        class_591<class_742> model = method_17165();
        // Copies field_3654 of field_3391 into WetManager keyed by UUID, where getBodyPitch reads
        // it back.
        WetManager.setBodyPitch(uuid, model.field_3391.field_3654);
    }

    /**
     * Populate WetOverlayState for this player.
     */
    public static void setupOverlayState(class_742 player) {
        if (player.method_5767()) return;
        // Players with a custom CPM model are skipped
        if (CPMCompat.hasCustomModel(player)) return;

        UUID uuid = player.method_5667();

        float maxWet = WetManager.getPlayerWetness(uuid);
        float maxSnow = WetManager.getPlayerSnowiness(uuid);

        // Returning before begin() means no parts map is created here, and put() discards colours
        // while no map exists on the thread.
        if (maxWet < 0.01f && maxSnow < 0.01f) return;

        // begin() replaces any earlier parts map on this thread, so per-part colours do not carry
        // over from a previous player that passed this check.
        WetOverlayState.begin();
        WetOverlayState.PlayerWetData data = new WetOverlayState.PlayerWetData();
        data.uuid = uuid;
        data.maxWet = maxWet;
        data.maxSnow = maxSnow;
        // The current weather rate, not a per-player value, decides the wet alpha boost.
        data.wetRate = WetManager.getWetRate();
        WetOverlayState.setPlayerData(data);
    }

    /**
     * Map wet/snow colors to model parts using the per-part values from WetManager.
     */
    public static void mapPartsToModel(class_591<class_742> model) {
        WetOverlayState.PlayerWetData data = WetOverlayState.getPlayerData();
        // Without player data from setupOverlayState on this thread, nothing is queued.
        if (data == null) return;

        UUID uuid = data.uuid;

        // ── Wet/dark color pass (dominant) ──
        if (data.maxWet >= 0.01f) {
            // Storm, thunder, strong rain or a blizzard of intensity at least 1 gives a rate of 1
            // or more and the 1.15 boost; light rain (0.5) and hail (0.7) do not.
            float rateScale = data.wetRate >= 1.0f ? 1.15f : 1.0f;
            float hA = rateScale * HEAD_ALPHA_MULT;

            // Each body region feeds two model parts from the same index, so both show the same
            // tint.
            putWet(model.field_3398,  uuid, WetManager.HEAD,      hA,        DARK_R, DARK_G, DARK_B, DARK_MAX_ALPHA);
            putWet(model.field_3394,  uuid, WetManager.HEAD,      hA,        DARK_R, DARK_G, DARK_B, DARK_MAX_ALPHA);
            putWet(model.field_3391,  uuid, WetManager.BODY,      rateScale, DARK_R, DARK_G, DARK_B, DARK_MAX_ALPHA);
            putWet(model.field_3483,  uuid, WetManager.BODY,      rateScale, DARK_R, DARK_G, DARK_B, DARK_MAX_ALPHA);
            putWet(model.field_27433, uuid, WetManager.LEFT_ARM,  rateScale, DARK_R, DARK_G, DARK_B, DARK_MAX_ALPHA);
            putWet(model.field_3484,  uuid, WetManager.LEFT_ARM,  rateScale, DARK_R, DARK_G, DARK_B, DARK_MAX_ALPHA);
            putWet(model.field_3401,  uuid, WetManager.RIGHT_ARM, rateScale, DARK_R, DARK_G, DARK_B, DARK_MAX_ALPHA);
            putWet(model.field_3486,  uuid, WetManager.RIGHT_ARM, rateScale, DARK_R, DARK_G, DARK_B, DARK_MAX_ALPHA);
            putWet(model.field_3397,  uuid, WetManager.LEFT_LEG,  rateScale, DARK_R, DARK_G, DARK_B, DARK_MAX_ALPHA);
            putWet(model.field_3482,  uuid, WetManager.LEFT_LEG,  rateScale, DARK_R, DARK_G, DARK_B, DARK_MAX_ALPHA);
            putWet(model.field_3392,  uuid, WetManager.RIGHT_LEG, rateScale, DARK_R, DARK_G, DARK_B, DARK_MAX_ALPHA);
            putWet(model.field_3479,  uuid, WetManager.RIGHT_LEG, rateScale, DARK_R, DARK_G, DARK_B, DARK_MAX_ALPHA);
        }

        // ── Snow/light color pass (with outer overlays for dual-layer effect) ──
        if (data.maxSnow >= 0.01f) {
            // Snow layers are queued after the wet ones, so each part's list holds the wet colour
            // first and the snow colour second.
            float hA = HEAD_ALPHA_MULT;

            putSnow(model.field_3398,  uuid, WetManager.HEAD,      hA,   SNOW_R, SNOW_G, SNOW_B, SNOW_MAX_ALPHA);
            putSnow(model.field_3394,  uuid, WetManager.HEAD,      hA,   SNOW_R, SNOW_G, SNOW_B, SNOW_MAX_ALPHA);
            putSnow(model.field_3391,  uuid, WetManager.BODY,      1.0f, SNOW_R, SNOW_G, SNOW_B, SNOW_MAX_ALPHA);
            putSnow(model.field_3483,  uuid, WetManager.BODY,      1.0f, SNOW_R, SNOW_G, SNOW_B, SNOW_MAX_ALPHA);
            putSnow(model.field_27433, uuid, WetManager.LEFT_ARM,  1.0f, SNOW_R, SNOW_G, SNOW_B, SNOW_MAX_ALPHA);
            putSnow(model.field_3484,  uuid, WetManager.LEFT_ARM,  1.0f, SNOW_R, SNOW_G, SNOW_B, SNOW_MAX_ALPHA);
            putSnow(model.field_3401,  uuid, WetManager.RIGHT_ARM, 1.0f, SNOW_R, SNOW_G, SNOW_B, SNOW_MAX_ALPHA);
            putSnow(model.field_3486,  uuid, WetManager.RIGHT_ARM, 1.0f, SNOW_R, SNOW_G, SNOW_B, SNOW_MAX_ALPHA);
            putSnow(model.field_3397,  uuid, WetManager.LEFT_LEG,  1.0f, SNOW_R, SNOW_G, SNOW_B, SNOW_MAX_ALPHA);
            putSnow(model.field_3482,  uuid, WetManager.LEFT_LEG,  1.0f, SNOW_R, SNOW_G, SNOW_B, SNOW_MAX_ALPHA);
            putSnow(model.field_3392,  uuid, WetManager.RIGHT_LEG, 1.0f, SNOW_R, SNOW_G, SNOW_B, SNOW_MAX_ALPHA);
            putSnow(model.field_3479,  uuid, WetManager.RIGHT_LEG, 1.0f, SNOW_R, SNOW_G, SNOW_B, SNOW_MAX_ALPHA);
        }
    }

    /**
     * Per-part alpha is wetness times the ceiling, capped at 0.75; body wetness 0.8 at rate 1.2
     * gives 0.8 * min(0.437, 0.75) = 0.35. Parts under 0.01 get no layer even when the player's
     * maximum passed the check.
     */
    private static void putWet(class_630 part, UUID uuid, int partIdx, float alphaMult,
                               float r, float g, float b, float maxAlpha) {
        float wetness = WetManager.getPartWetness(uuid, partIdx);
        if (wetness < 0.01f) return;
        float alpha = wetness * Math.min(maxAlpha * alphaMult, 0.75f);
        WetOverlayState.put(part, r, g, b, alpha);
    }

    /**
     * Same formula as putWet; head snowiness 0.5 gives 0.5 * min(0.2, 0.75) = 0.1.
     */
    private static void putSnow(class_630 part, UUID uuid, int partIdx, float alphaMult,
                                float r, float g, float b, float maxAlpha) {
        float snowiness = WetManager.getPartSnowiness(uuid, partIdx);
        if (snowiness < 0.01f) return;
        float alpha = snowiness * Math.min(maxAlpha * alphaMult, 0.75f);
        WetOverlayState.putAdditional(part, r, g, b, alpha);
    }
}
