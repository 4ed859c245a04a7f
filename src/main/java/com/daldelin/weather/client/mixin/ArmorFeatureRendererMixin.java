package com.daldelin.weather.client.mixin;

import com.daldelin.weather.client.compat.CPMCompat;
import com.daldelin.weather.client.rain.WetManager;

import java.util.UUID;

import net.minecraft.class_1304;
import net.minecraft.class_1309;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_572;
import net.minecraft.class_742;
import net.minecraft.class_970;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArgs;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.invoke.arg.Args;

/**
 * Two-part coordination mixin:
 *
 * <p>1. Capture: grabs Entity + ArmorSlot from renderArmor() parameters so
 * we know which entity and which body part we're rendering.
 *
 * <p>2. Tint: modifies the ARGB tint from parameter 4 (index 4) of the inner
 * model.render() call inside renderArmorParts(). We apply wet darkening or
 * snow brightening to the tint only, leaving model geometry untouched.
 * Invisible players and players with a CPM custom model are skipped.
 */
@Mixin(class_970.class)
public abstract class ArmorFeatureRendererMixin {

  /**
   * Written at the head of renderArmor and read by the renderArmorParts hook that follows. They
   * are never cleared, so the tint always uses the last captured pair.
   */
  @Unique private class_1309 votiveweather$entity;
  @Unique private class_1304 votiveweather$slot;

  @Inject(method = "renderArmor",
      at = @At("HEAD"))
  private void votiveweather$captureContext(
      class_4587 matrices, class_4597 vcp,
      class_1309 entity, class_1304 slot, int light,
      class_572<?> model, CallbackInfo ci) {
    this.votiveweather$entity = entity;
    this.votiveweather$slot = slot;
  }

  @ModifyArgs(method = "renderArmorParts",
      at = @At(value = "INVOKE",
          target = "Lnet/minecraft/client/render/entity/model/BipedEntityModel;render(Lnet/minecraft/client/util/math/MatrixStack;Lnet/minecraft/client/render/VertexConsumer;III)V"))
  private void votiveweather$tintArmor(Args args) {
    // A null entity fails the pattern match, so the tint is left unchanged.
    if (!((Object) this.votiveweather$entity instanceof class_742 player))
      return;
    if (player.method_5767()) return;
    if (CPMCompat.hasCustomModel(player)) return;

    // Map ArmorSlot to body-part index for per-part wet/snow lookup.
    // HEAD=0, CHEST=1, LEGS and FEET use both leg parts.
    var slot = this.votiveweather$slot;
    UUID uuid = player.method_5667();
    int partIndex = switch (slot) {
      case field_6169 -> 0;
      case field_6174 -> 1;
      case field_6172, field_6166 -> -1; // -1 = use both LEG_L(4) and LEG_R(5)
      default -> -2; // other slots — no tint
    };
    // Any slot outside the four mapped ones keeps its original tint.
    if (partIndex == -2) return;

    // Leg and foot armor take the wetter of the two leg parts, so one soaked leg darkens the whole
    // piece.
    float wetness = partIndex >= 0 ? WetManager.getPartWetness(uuid, partIndex)
        : Math.max(WetManager.getPartWetness(uuid, 4), WetManager.getPartWetness(uuid, 5));
    float snowiness = partIndex >= 0 ? WetManager.getPartSnowiness(uuid, partIndex)
        : Math.max(WetManager.getPartSnowiness(uuid, 4), WetManager.getPartSnowiness(uuid, 5));

    // The shift is arithmetic, so the & 0xFF masks keep alpha in 0..255 when its top bit is set.
    int tint = args.get(4);
    float a = ((tint >> 24) & 0xFF) / 255.0f;
    float r = ((tint >> 16) & 0xFF) / 255.0f;
    float g = ((tint >> 8) & 0xFF) / 255.0f;
    float b = (tint & 0xFF) / 255.0f;

    // Snow brightening takes priority over wet darkening (snow wins when both exist).
    // Blends toward pure white.
    if (snowiness >= 0.01f) {
      float snowStr = 0.45f;
      float blend = snowiness * snowStr;
      r += (1f - r) * blend;
      g += (1f - g) * blend;
      b += (1f - b) * blend;
    } else if (wetness >= 0.01f) {
      float wetRate = WetManager.getWetRate();
      // Wet darkening is 50% at a wet rate of 1 or more and 40% otherwise. Green and blue are
      // boosted 5% and 15% and capped at 1. For example, wetness 1 and rate 1 turn b 0.8 into 0.8
      // * 0.5 * 1.15 = 0.46.
      float wetStr = wetRate >= 1.0f ? 0.50f : 0.40f;
      float darken = 1f - wetness * wetStr;
      r *= darken;
      g = Math.min(g * darken * 1.05f, 1f);
      b = Math.min(b * darken * 1.15f, 1f);
    } else {
      // With neither snow nor wet above the threshold, the original tint passes through untouched.
      return;
    }

    // Alpha is repacked exactly as read; only the color channels change.
    int newA = Math.round(a * 255) & 0xFF;
    int newR = Math.round(r * 255) & 0xFF;
    int newG = Math.round(g * 255) & 0xFF;
    int newB = Math.round(b * 255) & 0xFF;
    args.set(4, (newA << 24) | (newR << 16) | (newG << 8) | newB);
  }
}
