/*
 * Records the world position of both legs of rendered entities for the snow pass. Each frame
 * starts with newFrame. begin stores the matrix at the start of an entity render, and a matching
 * capture takes the model transform relative to it. It then walks each leg part to get hip, foot
 * and half-width, stored in a Pose keyed by entity id. get returns only poses from the current
 * frame, and firstPerson builds a pose from body yaw and limb animation with no model. All methods
 * share scratch matrices and vectors, so calls must not overlap.
 */
package com.daldelin.weather.client.snow;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import net.minecraft.class_1309;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_572;
import net.minecraft.class_630;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Положение ног сущностей для снежного прохода: мировые точки бедра и стопы
 * каждой ноги и полуширина ноги, снятые с трансформов модели при рендере.
 */
public final class SnowLegs {

    private SnowLegs() {}

    /** Радиус по горизонтали от камеры, в котором ноги снимаются. */
    private static final double RANGE = 32.0;

    static final class Pose {
        /**
         * Frame stamp of the last update; get() rejects any other value.
         */
        long frame;
        /** xyz бедра и стопы: ноги 0 и 1, по три числа на ногу. */
        final double[] hip = new double[6];
        final double[] foot = new double[6];
        float halfWidth;
    }

    /**
     * Pose objects are reused per entity id, so arrays are not allocated again each frame.
     */
    private static final Int2ObjectOpenHashMap<Pose> POSES = new Int2ObjectOpenHashMap<>();
    private static final Matrix4f ENTRY = new Matrix4f();
    private static final Matrix4f REL = new Matrix4f();
    private static final Matrix4f LEG = new Matrix4f();
    private static final Quaternionf ROT = new Quaternionf();
    private static final Vector3f V = new Vector3f();

    /**
     * -1 means no pending begin.
     */
    private static int entryId = -1;
    private static long frame;

    /**
     * When false, capture returns at once.
     */
    public static boolean active;

    public static void newFrame() {
        // Every 200 frames, poses older than 200 frames are dropped, e.g. at frame 400 one stamped
        // 199 goes and one stamped 200 stays.
        frame++;
        entryId = -1;
        // редкая чистка давно не обновлявшихся поз
        if (frame % 200 == 0)
            POSES.int2ObjectEntrySet().removeIf(e -> frame - e.getValue().frame > 200);
    }

    /** Запоминает матрицу на входе в рендер сущности. */
    public static void begin(int entityId, Matrix4f entry) {
        entryId = entityId;
        ENTRY.set(entry);
    }

    public static void capture(class_1309 e, class_572<?> model, Matrix4f current,
                               float tickDelta, class_243 offset) {
        // Only a capture matching the last begin() proceeds, and it clears entryId, so a second
        // capture for that entity does nothing until begin runs again.
        if (!active || entryId != e.method_5628()) return;
        entryId = -1;
        double bx = class_3532.method_16436(tickDelta, e.field_6038, e.method_23317()) + offset.field_1352;
        double by = class_3532.method_16436(tickDelta, e.field_5971, e.method_23318()) + offset.field_1351;
        double bz = class_3532.method_16436(tickDelta, e.field_5989, e.method_23321()) + offset.field_1350;
        class_243 cam = class_310.method_1551().field_1773.method_19418().method_19326();
        double dx = bx - cam.field_1352, dz = bz - cam.field_1350;
        // Squared horizontal distance avoids a square root and ignores height; entities beyond 32
        // keep their old pose, which get() then treats as stale.
        if (dx * dx + dz * dz > RANGE * RANGE) return;

        // трансформ модели относительно матрицы на входе
        REL.set(ENTRY).invert().mul(current);
        // When model.field_3448 is set, REL is scaled by 0.5 and shifted 1.5 on y before the legs
        // are walked.
        if (model.field_3448) REL.scale(0.5F).translate(0.0F, 1.5F, 0.0F);

        Pose p = POSES.get(e.method_5628());
        if (p == null) POSES.put(e.method_5628(), p = new Pose());
        p.frame = frame;
        // Reset here and raised in store() to the widest of the two legs.
        p.halfWidth = 0f;
        // ноги: правая и левая
        part(model.field_3392, p, 0, bx, by, bz);
        part(model.field_3397, p, 1, bx, by, bz);
    }

    /**
     * The part's offsets are divided by 16; rotation (in Z-Y-X order) and scale are applied only
     * when they differ from 0 and 1.
     */
    private static void part(class_630 leg, Pose p, int i, double bx, double by, double bz) {
        LEG.set(REL)
           .translate(leg.field_3657 / 16f, leg.field_3656 / 16f, leg.field_3655 / 16f);
        if (leg.field_3654 != 0f || leg.field_3675 != 0f || leg.field_3674 != 0f)
            LEG.rotate(ROT.rotationZYX(leg.field_3674, leg.field_3675, leg.field_3654));
        if (leg.field_37938 != 1f || leg.field_37939 != 1f || leg.field_37940 != 1f)
            LEG.scale(leg.field_37938, leg.field_37939, leg.field_37940);
        store(p, i, bx, by, bz);
    }

    /**
     * Example: with an identity LEG the hip is the base point and the foot lies 0.75 along local
     * +y. halfWidth is the length of the transformed 0.125 x-vector, so a leg scaled by 2 gives
     * 0.25.
     */
    private static void store(Pose p, int i, double bx, double by, double bz) {
        // бедро — начало ноги, стопа — на 0.75 ниже по её оси
        LEG.transformPosition(0, 0f, 0, V);
        p.hip[i * 3]     = bx + V.x;
        p.hip[i * 3 + 1] = by + V.y;
        p.hip[i * 3 + 2] = bz + V.z;
        LEG.transformPosition(0, 0.75f, 0, V);
        p.foot[i * 3]     = bx + V.x;
        p.foot[i * 3 + 1] = by + V.y;
        p.foot[i * 3 + 2] = bz + V.z;
        LEG.transformDirection(0.125f, 0, 0, V);
        p.halfWidth = Math.max(p.halfWidth, V.length());
    }

    /** Поза сущности, снятая в текущем кадре, или null. */
    static Pose get(int entityId) {
        Pose p = POSES.get(entityId);
        return p != null && p.frame == frame ? p : null;
    }

    /**
     * One shared pose is overwritten by every firstPerson call; callers must not keep it across
     * calls.
     */
    private static final Pose FP = new Pose();

    /** Поза ног от первого лица, посчитанная по телу без рендера модели. */
    static Pose firstPerson(class_1309 e, float tickDelta) {
        float bodyYaw = class_3532.method_17821(tickDelta, e.field_6220, e.field_6283);
        float scale = e.method_55693();
        boolean sneak = e.method_18276();

        // Root transform built only from body yaw and entity scale, with y flipped together with
        // x, followed by a 0.9375 scale and a 1.501 downward shift.
        REL.identity().scale(scale).rotateY((float) Math.toRadians(180f - bodyYaw))
           .scale(-1f, -1f, 1f).scale(0.9375f).translate(0, -1.501f, 0);

        float speed = Math.min(1f, e.field_42108.method_48570(tickDelta));
        float pos = e.field_42108.method_48572(tickDelta);
        double bx = class_3532.method_16436(tickDelta, e.field_6038, e.method_23317());
        double by = class_3532.method_16436(tickDelta, e.field_5971, e.method_23318())
                + (sneak ? scale * -2f / 16f : 0f);
        double bz = class_3532.method_16436(tickDelta, e.field_5989, e.method_23321());

        FP.frame = frame;
        FP.halfWidth = 0f;
        for (int i = 0; i < 2; i++) {
            // Legs swing in opposite phase, since leg 1 adds pi. The amplitude is 1.4 times speed,
            // and speed is capped at 1.
            float pitch = class_3532.method_15362(pos * 0.6662f + (i == 1 ? (float) Math.PI : 0f))
                    * 1.4f * speed;
            // The hips sit 1.9/16 to either side; sneaking moves the pivot from 12 to 12.2 on y
            // and by 4/16 on z.
            LEG.set(REL).translate((i == 0 ? -1.9f : 1.9f) / 16f,
                    (sneak ? 12.2f : 12f) / 16f, (sneak ? 4f : 0f) / 16f);
            if (pitch != 0f) LEG.rotateX(pitch);
            store(FP, i, bx, by, bz);
        }
        return FP;
    }

    /**
     * Also clears entryId, so a pending begin cannot match a later capture.
     */
    public static void clear() {
        POSES.clear();
        entryId = -1;
    }
}
