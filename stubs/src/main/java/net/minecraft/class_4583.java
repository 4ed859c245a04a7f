// Stand-in for Minecraft 1.21.1 OverlayVertexConsumer (intermediary class_4583): only what the mod uses.
package net.minecraft;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

// Passes vertices on in white and replaces their texture coordinates with the block-local
// position projected on the face plane, so the overlay texture tiles once per block.
public class class_4583 implements class_4588 {
    private final class_4588 delegate;
    private final Matrix4f inversePosition;
    private final Matrix3f inverseNormal;
    private final float textureScale;
    private final Vector3f pos = new Vector3f();

    public class_4583(class_4588 delegate, class_4587.class_4665 entry, float textureScale) {
        this.delegate = delegate;
        inversePosition = new Matrix4f(entry.method_23761()).invert();
        inverseNormal = new Matrix3f(entry.method_23762()).invert();
        this.textureScale = textureScale;
    }

    @Override public class_4588 method_22912(float x, float y, float z) {
        pos.set(x, y, z);
        delegate.method_22912(x, y, z);
        return this;
    }

    @Override public class_4588 method_1336(int r, int g, int b, int a) { delegate.method_1336(255, 255, 255, 255); return this; }
    @Override public class_4588 method_22913(float u, float v) { return this; }
    @Override public class_4588 method_22922(int overlay) { return this; }
    @Override public class_4588 method_22921(int u, int v) { delegate.method_22921(u, v); return this; }

    @Override public class_4588 method_22914(float x, float y, float z) {
        delegate.method_22914(x, y, z);
        Vector3f n = inverseNormal.transform(x, y, z, new Vector3f()).absolute();
        Vector3f p = inversePosition.transformPosition(pos, new Vector3f());
        float u = n.x >= n.y && n.x >= n.z ? p.z : p.x;
        float v = n.y >= n.x && n.y >= n.z ? p.z : p.y;
        delegate.method_22913(u * textureScale, v * textureScale);
        return this;
    }
}
