package com.daldelin.weather.client.mixin;

import me.jellysquid.mods.sodium.client.render.chunk.ShaderChunkRenderer;

import net.minecraft.class_310;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Whitebox approach: sets u_wind/u_GameTime directly on the Sodium shader
 * program without replacing the shader. Uses glGetInteger to detect actual
 * bound program changes (chunk section renders only).
 */
@Mixin(value = ShaderChunkRenderer.class, remap = false)
public class SodiumChunkRendererMixin {

    /**
     * Shared by every renderer instance, so the cache tracks whichever program was bound last.
     */
    private static int cachedProgram = 0;
    private static int windLoc = -1;
    private static int timeLoc = -1;

    @Inject(method = "begin", at = @At("TAIL"), remap = false)
    private void votiveweather$setWindAfterBind(CallbackInfo ci) {
        // Get the ACTUAL bound program
        int program = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
        // With no program bound there is nothing to query or set, and the cache is left unchanged.
        if (program == 0) return;

        // Re-query uniforms only when the program changes
        if (program != cachedProgram) {
            // A missing uniform yields -1, which the guards below skip.
            cachedProgram = program;
            windLoc = GL20.glGetUniformLocation(program, "u_wind");
            timeLoc = GL20.glGetUniformLocation(program, "u_GameTime");
        }

        // Set wind directly — no shader replacement
        if (windLoc >= 0) {
            // A zero vector keeps u_wind.z below 0.001, so the injected sway branch does not run.
            GL20.glUniform3f(windLoc, 0, 0, 0);
        }
        if (timeLoc >= 0) {
            var mc = class_310.method_1551();
            // Day fraction in [0, 1) for non-negative time, e.g. 30000 → 6000 → 0.25; 0 when the
            // field is null.
            float gt = mc.field_1687 != null ? (mc.field_1687.method_8510() % 24000L) / 24000.0f : 0f;
            GL20.glUniform1f(timeLoc, gt);
        }
    }
}
