// Stand-in for Minecraft 1.21.1 SpriteBillboardParticle (intermediary class_4003), with the BillboardParticle part it inherits: only what the mod uses.
package net.minecraft;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Follows the game's billboard particle except when building geometry: the quad always takes the
 * camera's rotation, without the rotator and particle roll angle that the game applies first.
 */
public abstract class class_4003 extends class_703 {
    protected float field_17867;
    protected class_1058 field_17886;

    protected class_4003(class_638 world, double x, double y, double z) {
        super(world, x, y, z);
        this.field_17867 = 0.1F * (field_3840.method_43057() * 0.5F + 0.5F) * 2.0F;
    }

    /** setSprite */
    protected void method_18141(class_1058 sprite) { this.field_17886 = sprite; }

    /** getMinU, getMaxU, getMinV, getMaxV: the whole sprite */
    protected float method_18133() { return field_17886.method_4580(0.0F); }
    protected float method_18134() { return field_17886.method_4580(1.0F); }
    protected float method_18135() { return field_17886.method_4570(0.0F); }
    protected float method_18136() { return field_17886.method_4570(1.0F); }

    /** getSize */
    public float method_18132(float tickDelta) { return field_17867; }

    /** buildGeometry: a quad facing the camera */
    @Override
    public void method_3074(class_4588 vertexConsumer, class_4184 camera, float tickDelta) {
        method_60373(vertexConsumer, camera, camera.method_23767(), tickDelta);
    }

    /** render: the quad turned by rotation, around the interpolated position relative to the camera */
    protected void method_60373(class_4588 vc, class_4184 camera, Quaternionf rotation, float tickDelta) {
        class_243 cam = camera.method_19326();
        float x = (float) (class_3532.method_16436(tickDelta, field_3858, field_3874) - cam.field_1352);
        float y = (float) (class_3532.method_16436(tickDelta, field_3838, field_3854) - cam.field_1351);
        float z = (float) (class_3532.method_16436(tickDelta, field_3856, field_3871) - cam.field_1350);
        float size = method_18132(tickDelta);
        int light = method_3068(tickDelta);
        float u0 = method_18133(), u1 = method_18134(), v0 = method_18135(), v1 = method_18136();
        vertex(vc, rotation, x, y, z, 1.0F, -1.0F, size, u1, v1, light);
        vertex(vc, rotation, x, y, z, 1.0F, 1.0F, size, u1, v0, light);
        vertex(vc, rotation, x, y, z, -1.0F, 1.0F, size, u0, v0, light);
        vertex(vc, rotation, x, y, z, -1.0F, -1.0F, size, u0, v1, light);
    }

    private void vertex(class_4588 vc, Quaternionf rotation, float x, float y, float z, float cx, float cy, float size,
                        float u, float v, int light) {
        Vector3f p = new Vector3f(cx, cy, 0.0F).rotate(rotation).mul(size).add(x, y, z);
        vc.method_22912(p.x, p.y, p.z).method_22913(u, v).method_22915(field_3861, field_3842, field_3859, field_3841).method_60803(light);
    }
}
