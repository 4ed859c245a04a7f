// Stand-in for Minecraft 1.21.1 ShaderProgram (intermediary class_5944): only what the mod uses.
// The GLSL 150 source is generated from the vertex format: vertex colour, texture (Sampler0),
// lightmap (Sampler2) and ColorModulator, as the vanilla core shaders of those formats do.
package net.minecraft;

import com.mojang.blaze3d.systems.RenderSystem;
import java.nio.IntBuffer;
import java.util.HashMap;
import java.util.Map;
import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL20;
import org.lwjgl.system.MemoryStack;

/**
 * Unlike the game's program, which is loaded from resource files, this compiles and links in its
 * constructor and throws IllegalStateException with the GL log on failure.
 */
public class class_5944 {
    private final int id;
    private final Map<String, class_284> uniforms = new HashMap<>();
    private final Map<Integer, Integer> samplers = new HashMap<>(); // unit -> location
    /**
     * Only units 0 to 2 are tracked, whereas the game's program reads all twelve RenderSystem
     * shader textures.
     */
    private final int[] samplerTextures = new int[3];
    public final class_284 field_29470, field_29471, field_29474;
    // Uniforms of vanilla programs that the generated ones do not declare: always null here.
    public class_284 field_29472, field_29473, field_29475, field_29476, field_42231, field_29477, field_29478,
            field_29479, field_36373, field_29480, field_29481;

    class_5944(class_293 format) {
        boolean color = format.offset(class_293.COLOR) >= 0, tex = format.offset(class_293.UV0) >= 0,
                light = format.offset(class_293.UV2) >= 0;
        String vsh = "#version 150\nin vec3 Position;\n" + (color ? "in vec4 Color;\n" : "") + (tex ? "in vec2 UV0;\n" : "")
                + (light ? "in ivec2 UV2;\nuniform sampler2D Sampler2;\n" : "")
                + "uniform mat4 ModelViewMat;\nuniform mat4 ProjMat;\nout vec4 vertexColor;\nout vec2 texCoord0;\n"
                + "void main() {\n  gl_Position = ProjMat * ModelViewMat * vec4(Position, 1.0);\n"
                + "  vertexColor = " + (color ? "Color" : "vec4(1.0)") + (light ? " * texelFetch(Sampler2, UV2 / 16, 0)" : "") + ";\n"
                + "  texCoord0 = " + (tex ? "UV0" : "vec2(0.0)") + ";\n}\n";
        String fsh = "#version 150\n" + (tex ? "uniform sampler2D Sampler0;\n" : "")
                + "uniform vec4 ColorModulator;\nin vec4 vertexColor;\nin vec2 texCoord0;\nout vec4 fragColor;\n"
                + "void main() {\n  vec4 c = vertexColor" + (tex ? " * texture(Sampler0, texCoord0)" : "") + " * ColorModulator;\n"
                + "  if (c.a == 0.0) discard;\n  fragColor = c;\n}\n";
        id = GL20.glCreateProgram();
        GL20.glAttachShader(id, compile(GL20.GL_VERTEX_SHADER, vsh));
        GL20.glAttachShader(id, compile(GL20.GL_FRAGMENT_SHADER, fsh));
        for (int i = 0; i < format.elements.length; i++) GL20.glBindAttribLocation(id, i, format.elements[i].name);
        GL20.glLinkProgram(id);
        if (GL20.glGetProgrami(id, GL20.GL_LINK_STATUS) == 0) throw new IllegalStateException(GL20.glGetProgramInfoLog(id));
        try (MemoryStack stack = MemoryStack.stackPush()) {
            IntBuffer size = stack.mallocInt(1), type = stack.mallocInt(1);
            for (int i = GL20.glGetProgrami(id, GL20.GL_ACTIVE_UNIFORMS) - 1; i >= 0; i--) {
                String name = GL20.glGetActiveUniform(id, i, size, type);
                int loc = GL20.glGetUniformLocation(id, name);
                if (type.get(0) == GL20.GL_SAMPLER_2D) samplers.put(name.charAt(7) - '0', loc);
                else uniforms.put(name, new class_284(name, loc, type.get(0) == GL20.GL_FLOAT_MAT4 ? 16 : 4));
            }
        }
        field_29470 = uniforms.get("ModelViewMat");
        field_29471 = uniforms.get("ProjMat");
        field_29474 = uniforms.get("ColorModulator");
    }

    private static int compile(int type, String source) {
        int s = GL20.glCreateShader(type);
        GL20.glShaderSource(s, source);
        GL20.glCompileShader(s);
        if (GL20.glGetShaderi(s, GL20.GL_COMPILE_STATUS) == 0) throw new IllegalStateException(GL20.glGetShaderInfoLog(s));
        return s;
    }

    public class_284 method_34582(String name) { return uniforms.get(name); }

    /**
     * The game also fills fog, screen-size and other uniforms here; this stub ignores the mode and
     * window and sets only these three.
     */
    public void method_60897(class_293.class_5596 mode, Matrix4f modelView, Matrix4f projection, class_1041 window) {
        for (int i = 0; i < samplerTextures.length; i++) samplerTextures[i] = RenderSystem.getShaderTexture(i);
        field_29470.method_1250(modelView);
        field_29471.method_1250(projection);
        field_29474.method_1253(RenderSystem.getShaderColor());
    }

    public void method_34586() {
        GL20.glUseProgram(id);
        samplers.forEach((unit, loc) -> {
            GL13.glActiveTexture(GL13.GL_TEXTURE0 + unit);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, samplerTextures[unit]);
            GL20.glUniform1i(loc, unit);
        });
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        for (class_284 u : uniforms.values()) u.method_1300();
    }

    /**
     * The game's unbind also clears its sampler textures; this only resets the program.
     */
    public void method_34585() { GL20.glUseProgram(0); }
}
