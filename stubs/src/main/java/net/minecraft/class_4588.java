// Stand-in for Minecraft 1.21.1 VertexConsumer (intermediary class_4588): only what the mod uses.
package net.minecraft;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Normals built from an entry are always normalized here; the game skips that for entries flagged
 * as not needing it, so non-unit inputs can differ.
 */
public interface class_4588 {
    class_4588 method_22912(float x, float y, float z);
    class_4588 method_1336(int r, int g, int b, int a);
    class_4588 method_22913(float u, float v);
    class_4588 method_22922(int overlay);
    class_4588 method_22921(int u, int v);
    class_4588 method_22914(float x, float y, float z);

    default class_4588 method_22918(Matrix4f m, float x, float y, float z) {
        Vector3f p = m.transformPosition(x, y, z, new Vector3f());
        return method_22912(p.x, p.y, p.z);
    }
    default class_4588 method_56824(class_4587.class_4665 e, float x, float y, float z) {
        return method_22918(e.method_23761(), x, y, z);
    }
    default class_4588 method_22915(float r, float g, float b, float a) {
        return method_1336((int) (r * 255), (int) (g * 255), (int) (b * 255), (int) (a * 255));
    }
    default class_4588 method_39415(int argb) {
        return method_1336(argb >> 16 & 255, argb >> 8 & 255, argb & 255, argb >>> 24);
    }
    default class_4588 method_60803(int light) { return method_22921(light & 0xFFFF, light >> 16 & 0xFFFF); }
    default class_4588 method_60831(class_4587.class_4665 e, float x, float y, float z) {
        Vector3f n = e.method_23762().transform(x, y, z, new Vector3f()).normalize();
        return method_22914(n.x, n.y, n.z);
    }
}
