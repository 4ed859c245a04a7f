// Stand-in for Minecraft 1.21.1 VertexFormat (intermediary class_293): only what the mod uses.
package net.minecraft;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

public class class_293 {
    // One attribute: shader name, component count, GL type, normalized, size in bytes.
    static final class Element {
        final String name;
        final int count, glType, bytes;
        final boolean normalized;

        Element(String name, int count, int glType, boolean normalized, int bytes) {
            this.name = name; this.count = count; this.glType = glType; this.normalized = normalized; this.bytes = bytes;
        }
    }
    static final Element POSITION = new Element("Position", 3, GL11.GL_FLOAT, false, 12);
    static final Element COLOR = new Element("Color", 4, GL11.GL_UNSIGNED_BYTE, true, 4);
    static final Element UV0 = new Element("UV0", 2, GL11.GL_FLOAT, false, 8);
    static final Element UV2 = new Element("UV2", 2, GL11.GL_SHORT, false, 4);
    static final Element NORMAL = new Element("Normal", 3, GL11.GL_BYTE, true, 4);

    final Element[] elements;
    final int[] offsets;
    private final int stride;

    class_293(Element... elements) {
        this.elements = elements;
        offsets = new int[elements.length];
        int o = 0;
        for (int i = 0; i < elements.length; i++) { offsets[i] = o; o += elements[i].bytes; }
        stride = o;
    }

    public int method_1362() { return stride; }

    int offset(Element e) {
        for (int i = 0; i < elements.length; i++) if (elements[i] == e) return offsets[i];
        return -1;
    }

    // Points the attribute arrays of the bound VAO at the bound VBO, attribute i = element i.
    void setupState() {
        for (int i = 0; i < elements.length; i++) {
            Element e = elements[i];
            GL20.glEnableVertexAttribArray(i);
            if (e == UV2) GL30.glVertexAttribIPointer(i, e.count, e.glType, stride, offsets[i]);
            else GL20.glVertexAttribPointer(i, e.count, e.glType, e.normalized, stride, offsets[i]);
        }
    }

    public enum class_5596 {
        field_27377(GL11.GL_LINES), field_27379(GL11.GL_TRIANGLES), field_27382(GL11.GL_TRIANGLES);
        final int glMode;
        class_5596(int glMode) { this.glMode = glMode; }

        // Indices drawn for the given vertex count; quads become two triangles each.
        int indexCount(int vertices) { return this == field_27382 ? vertices / 4 * 6 : vertices; }
    }
}
