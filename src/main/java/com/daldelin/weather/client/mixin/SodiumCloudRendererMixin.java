package com.daldelin.weather.client.mixin;

import com.daldelin.weather.client.DaldelinWeatherClient;

import net.caffeinemc.mods.sodium.client.render.immediate.CloudRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Sodium boundary mixin: suppress Sodium's CloudRenderer by cancelling its render at HEAD.
 *
 * <p>{@code require=0} prevents an injection crash if the target method cannot be found.
 */
@Mixin(value = CloudRenderer.class, remap = false)
public class SodiumCloudRendererMixin {

    /**
     * Static, so the message is logged once per run for all renderer instances.
     */
    private static boolean votiveweather$loggedOnce = false;

    @Inject(method = "render", at = @At("HEAD"), cancellable = true,
            remap = false, require = 0)
    private void votiveweather$suppress(CallbackInfo ci) {
        if (!votiveweather$loggedOnce) {
            DaldelinWeatherClient.LOGGER.info("[DaldelinWeather] Sodium CloudRenderer.render suppressed (inject head)");
            votiveweather$loggedOnce = true;
        }
        // Cancels unconditionally at HEAD, so Sodium's clouds never draw while this mixin applies.
        ci.cancel();
    }
}
