/*
 * Draws a soft additive glow after renderItem for items that have an entry in
 * BlockGlowSystem.HELD_LIGHT. renderGlow filters the stack, sets the blend and depth state, and
 * places a glow origin from the item's matrix. It then draws two discs through
 * votiveweather$drawGlowDisc, which uses the precomputed angle tables. Alpha and size follow
 * BlockGlowSystem.getIntensity().
 */
package com.daldelin.weather.client.mixin;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.daldelin.weather.client.glow.BlockGlowSystem;

import net.minecraft.class_1309;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_286;
import net.minecraft.class_287;
import net.minecraft.class_289;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_757;
import net.minecraft.class_759;
import net.minecraft.class_811;
import net.minecraft.class_9801;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_759.class)
public class HeldItemRendererMixin {
  @Unique private static final int SEGMENTS = 16;
  /**
   * The tables hold SEGMENTS + 1 entries so that segment 15 can read index 16, whose angle 2π
   * repeats index 0 and closes the disc.
   */
  @Unique private static final float[] COS_TABLE = new float[SEGMENTS + 1];
  @Unique private static final float[] SIN_TABLE = new float[SEGMENTS + 1];

  static {
    for (int i = 0; i <= SEGMENTS; i++) {
      double a = 2.0 * Math.PI * i / SEGMENTS;
      COS_TABLE[i] = (float) Math.cos(a);
      SIN_TABLE[i] = (float) Math.sin(a);
    }
  }

  @Inject(
      method = "renderItem(Lnet/minecraft/entity/LivingEntity;Lnet/minecraft/item/ItemStack;Lnet/minecraft/client/render/model/json/ModelTransformationMode;ZLnet/minecraft/client/util/math/MatrixStack;Lnet/minecraft/client/render/VertexConsumerProvider;I)V",
      at = @At("TAIL"))
  private void renderGlow(
      class_1309 entity, class_1799 stack,
      class_811 renderMode,
      boolean leftHanded, class_4587 matrices,
      class_4597 vertexConsumers, int light,
      CallbackInfo ci) {
    if (stack.method_7960()) return;
    class_310 mc = class_310.method_1551();
    // Skip the local player's own held items while in first-person view.
    if (entity == mc.field_1724 && mc.field_1690.method_31044().method_31034()) return;

    class_1792 item = stack.method_7909();
    // props supplies color channels that are scaled by 255 below; an item with no entry draws
    // nothing.
    float[] props = BlockGlowSystem.HELD_LIGHT.get(item);
    if (props == null) return;

    RenderSystem.enableBlend();
    RenderSystem.enableDepthTest();
    RenderSystem.setShader(class_757::method_34540);
    RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
    // Additive blending (SRC_ALPHA, ONE) only brightens what lies behind the glow. With depth
    // writes off, the discs write no depth, and with culling off they still show when seen from
    // behind.
    RenderSystem.blendFunc(GlStateManager.class_4535.SRC_ALPHA, GlStateManager.class_4534.ONE);
    RenderSystem.depthMask(false);
    RenderSystem.disableCull();

    int r = (int) (props[0] * 255);
    int g = (int) (props[1] * 255);
    int b = (int) (props[2] * 255);

    boolean isLantern = item == class_1802.field_16539
        || item == class_1802.field_22016;
    // Lanterns put the glow origin at -0.65 instead of 0.5 along the item's Y axis and shrink both
    // radii by 0.05, giving a core of 0.35 and an outer disc of 0.85 before scaling.
    float gy = isLantern ? -0.65f : 0.5f;
    float rOff = isLantern ? -0.05f : 0f;

    // Glow strength from the shared block glow intensity.
    float intensity = BlockGlowSystem.getIntensity();

    // At intensity 1 the core alpha is 100 and the outer alpha is 35; the 255 cap on the core only
    // applies above intensity 2.55.
    int coreAlpha = Math.min(255, (int) (100 * intensity));
    int outerAlpha = Math.min(255, (int) (35 * intensity));
    // Discs grow with intensity above 0.3 and never shrink below base size
    float sizeMultiplier = 1.0f + (intensity - 0.3f) * 0.5f;
    // For example, intensity 1.0 gives 1 + 0.7 * 0.5 = 1.35, while any intensity at or below 0.3
    // is clamped to 1.
    if (sizeMultiplier < 1.0f) sizeMultiplier = 1.0f;

    matrices.method_22903();
    // Move the glow origin along the item's local Y axis, then keep only that position,
    // dropping the item's rotation and scale.
    Matrix4f mat = matrices.method_23760().method_23761();
    // In JOML naming, (m10, m11, m12) is the matrix's local Y axis and (m30, m31, m32) is its
    // translation, so this gives the point gy units along that axis.
    float vx = mat.m10() * gy + mat.m30();
    float vy = mat.m11() * gy + mat.m31();
    float vz = mat.m12() * gy + mat.m32();
    // translation() overwrites this matrix in place with a pure translation, which drops the
    // item's rotation and scale from it.
    mat.translation(vx, vy, vz);
    votiveweather$drawGlowDisc(
        mat, r, g, b, (0.4f + rOff) * sizeMultiplier, 0f, coreAlpha); // core
    votiveweather$drawGlowDisc(
        mat, r, g, b, (0.9f + rOff) * sizeMultiplier, 0f, outerAlpha); // outer
    matrices.method_22909();

    // Sets back the depth writes, culling and blend function that were changed above.
    RenderSystem.depthMask(true);
    RenderSystem.enableCull();
    RenderSystem.defaultBlendFunc();
  }

  @Unique
  private static void votiveweather$drawGlowDisc(
      Matrix4f matrix, int r, int g, int b, float radius, float yOff, int centerAlpha) {
    class_289 tessellator = class_289.method_1348();
    class_287 buffer = tessellator.method_60827(class_293.class_5596.field_27379, class_290.field_1576);
    // Each pass appends three vertices (the center and two rim points), so 16 segments emit 48
    // vertices around the center.
    for (int i = 0; i < SEGMENTS; i++) {
      // The center vertex carries centerAlpha and the rim vertices carry alpha 0, so the glow
      // fades to nothing at the radius.
      buffer
          .method_22918(matrix, 0f, yOff, 0f)
          .method_1336(r, g, b, centerAlpha);
      buffer
          .method_22918(matrix, radius * COS_TABLE[i], yOff + radius * SIN_TABLE[i], 0f)
          .method_1336(r, g, b, 0);
      buffer
          .method_22918(matrix, radius * COS_TABLE[i + 1], yOff + radius * SIN_TABLE[i + 1], 0f)
          .method_1336(r, g, b, 0);
    }
    class_9801 built = buffer.method_60794();
    if (built != null) {
      class_286.method_43433(built);
    }
  }
}
