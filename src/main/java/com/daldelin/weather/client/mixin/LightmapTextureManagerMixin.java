package com.daldelin.weather.client.mixin;

import com.daldelin.weather.client.WeatherManager;
import com.daldelin.weather.client.aurora.AuroraManager;
import com.daldelin.weather.client.fog.FogManager;
import com.daldelin.weather.client.rain.WetManager;
import com.daldelin.weather.client.thunder.ThunderManager;

import net.minecraft.class_1011;
import net.minecraft.class_310;
import net.minecraft.class_765;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Intervene in the lightmap texture just before it is uploaded to the GPU.
 * At this point the NativeImage contains the vanilla-computed lightmap.
 *
 * <p>Four effects are applied based on sky↔block position within the texture:
 * <ul>
 *   <li><b>Wet</b>: cool tones in sky areas, warm tones in block-light areas</li>
 *   <li><b>Night</b>: warm tint on block light at night</li>
 *   <li><b>Fog</b>: mix toward fog color in sky areas</li>
 *   <li><b>Aurora</b>: tint toward the cycling aurora color in sky direction</li>
 * </ul>
 */
@Mixin(class_765.class)
public class LightmapTextureManagerMixin {

    @Shadow
    private class_1011 field_4133;

    /**
     * Injected just before the upload call so the edited pixels reach the GPU in this same update.
     */
    @Inject(method = "update",
            at = @At(value = "INVOKE",
                     target = "Lnet/minecraft/client/texture/NativeImageBackedTexture;upload()V"))
    private void votiveweather$tintLightmap(float tickDelta, CallbackInfo ci) {
        class_310 mc = class_310.method_1551();
        // Nothing is tinted while field_1687 is null, because the sky angle below is read from it.
        if (mc.field_1687 == null) return;

        float wetness = WetManager.getWetness();
        // Clamped to 0..1 so factors like 1 - w*0.25 stay within their intended range.
        float w = Math.min(Math.max(wetness, 0.0f), 1.0f);

        // Sun angle: 0.0=noon, 0.5=midnight. Above horizon during 0.0~0.25 and 0.75~1.0
        float skyAngle = mc.field_1687.method_30274(tickDelta);
        float sunHeight = (float) Math.cos(skyAngle * Math.PI * 2.0);
        // The night tint starts just before sunset. At skyAngle 0.25, sunHeight is 0 and
        // nightFactor is 1 - 0.3 = 0.7. It is 0 once sunHeight is at least about 0.233, and 1 once
        // it is at most -0.1.
        float nightFactor = 1.0f - Math.max(0.0f, Math.min(1.0f, (sunHeight + 0.1f) * 3.0f));

        float fogI = FogManager.isEnabled() ? FogManager.getIntensity() : 0.0f;
        float fogR = FogManager.getRed(), fogG = FogManager.getGreen(), fogB = FogManager.getBlue();

        // Scaled by nightFactor, so the aurora is zero in full daylight.
        float aurora = AuroraManager.getIntensity() * nightFactor;
        float arR = 0, arG = 0, arB = 0;
        // This uses the same 0.001 threshold as the per-pixel check, so the zero colours left here
        // are never applied.
        if (aurora > 0.001f) {
            float t = WeatherManager.getTime() * 0.02f;
            // Java % keeps the sign of t, so the second wrap moves negative values into 0..1.
            float ct = ((t % 1.0f)+1.0f)%1.0f;
            // The four weights cross-fade anchor colours along the cycle. For example, ct=0.15
            // gives w0=0.5 and w1=0.5.
            float w0 = Math.max(0,1.0f-ct/0.30f);
            float w1 = Math.max(0,Math.min(ct/0.30f,1f)-Math.max(0,(ct-0.30f)/0.25f));
            float w2 = Math.max(0,Math.min((ct-0.30f)/0.25f,1f)-Math.max(0,(ct-0.55f)/0.25f));
            float w3 = Math.max(0,(ct-0.55f)/0.45f);
            arR=0.10f*w0+0.05f*w1+0.15f*w2+0.55f*w3;
            arG=0.90f*w0+0.75f*w1+0.40f*w2+0.15f*w3;
            arB=0.30f*w0+0.65f*w1+0.85f*w2+0.70f*w3;
        }

        // ---- Lightning: pass the flash brightness on to ThunderManager ----
        float flash = ThunderManager.getFlashIntensity();
        if (flash > 0.01f) {
            // This is forwarded before the early return below, so a flash is passed on even when
            // no tint is active.
            ThunderManager.setLightmapFlashPending(flash);
        }

        // No effects active → exit without touching the pixel data
        if (w <= 0.0f && nightFactor <= 0.0f && aurora <= 0.001f && fogI <= 0.0f) return;

        // Precompute float-255 versions for fog and aurora
        float fogR255 = fogR * 255f, fogG255 = fogG * 255f, fogB255 = fogB * 255f;
        // Channels above 0.3 are brightened and channels below it are darkened. For example,
        // arG=0.9 gives +0.6.
        float aurDeltaR = arR - 0.3f, aurDeltaG = arG - 0.3f, aurDeltaB = arB - 0.3f;

        for (int y = 0; y < 16; y++) {
            // The 16x16 texture has the sky level on y and the block level on x. Row 15 gives
            // skyFactor 1.
            float skyFactor   = y / 15.0f;
            float wSky        = w          * skyFactor;        // wet cooling (top rows)
            float fogSky      = fogI       * skyFactor * 0.35f; // fog mixing
            float aurSky      = aurora     * skyFactor * 0.12f; // aurora

            for (int x = 0; x < 16; x++) {
                float blockFactor = x / 15.0f;
                float brightness  = blockFactor * skyFactor;

                // Fade all effects out toward the brightest corner of the lightmap
                float hudProtect = Math.max(0.0f, 1.0f - brightness * 1.5f);
                if (hudProtect < 0.01f) continue; // negligible → skip

                int abgr = field_4133.method_4315(x, y);
                // Pixels are ABGR, so red is the low byte.
                int origR = abgr & 0xFF;
                int origG = (abgr >> 8) & 0xFF;
                int origB = (abgr >> 16) & 0xFF;
                int origA = (abgr >> 24) & 0xFF;

                float r = origR, g = origG, b = origB;

                // ---- 1. Wet effect ----
                if (w > 0.0f) {
                    float effSkyW = wSky * hudProtect;
                    r *= 1.0f - effSkyW * 0.25f;
                    g *= 1.0f - effSkyW * 0.15f;
                    b *= 1.0f + effSkyW * 0.05f;
                    float effBlkW = w * blockFactor * hudProtect;
                    r *= 1.0f + effBlkW * 0.10f;
                    g *= 1.0f - effBlkW * 0.05f;
                    b *= 1.0f - effBlkW * 0.25f;
                }

                // ---- 2. Night warm tint on block light ----
                if (nightFactor > 0.0f) {
                    float nw = nightFactor * blockFactor * hudProtect * 0.60f;
                    r *= 1.0f + nw * 0.08f;
                    g *= 1.0f - nw * 0.03f;
                    b *= 1.0f - nw * 0.15f;
                }

                // ---- 3. Fog color mix (weighted toward sky area) ----
                if (fogI > 0.0f) {
                    float ef = fogSky * hudProtect;
                    // Lerp toward the fog colour, at most 35% on the top row.
                    r += (fogR255 - r) * ef;
                    g += (fogG255 - g) * ef;
                    b += (fogB255 - b) * ef;
                }

                // ---- 4. Aurora ----
                if (aurora > 0.001f) {
                    float ea = aurSky * hudProtect;
                    // The change is small. For example, green at 0.6*0.12 is at most +7.2%.
                    r *= 1.0f + aurDeltaR * ea;
                    g *= 1.0f + aurDeltaG * ea;
                    b *= 1.0f + aurDeltaB * ea;
                }

                // Rounded and then clamped, because multipliers above 1 can push a channel past
                // 255.
                int ri = Math.min(255, Math.max(0, (int)(r + 0.5f)));
                int gi = Math.min(255, Math.max(0, (int)(g + 0.5f)));
                int bi = Math.min(255, Math.max(0, (int)(b + 0.5f)));
                // Alpha is written back unchanged, in the same ABGR layout.
                field_4133.method_4305(x, y, (origA << 24) | (bi << 16) | (gi << 8) | ri);
            }
        }
    }

}
