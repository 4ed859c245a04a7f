// Stand-in for Minecraft 1.21.1 GlUniform (intermediary class_284): only what the mod uses.
package net.minecraft;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import org.joml.Matrix4f;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL20;

// Float uniforms only (vec1-4, mat4): the stand-in programs declare no int uniforms.
public class class_284 {
    private final String name;
    private final int location;
    private final FloatBuffer floats;

    class_284(String name, int location, int count) {
        this.name = name;
        this.location = location;
        floats = BufferUtils.createFloatBuffer(count);
    }

    public String method_1298() { return name; }
    public FloatBuffer method_35664() { return floats; }
    /**
     * Null here, where the game gives an int uniform its buffer.
     */
    public IntBuffer method_35663() { return null; }

    public void method_1253(float[] values) { floats.position(0); floats.put(values); floats.position(0); }
    public void method_1249(float x, float y, float z) { floats.put(0, x).put(1, y).put(2, z); }
    public void method_1250(Matrix4f m) { m.get(floats); }

    public void method_1300() {
        switch (floats.capacity()) {
            case 1 -> GL20.glUniform1fv(location, floats);
            case 2 -> GL20.glUniform2fv(location, floats);
            case 3 -> GL20.glUniform3fv(location, floats);
            case 4 -> GL20.glUniform4fv(location, floats);
            // Other sizes upload as 4x4; the game also has 2x2 and 3x3 matrices.
            default -> GL20.glUniformMatrix4fv(location, false, floats);
        }
    }
}
