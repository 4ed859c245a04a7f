/*
 * Rewrites Sodium's vertex shader as ShaderLoader reads it, for any resource path that contains
 * block_layer_opaque and ends in .vsh, so that it declares u_wind and u_GameTime and moves some
 * vertices by them. The redirect replaces the getResourceAsStream call inside getShaderSource. It
 * reads the whole source as UTF-8, puts WIND_UNIFORM after the last #import line and WIND_CODE
 * before the first gl_Position, and returns the result as a new in-memory stream. Other paths pass
 * through untouched.
 */
package com.daldelin.weather.client.mixin;

import com.daldelin.weather.client.DaldelinWeatherClient;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import me.jellysquid.mods.sodium.client.gl.shader.ShaderLoader;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Injects wind uniforms into block_layer_opaque.vsh before it's compiled.
 * Applied when the shader source is loaded.
 */
@Mixin(value = ShaderLoader.class, remap = false)
public class SodiumShaderLoaderMixin {

    /**
     * Goes directly after the last #import line, which places these declarations ahead of
     * WIND_CODE, the code that reads them.
     */
    private static final String WIND_UNIFORM = "\n// DaldelinWeather wind\n"
        + "uniform vec3 u_wind;\n"
        + "uniform float u_GameTime;\n";

    /**
     * Moves a vertex only when u_wind.z exceeds 0.001 and its fractional x and z both lie inside
     * (0.01, 0.99) but outside [0.25, 0.75]. For example, fx 0.1 with fz 0.8 moves, while fx 0.5
     * does not. position.x shifts by u_wind.x and position.z by u_wind.y, both scaled by u_wind.z.
     */
    private static final String WIND_CODE = "\n"
        + "    // DaldelinWeather: wind sway — cross-model plants only\n"
        + "    if (u_wind.z > 0.001) {\n"
        + "        vec3 vp = _vert_position;\n"
        + "        float fx = fract(vp.x); float fz = fract(vp.z);\n"
        + "        // NOT on exact block boundary (excludes full cubes: stone, planks, leaves)\n"
        + "        bool notBound = fx > 0.01 && fx < 0.99 && fz > 0.01 && fz < 0.99;\n"
        + "        // NOT centered in block (excludes torches ~0.44, lanterns ~0.31-0.69)\n"
        + "        bool notCenter = (fx < 0.25 || fx > 0.75) && (fz < 0.25 || fz > 0.75);\n"
        + "        if (notBound && notCenter) {\n"
        + "            float wt = u_GameTime * 1200.0;\n"
        + "            float wphase = position.x * 0.4 + position.z * 0.3;\n"
        + "            float wsway = sin(wt * 1.5 + wphase) * 0.3 + 0.7;\n"
        + "            float wwobble = sin(wt * 3.7 + wphase * 2.3) * 0.15;\n"
        + "            float wdisp = (wsway + wwobble) * u_wind.z * 0.05;\n"
        + "            position.x += u_wind.x * wdisp;\n"
        + "            position.z += u_wind.y * wdisp;\n"
        + "        }\n"
        + "    }\n";

    @Redirect(
        method = "getShaderSource",
        at = @At(
            value = "INVOKE",
            target = "Ljava/lang/Class;getResourceAsStream(Ljava/lang/String;)Ljava/io/InputStream;"
        ),
        remap = false
    )
    private static InputStream votiveweather$interceptShaderLoad(Class<?> clazz, String path) {
        // The stream is opened before any check, so paths that don't match get exactly what the
        // plain call would have returned.
        InputStream original = clazz.getResourceAsStream(path);

        if (path == null || !path.contains("block_layer_opaque")) return original;
        if (!path.endsWith(".vsh")) return original;
        if (original == null) return null;

        try {
            String source = new String(original.readAllBytes(), StandardCharsets.UTF_8);
            original.close();

            // The original stream is already used up here, so a source that already names u_wind
            // comes back as a fresh copy, and the patch is never applied twice.
            if (source.contains("u_wind")) {
                // Already patched
                return new ByteArrayInputStream(source.getBytes(StandardCharsets.UTF_8));
            }

            // Inject uniform after last import
            int lastImport = source.lastIndexOf("#import");
            // With no #import, or no newline after the last one, there is nowhere to put the
            // uniforms, so the source is returned unpatched.
            if (lastImport < 0) return new ByteArrayInputStream(source.getBytes(StandardCharsets.UTF_8));
            int lineEnd = source.indexOf('\n', lastImport);
            if (lineEnd < 0) return new ByteArrayInputStream(source.getBytes(StandardCharsets.UTF_8));

            String patched = source.substring(0, lineEnd + 1) + WIND_UNIFORM
                + source.substring(lineEnd + 1);

            // Inject wind code before gl_Position
            int glPosIdx = patched.indexOf("gl_Position");
            if (glPosIdx > 0) {
                patched = patched.substring(0, glPosIdx) + WIND_CODE
                    + patched.substring(glPosIdx);
            }

            return new ByteArrayInputStream(patched.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            // On any read or patch failure this logs and opens the resource again, because the
            // first stream may be partly read or closed.
            DaldelinWeatherClient.LOGGER.warn("[SodiumShaderMixin] Failed to patch vertex shader: {}", path, e);
            return clazz.getResourceAsStream(path);
        }
    }
}
