package com.daldelin.weather.client.mixin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Snow dig-through input hooks: lets {@link com.daldelin.weather.client.snow.SnowDig}
 * take over attack and block-breaking input.
 */
@Mixin(net.minecraft.class_310.class)
public abstract class MinecraftClientSnowDigMixin {
	@org.spongepowered.asm.mixin.Shadow protected int field_1771;
	@org.spongepowered.asm.mixin.Shadow public net.minecraft.class_746 field_1724;

	@Inject(method = "doAttack", at = @At("HEAD"), cancellable = true)
	private void votiveweather$snowAttack(CallbackInfoReturnable<Boolean> cir) {
		if (field_1771 > 0) return; // attack cooldown active: leave it to vanilla
		int r = com.daldelin.weather.client.snow.SnowDig.onAttack();
		// A negative result falls through to vanilla. Otherwise, 1 returns true, any other value
		// returns false, and vanilla doAttack is skipped.
		if (r >= 0) cir.setReturnValue(r == 1);
	}

	@Inject(method = "handleBlockBreaking", at = @At("HEAD"), cancellable = true)
	private void votiveweather$snowBreaking(boolean breaking, org.spongepowered.asm.mixin.injection.callback.CallbackInfo ci) {
		// Press tracking runs before any early return.
		com.daldelin.weather.client.snow.SnowDig.trackPress();
		// While breaking on cooldown or using an item, vanilla handles it.
		if (breaking && (field_1771 > 0 || field_1724 != null && field_1724.method_6115())) return;
		// Vanilla block breaking is cancelled only when SnowDig reports that it handled the input.
		if (com.daldelin.weather.client.snow.SnowDig.onBreaking(breaking)) ci.cancel();
	}
}
