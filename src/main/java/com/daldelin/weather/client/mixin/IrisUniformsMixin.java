/*
 * Intercepts each uniform1f registration made in Iris's generalCommonUniforms and, for the
 * uniforms named rainStrength and wetness, registers a supplier that passes Iris's own value
 * through PackRainbow every time it is read. @Pseudo with require = 0 lets the game load when Iris
 * is absent or the call is not found. Every other uniform is registered with its supplier
 * unchanged.
 */
package com.daldelin.weather.client.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Iris feed-in for shaderpack weather: wraps the {@code rainStrength} and
 * {@code wetness} uniforms so packs read the values computed by
 * {@link com.daldelin.weather.client.compat.PackRainbow}.
 */
@org.spongepowered.asm.mixin.Pseudo
@Mixin(targets = "net.irisshaders.iris.uniforms.CommonUniforms", remap = false)
public abstract class IrisUniformsMixin {

	@WrapOperation(method = "generalCommonUniforms",
			remap = false,
			require = 0,
			at = @At(
				value = "INVOKE",
				remap = false,
				target = "Lnet/irisshaders/iris/gl/uniform/UniformHolder;uniform1f(Lnet/irisshaders/iris/gl/uniform/UniformUpdateFrequency;Ljava/lang/String;Lnet/irisshaders/iris/gl/uniform/FloatSupplier;)Lnet/irisshaders/iris/gl/uniform/UniformHolder;"))
	private static net.irisshaders.iris.gl.uniform.UniformHolder votiveweather$packRainbow(
			net.irisshaders.iris.gl.uniform.UniformHolder holder,
			net.irisshaders.iris.gl.uniform.UniformUpdateFrequency freq,
			String name,
			net.irisshaders.iris.gl.uniform.FloatSupplier value,
			Operation<net.irisshaders.iris.gl.uniform.UniformHolder> original) {
		net.irisshaders.iris.gl.uniform.FloatSupplier v = value;
		if ("rainStrength".equals(name)) {
			// The lambda captures the original supplier, not v, so each evaluation reads Iris's
			// current value instead of calling itself.
			v = () -> com.daldelin.weather.client.compat.PackRainbow.rainStrength(value.getAsFloat());
		} else if ("wetness".equals(name)) {
			// Wrapping wetness also marks the hook as installed.
			v = () -> com.daldelin.weather.client.compat.PackRainbow.wetness(value.getAsFloat());
			// This runs when the uniform is registered, not each time its value is read.
			com.daldelin.weather.client.compat.PackRainbow.hooked();
		}
		return original.call(holder, freq, name, v);
	}
}
