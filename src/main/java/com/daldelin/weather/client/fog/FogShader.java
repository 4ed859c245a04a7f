/*
 * Compiles and links the fog particle program from two classpath GLSL sources, caches its uniform
 * locations in static fields, and pushes per-frame values into those uniforms. Once init succeeds
 * it does nothing on later calls; after any failure programId stays 0, so the isReady check in
 * FogRenderer.render calls init again on the next frame. setUniforms reads color, ceiling and
 * spawn radius straight from FogManager and near/far from WeatherRenderPipeline. It only affects
 * the program in use, which is why FogRenderer calls glUseProgram before it. destroy deletes the
 * program and resets the id so a later init rebuilds it.
 */
package com.daldelin.weather.client.fog;

import com.daldelin.weather.client.DaldelinWeatherClient;
import com.daldelin.weather.client.render.WeatherRenderPipeline;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.charset.StandardCharsets;

import org.joml.Matrix4f;
import org.lwjgl.PointerBuffer;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL20C;
import org.lwjgl.system.APIUtil;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

/**
 * Manages the GLSL shader program for rendering fog particles.
 */
public class FogShader {
    /**
     * Zero means no usable program and doubles as the readiness flag read by isReady.
     */
    private static int programId = 0;
    /**
     * Uniform locations are valid only after a successful link; a name the shader lacks gets -1,
     * and GL silently ignores uniform calls on -1.
     */
    private static int uMvp;
    private static int uCameraPos;
    private static int uTime;
    private static int uDepthTexture;
    private static int uFogColor;
    private static int uWindOffset;
    private static int uCameraRight;
    private static int uCameraUp;
    private static int uNearFar;
    private static int uFogCeiling;
    private static int uSpawnRadius;

    public static boolean isReady() {
        return programId != 0;
    }

    public static int getProgramId() {
        return programId;
    }

    public static void init() {
        if (programId != 0) return;

        String vertSrc = loadShaderSource("assets/votiveweather/shaders/fog.vsh");
        String fragSrc = loadShaderSource("assets/votiveweather/shaders/fog.fsh");

        if (vertSrc == null || fragSrc == null) {
            DaldelinWeatherClient.LOGGER.error("Failed to load fog shader sources");
            return;
        }

        // Both stages are compiled before the check, so a failure in one still leaves the other to
        // be deleted below.
        int vert = compileShader(GL20.GL_VERTEX_SHADER, vertSrc);
        int frag = compileShader(GL20.GL_FRAGMENT_SHADER, fragSrc);

        if (vert == 0 || frag == 0) {
            if (vert != 0) GL20.glDeleteShader(vert);
            if (frag != 0) GL20.glDeleteShader(frag);
            return;
        }

        programId = GL20.glCreateProgram();
        GL20.glAttachShader(programId, vert);
        GL20.glAttachShader(programId, frag);

        // Bind attribute locations BEFORE linking to force explicit indices.
        GL20.glBindAttribLocation(programId, 0, "in_vertex");
        GL20.glBindAttribLocation(programId, 1, "in_position");
        GL20.glBindAttribLocation(programId, 2, "in_scale");
        GL20.glBindAttribLocation(programId, 3, "in_opacity");

        // Locations 0 to 3 must match the VAO that FogRenderer.initGL builds: the quad corner,
        // then per-instance position, scale and opacity at byte offsets 0, 12 and 16 of a 20-byte
        // stride.
        GL20.glLinkProgram(programId);

        if (GL20.glGetProgrami(programId, GL20.GL_LINK_STATUS) == 0) {
            DaldelinWeatherClient.LOGGER.error("Fog shader link error: {}",
                    GL20.glGetProgramInfoLog(programId));
            GL20.glDeleteProgram(programId);
            programId = 0;
        }

        // Deleting after linking only flags the shaders, and the linked program stays usable; this
        // also runs on the link-failure path, so neither shader object is left behind.
        GL20.glDeleteShader(vert);
        GL20.glDeleteShader(frag);

        if (programId == 0) return;

        uMvp = GL20.glGetUniformLocation(programId, "u_mvp");
        uCameraPos = GL20.glGetUniformLocation(programId, "u_camera_pos");
        uTime = GL20.glGetUniformLocation(programId, "u_time");
        uDepthTexture = GL20.glGetUniformLocation(programId, "u_depth_texture");
        uFogColor = GL20.glGetUniformLocation(programId, "u_fog_color");
        uWindOffset = GL20.glGetUniformLocation(programId, "u_wind_offset");
        uCameraRight = GL20.glGetUniformLocation(programId, "u_camera_right");
        uCameraUp = GL20.glGetUniformLocation(programId, "u_camera_up");
        uNearFar = GL20.glGetUniformLocation(programId, "u_near_far");
        uFogCeiling = GL20.glGetUniformLocation(programId, "u_fog_ceiling");
        uSpawnRadius = GL20.glGetUniformLocation(programId, "u_spawn_radius");

    }

    /**
     * Pass shared MVP, camera position and basis, wind, and fog parameters for this frame.
     */
    public static void setUniforms(Matrix4f mvp, double camX, double camY, double camZ,
                                    float time, float windX, float windZ,
                                    float rightX, float rightY, float rightZ,
                                    float upX, float upY, float upZ) {
        // The 16 floats live on the thread's memory stack and are released when the try block
        // exits; JOML writes column-major order, so no transpose is requested.
        try (MemoryStack stack = MemoryStack.stackPush()) {
            FloatBuffer buf = stack.mallocFloat(16);
            mvp.get(buf);
            buf.rewind();
            GL20.glUniformMatrix4fv(uMvp, false, buf);
        }
        GL20.glUniform3f(uCameraPos, (float) camX, (float) camY, (float) camZ);
        GL20.glUniform1f(uTime, time);
        // The sampler points at unit 0 because FogRenderer activates GL_TEXTURE0 and binds the
        // depth texture there before calling this.
        GL20.glUniform1i(uDepthTexture, 0);

        // Fog color from FogManager
        GL20.glUniform3f(uFogColor, FogManager.getRed(), FogManager.getGreen(), FogManager.getBlue());
        // Shared wind offset
        GL20.glUniform2f(uWindOffset, windX, windZ);

        GL20.glUniform3f(uCameraRight, rightX, rightY, rightZ);
        GL20.glUniform3f(uCameraUp, upX, upY, upZ);
        GL20.glUniform2f(uNearFar, WeatherRenderPipeline.sharedNear, WeatherRenderPipeline.sharedFar);
        GL20.glUniform1f(uFogCeiling, FogManager.getFogCeiling());
        GL20.glUniform1f(uSpawnRadius, FogManager.getSpawnRadius());

    }

    public static void destroy() {
        if (programId != 0) {
            GL20.glDeleteProgram(programId);
            programId = 0;
        }
    }

    private static int compileShader(int type, String source) {
        int shader = GL20.glCreateShader(type);
        // Upload the source as a null-terminated UTF-8 string
        safeShaderSource(shader, source);

        GL20.glCompileShader(shader);

        if (GL20.glGetShaderi(shader, GL20.GL_COMPILE_STATUS) == 0) {
            String typeName = type == GL20.GL_VERTEX_SHADER ? "vertex" : "fragment";
            DaldelinWeatherClient.LOGGER.error("Fog {} shader compile error: {}",
                    typeName, GL20.glGetShaderInfoLog(shader));
            GL20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }

    private static void safeShaderSource(int glId, CharSequence source) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            // Passing true appends a terminator, which lets the length argument below be 0 (null)
            // so GL reads each string up to it.
            ByteBuffer sourceBuffer = MemoryUtil.memUTF8(source, true);
            PointerBuffer pointers = stack.mallocPointer(1);
            pointers.put(sourceBuffer);
            GL20C.nglShaderSource(glId, 1, pointers.address0(), 0L);
            // The UTF-8 buffer is allocated off-heap rather than on the stack, so it is freed here
            // through the pointer array; the pointer array itself goes away with the stack frame.
            APIUtil.apiArrayFree(pointers.address0(), 1);
        }
    }

    private static String loadShaderSource(String path) {
        // The class loader resolves the path, so it has no leading slash; a missing resource or
        // read error yields null, which init treats as failure.
        try (InputStream is = FogShader.class.getClassLoader().getResourceAsStream(path)) {
            if (is == null) {
                DaldelinWeatherClient.LOGGER.error("Shader not found: {}", path);
                return null;
            }
            return new String(is.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            DaldelinWeatherClient.LOGGER.error("Failed to read shader: {}", path, e);
            return null;
        }
    }
}
