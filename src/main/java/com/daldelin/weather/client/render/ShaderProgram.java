package com.daldelin.weather.client.render;

import com.daldelin.weather.client.DaldelinWeatherClient;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.system.MemoryStack;

/**
 * A linked vertex + fragment program read from the classpath, with cached uniform locations.
 * Setters on a uniform the program lacks do nothing (location -1).
 */
public final class ShaderProgram {

    private final int id;
    private final Map<String, Integer> uniforms = new HashMap<>();

    private ShaderProgram(int id) {
        this.id = id;
    }

    /**
     * Binds attribNames[i] to location i before linking, since callers lay out their vertex arrays
     * in that order. Returns null after logging the reason on any failure, so callers retry later.
     */
    public static ShaderProgram load(String vsh, String fsh, String... attribNames) {
        try {
            String vertSrc = read(vsh);
            String fragSrc = read(fsh);
            if (vertSrc == null || fragSrc == null) return null;
            int vert = compile(GL20.GL_VERTEX_SHADER, vertSrc, vsh);
            if (vert == 0) return null;
            int frag = compile(GL20.GL_FRAGMENT_SHADER, fragSrc, fsh);
            if (frag == 0) {
                GL20.glDeleteShader(vert);
                return null;
            }
            int program = GL20.glCreateProgram();
            GL20.glAttachShader(program, vert);
            GL20.glAttachShader(program, frag);
            for (int i = 0; i < attribNames.length; i++) GL20.glBindAttribLocation(program, i, attribNames[i]);
            // GLSL 150 cannot place its output itself.
            GL30.glBindFragDataLocation(program, 0, "fragColor");
            GL20.glLinkProgram(program);
            // The program keeps the attached stages until it is deleted.
            GL20.glDeleteShader(vert);
            GL20.glDeleteShader(frag);
            if (GL20.glGetProgrami(program, GL20.GL_LINK_STATUS) == 0) {
                DaldelinWeatherClient.LOGGER.error("[DaldelinWeather] Shader link error ({} + {}): {}",
                        vsh, fsh, GL20.glGetProgramInfoLog(program));
                GL20.glDeleteProgram(program);
                return null;
            }
            return new ShaderProgram(program);
        } catch (Exception e) {
            DaldelinWeatherClient.LOGGER.error("[DaldelinWeather] Shader load failed ({} + {}): {}", vsh, fsh, e.toString());
            return null;
        }
    }

    private static String read(String path) throws IOException {
        // ClassLoader resource paths take no leading slash.
        try (InputStream is = ShaderProgram.class.getClassLoader().getResourceAsStream(path)) {
            if (is == null) {
                DaldelinWeatherClient.LOGGER.error("[DaldelinWeather] Shader not found: {}", path);
                return null;
            }
            return new String(is.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static int compile(int type, String source, String path) {
        int shader = GL20.glCreateShader(type);
        GL20.glShaderSource(shader, source);
        GL20.glCompileShader(shader);
        if (GL20.glGetShaderi(shader, GL20.GL_COMPILE_STATUS) == 0) {
            DaldelinWeatherClient.LOGGER.error("[DaldelinWeather] Shader compile error in {}: {}",
                    path, GL20.glGetShaderInfoLog(shader));
            GL20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }

    public void use() {
        GL20.glUseProgram(id);
    }

    /**
     * The geometry-pass variant of use(). TemporalDepthSampling.uploadGeometry is not called: its
     * sampler and flag are declared only by the TAA include, which no joined shader has.
     */
    public void useForGeometry() {
        use();
    }

    public int uniform(String name) {
        return uniforms.computeIfAbsent(name, n -> GL20.glGetUniformLocation(id, n));
    }

    public void setInt(String name, int v) {
        GL20.glUniform1i(uniform(name), v);
    }

    public void setFloat(String name, float v) {
        GL20.glUniform1f(uniform(name), v);
    }

    public void setVec2(String name, float x, float y) {
        GL20.glUniform2f(uniform(name), x, y);
    }

    public void setVec3(String name, float x, float y, float z) {
        GL20.glUniform3f(uniform(name), x, y, z);
    }

    public void setVec4(String name, float x, float y, float z, float w) {
        GL20.glUniform4f(uniform(name), x, y, z, w);
    }

    public void setMatrix4(String name, Matrix4f m) {
        // Column-major, as JOML stores it, so no transpose.
        try (MemoryStack stack = MemoryStack.stackPush()) {
            GL20.glUniformMatrix4fv(uniform(name), false, m.get(stack.mallocFloat(16)));
        }
    }

    public int id() {
        return id;
    }

    public void destroy() {
        GL20.glDeleteProgram(id);
        uniforms.clear();
    }
}
