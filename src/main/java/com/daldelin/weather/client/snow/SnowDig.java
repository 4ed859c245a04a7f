package com.daldelin.weather.client.snow;

import com.daldelin.weather.client.compat.AirshipsCompat;
import com.daldelin.weather.client.compat.FurnitureCompat;
import com.daldelin.weather.client.config.DaldelinWeatherConfig;
import com.daldelin.weather.client.render.WeatherRenderPipeline;
import com.daldelin.weather.client.util.BiomeCache;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_1088;
import net.minecraft.class_1268;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1821;
import net.minecraft.class_1921;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3966;
import net.minecraft.class_4583;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_746;
import net.minecraft.class_761;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

/**
 * Client-side snow digging: attacking the snow surface digs the targeted cell. Shovels and creative
 * players dig on the first hit; otherwise a held attack digs after a short crack animation. Powder
 * effects are handled by SnowPowderFx.
 */
public final class SnowDig {
    private SnowDig() {
    }

    /** Client → server: dig the whole snow column at a cell. x/z = column, y = the target level. */
    public record SnowDigPayload(int x, int y, int z) implements class_8710 {
        /**
         * Each payload type needs its own id, and the server must register the same ids.
         */
        public static final class_8710.class_9154<SnowDigPayload> ID =
                new class_8710.class_9154<>(class_2960.method_60655("votiverp", "snowdig"));
        /**
         * The writer puts a leading byte 1 before the fields, and the reader skips one byte. Field
         * order must match on both sides and on the server.
         */
        public static final class_9139<class_2540, SnowDigPayload> CODEC = class_8710.method_56484(
                (p, buf) -> {
                    buf.method_52997(1);
                    buf.method_53002(p.x);
                    buf.method_53002(p.y);
                    buf.method_53002(p.z);
                },
                buf -> {
                    buf.readByte();
                    return new SnowDigPayload(buf.readInt(), buf.readInt(), buf.readInt());
                });

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return ID;
        }
    }

    /** Client → server: dig an exact number of layers at a cell (4 = half-block). */
    public record SnowDigLayersPayload(int x, int y, int z, int layers) implements class_8710 {
        public static final class_8710.class_9154<SnowDigLayersPayload> ID =
                new class_8710.class_9154<>(class_2960.method_60655("votiverp", "snowdig2"));
        public static final class_9139<class_2540, SnowDigLayersPayload> CODEC = class_8710.method_56484(
                (p, buf) -> {
                    buf.method_52997(1);
                    buf.method_53002(p.x);
                    buf.method_53002(p.y);
                    buf.method_53002(p.z);
                    // Layers travels as a single signed byte, so only values up to 127 survive.
                    // dig only sends values below 8.
                    buf.method_52997(p.layers);
                },
                buf -> {
                    buf.readByte();
                    return new SnowDigLayersPayload(buf.readInt(), buf.readInt(), buf.readInt(), buf.readByte());
                });

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return ID;
        }
    }

    /** Client → server: shovel dig at a cell. */
    public record SnowShovelPayload(int x, int y, int z) implements class_8710 {
        public static final class_8710.class_9154<SnowShovelPayload> ID =
                new class_8710.class_9154<>(class_2960.method_60655("votiverp", "snowdig3"));
        public static final class_9139<class_2540, SnowShovelPayload> CODEC = class_8710.method_56484(
                (p, buf) -> {
                    buf.method_52997(1);
                    buf.method_53002(p.x);
                    buf.method_53002(p.y);
                    buf.method_53002(p.z);
                },
                buf -> {
                    buf.readByte();
                    return new SnowShovelPayload(buf.readInt(), buf.readInt(), buf.readInt());
                });

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return ID;
        }
    }

    private static final float DEEP_SNOW = 0.5f;     // depth from which a first dig takes half the layers
    private static final int HAND_TICKS = 10;        // hold ticks before a hand dig
    private static final int SWEEP_TICKS = 3;        // cooldown between digs
    private static final double STEP = 0.05;         // ray march granularity
    private static final float OUTLINE_LIFT = 0.01f; // lift the outline off the surface
    private static final float OUTLINE_PAD = 0.002f; // widen the outline past the cell edges
    /**
     * Sentinel for "no tick recorded". The code always checks for it before subtracting, because a
     * tick minus MIN_VALUE overflows. For example, 100 - NEVER wraps to -2147483548, which is
     * below SWEEP_TICKS and would read as a fresh dig.
     */
    private static final int NEVER = Integer.MIN_VALUE;

    private static int tx;
    private static int tz;
    private static int tLvl;
    /** Base height of the target column: level + top of a partial block there. */
    private static float tBase;
    /** tBase captured when the hold started. */
    private static float holdBase;

    public static void register() {
        PayloadTypeRegistry.playC2S().register(SnowDigPayload.ID, SnowDigPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(SnowDigLayersPayload.ID, SnowDigLayersPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(SnowShovelPayload.ID, SnowShovelPayload.CODEC);
        // The vanilla outline is skipped whenever ours is drawn.
        WorldRenderEvents.BEFORE_BLOCK_OUTLINE.register((ctx, hit) -> !drawOutline(ctx));
    }

    /**
     * March the view ray through the snow surface and record the first diggable cell in
     * tx/tz/tLvl/tBase. Shape-block cells are tested against the block's collision boxes first.
     */
    private static boolean find(class_310 mc, float tickDelta) {
        class_746 p = mc.field_1724;
        if (p == null || mc.field_1687 == null || mc.field_1761 == null) return false;
        if (!DaldelinWeatherConfig.snowField || WeatherRenderPipeline.builderMode) return false;
        if (p.method_7325() || !p.method_7294()) return false;
        if (mc.method_1560() != p) return false;
        if (p.method_31549().field_7477 && !creativeDigs(mc, p)) return false;
        // Only dig when the server accepts dig payloads.
        if (!ClientPlayNetworking.canSend(SnowDigPayload.ID)) return false;

        class_239 hr = mc.field_1765;
        if (hr instanceof class_3966) return false; // attacking a mob is never a dig
        if (FurnitureCompat.hasTarget()) return false; // furniture under the crosshair
        class_243 eye = p.method_5836(tickDelta);
        class_243 dir = p.method_5828(tickDelta);
        double reach = p.method_55754();
        // Reach is clipped to the vanilla hit, furniture and airships, so snow behind them is
        // never targeted.
        if (hr != null) reach = Math.min(reach, hr.method_17784().method_1022(eye));
        reach = Math.min(reach, FurnitureCompat.nearestHitDistance(eye, dir, reach));
        reach = Math.min(reach, AirshipsCompat.nearestShipHitDistance(mc, eye, tickDelta));

        // At 0.05 per step, a reach of 4.5 samples 90 points. CORNERS is rewritten by every
        // capCorners call, so it holds the target's corners only after this returns true.
        for (double t = STEP; t <= reach; t += STEP) {
            double x = eye.field_1352 + dir.field_1352 * t;
            double y = eye.field_1351 + dir.field_1351 * t;
            double z = eye.field_1350 + dir.field_1350 * t;
            int tbx = (int) Math.floor(x);
            int tbz = (int) Math.floor(z);
            int sh = shapeHit(mc, tbx, tbz, x, y, z);
            // 1 stops the march with a shape target. 0 stops it because snow was hit where digging
            // is refused. -1 falls through to the ground-surface test for this sample.
            if (sh == 1) return true;
            if (sh == 0) return false;
            float sy = SnowSurfaceRenderer.surfaceY(x, z);
            if (Float.isNaN(sy) || y > sy) continue;
            if (!SnowSurfaceRenderer.capCorners(tbx, tbz, CORNERS)) continue;

            // The lowest cap corner of this cell gives its block level.
            int lvl = (int) Math.floor(Math.min(Math.min(CORNERS[0], CORNERS[1]), Math.min(CORNERS[2], CORNERS[3]))
                    - 0.001f);
            // If the level block is air but the block under it is a partial block, target that one.
            class_2338 lbp = new class_2338(tbx, lvl, tbz);
            class_2680 lbs = mc.field_1687.method_8320(lbp);
            if (lbs.method_26215()) {
                class_2680 under = mc.field_1687.method_8320(new class_2338(tbx, lvl - 1, tbz));
                if (SnowFieldManager.partialTop(under) > 0) {
                    lvl--;
                    lbs = under;
                }
            }
            float base = lvl + SnowFieldManager.partialTop(lbs);
            if (y < base - STEP) continue; // below the snow's floor: keep marching
            if (!SnowFieldManager.canDigAt(tbx, tbz)) return false;
            tx = tbx;
            tz = tbz;
            tLvl = lvl;
            tBase = base;
            tShape = false;
            return true;
        }
        return false;
    }

    /**
     * Reused for every ray step instead of allocating a position per sample.
     */
    private static final class_2338.class_2339 SHAPE_POS = new class_2338.class_2339();

    /** How far above a shape block's top face the ray may still hit its snow. */
    private static final float SHAPE_REACH = 0.51f;

    private static boolean tShape;

    /**
     * Test the ray against the snow that sits on a shape block: its collision-box tops at (x,z)
     * plus the reach band above them.
     * @return 1 = snow hit and targeted, 0 = snow hit but digging is not allowed there,
     *         -1 = nothing on this cell.
     */
    private static int shapeHit(class_310 mc, int bx, int bz, double x, double y, double z) {
        int cell = SnowFieldManager.snowCell(mc.field_1687, bx, bz);
        if (cell == Integer.MIN_VALUE) return -1;
        int capLevel = cell - 1;
        // The ray must lie between the bottom of the shape block and 0.51 above its full-block
        // top. Otherwise this cell is not a shape hit.
        if (y < capLevel || y > capLevel + 1 + SHAPE_REACH) return -1;
        SHAPE_POS.method_10103(bx, capLevel, bz);
        class_2680 floor = mc.field_1687.method_8320(SHAPE_POS);
        if (!SnowFieldManager.isShapeBlock(floor)) return -1;
        if (SnowClimate.hot(BiomeCache.get(mc.field_1687, SHAPE_POS.method_10084()), SHAPE_POS.method_10084())) return -1;
        double fx = x - bx;
        double fy = y - capLevel;
        double fz = z - bz;
        // The -1 sentinel stays only if no collision box contains the ray point. The x/z test is
        // strict, so points on a box edge miss.
        float top = -1;
        for (class_238 b : floor.method_26220(mc.field_1687, SHAPE_POS).method_1090()) {
            if (fx > b.field_1323 && fx < b.field_1320 && fz > b.field_1321 && fz < b.field_1324
                    && fy >= b.field_1325 - STEP && fy <= b.field_1325 + SHAPE_REACH) {
                top = Math.max(top, (float) b.field_1325);
            }
        }
        if (top < 0) return -1;
        if (!SnowFieldManager.canDigAt(bx, bz)) return 0;
        tx = bx;
        tz = bz;
        tLvl = capLevel + 1;
        tBase = capLevel + top;
        tShape = true;
        // All four corners share one height, so the outline and crack top over a shape target is
        // flat.
        float hitBase = tBase + 0.255f;
        CORNERS[0] = hitBase; CORNERS[1] = hitBase; CORNERS[2] = hitBase; CORNERS[3] = hitBase;
        return 1;
    }

    /** 4-corner heights of a cell: the shape-hit plane for the targeted shape cell, cap quad otherwise. */
    private static boolean targetCorners(int bx, int bz, float[] out) {
        // For the targeted shape cell, the flat plane written by shapeHit is used instead of the
        // cap quad.
        if (tShape && bx == tx && bz == tz) {
            System.arraycopy(CORNERS, 0, out, 0, 4);
            return true;
        }
        return SnowSurfaceRenderer.capCorners(bx, bz, out);
    }

    /**
     * In creative, snow is dug only with a held item that can mine a snow layer; two items are
     * excluded outright.
     */
    private static boolean creativeDigs(class_310 mc, class_746 p) {
        class_1799 held = p.method_6047();
        // The two listed items never dig in creative. Any other held item must be able to mine a
        // default snow layer state.
        if (!held.method_31574(class_1802.field_8406) && !held.method_31574(class_1802.field_8251)) {
            return held.method_7909()
                    .method_7885(class_2246.field_10477.method_9564(), mc.field_1687, p.method_24515(), p);
        }
        return false;
    }

    private static boolean instant(class_746 p) {
        // Creative players and shovels dig on the first hit.
        return p.method_31549().field_7477
                || p.method_6047().method_7909() instanceof class_1821;
    }

    private static int pressTick = NEVER;
    private static final int PRESS_SWEEP_DELAY = 5;
    private static boolean keyWasDown;

    // ---------------- attack: click = single dig, hold = animated scrape --------------------

    private static int lastDigTick = NEVER;

    /** On the attack key press. Returns 1 if consumed, 0 = hold started, -1 = pass to vanilla. */
    public static int onAttack() {
        class_310 mc = class_310.method_1551();
        // Also recorded by trackPress, so both the attack path and held-key polling set the press
        // delay.
        pressTick = SnowFieldManager.clientTick();
        // A click during the dig cooldown is consumed even without a snow target when it aims at a
        // block, so it does not fall through to vanilla mining.
        boolean cooling = lastDigTick != NEVER && SnowFieldManager.clientTick() - lastDigTick < SWEEP_TICKS;
        // find also sets tx/tz/tLvl/tBase and CORNERS, which dig and the hold state read right
        // after.
        if (find(mc, 1.0f)) {
            mc.field_1724.method_6104(class_1268.field_5808);
            if (instant(mc.field_1724)) {
                // An instant click during the cooldown is still consumed, just without digging.
                if (!cooling) {
                    dig(mc);
                }
                return 1;
            }
            // Not instant: start the hold timer.
            holdX = tx;
            holdZ = tz;
            holdLvl = tLvl;
            holdBase = tBase;
            holdTicks = 0;
            return 0;
        }
        if (cooling && mc.field_1765 != null
                && mc.field_1765.method_17783() == class_239.class_240.field_1332) {
            return 1;
        }
        return -1;
    }

    private static int lastDugX = NEVER;
    private static int lastDugZ;
    private static boolean sweeping;

    /** Records the tick of each fresh attack-key press. */
    public static void trackPress() {
        class_310 mc = class_310.method_1551();
        boolean down = mc.field_1690.field_1886.method_1434();
        if (down && !keyWasDown) {
            pressTick = SnowFieldManager.clientTick();
        }
        keyWasDown = down;
    }

    public static boolean onBreaking(boolean keyDown) {
        class_310 mc = class_310.method_1551();
        if (!keyDown) {
            holdTicks = -1;
            // Key released: end the sweep.
            if (!mc.field_1690.field_1886.method_1434()) {
                lastDugX = NEVER;
                sweeping = false;
            }
            return false;
        }
        if (!find(mc, 1.0f)) {
            holdTicks = -1;
            // During a sweep, input over non-snow is still consumed and vanilla breaking is
            // cancelled, so sweeping never mines blocks.
            if (!sweeping) return false;
            // While sweeping, keep vanilla from breaking blocks.
            if (mc.field_1761.method_2923()) mc.field_1761.method_2925();
            return true;
        }
        // Stop any vanilla block breaking while snow is being dug.
        if (mc.field_1761.method_2923()) {
            mc.field_1761.method_2925();
        }
        int now = SnowFieldManager.clientTick();
        if (instant(mc.field_1724)) {
            // Instant digs fire once per newly targeted cell, after the press delay and the cooldown.
            boolean armed = sweeping || pressTick == NEVER || now - pressTick >= PRESS_SWEEP_DELAY;
            // A sweep never digs the last dug cell again, and it waits SWEEP_TICKS between digs.
            if (armed && (tx != lastDugX || tz != lastDugZ)
                    && (lastDigTick == NEVER || now - lastDigTick >= SWEEP_TICKS)) {
                mc.field_1724.method_6104(class_1268.field_5808);
                dig(mc);
            }
            // Consume the input even when nothing was dug this tick.
            return true;
        }
        // Restart the hold when the target cell changes.
        if (holdTicks < 0 || tx != holdX || tz != holdZ) {
            holdX = tx;
            holdZ = tz;
            holdLvl = tLvl;
            holdBase = tBase;
            holdTicks = 0;
        }
        holdTicks++;
        // Swing, sound and powder fire on hold ticks 1, 5 and 9, before the dig at tick 10.
        if (holdTicks % 4 == 1) {
            mc.field_1724.method_6104(class_1268.field_5808);
            mc.field_1687.method_8396(mc.field_1724, new class_2338(tx, tLvl, tz), class_3417.field_15040,
                    class_3419.field_15245, 0.25f, 0.5f);
            SnowPowderFx.hit(mc.field_1687, tx + 0.5, targetTop(), tz + 0.5);
        }
        if (holdTicks >= HAND_TICKS) {
            dig(mc);
            // Setting holdTicks to -1 makes the next tick restart the hold, so a held attack on
            // the same cell digs again every HAND_TICKS ticks.
            holdTicks = -1;
        }
        return true;
    }

    private static void dig(class_310 mc) {
        sweeping = true; // a completed dig starts the sweep for this hold
        // Shovels use their own payload.
        if (mc.field_1724.method_6047().method_7909() instanceof class_1821
                && ClientPlayNetworking.canSend(SnowShovelPayload.ID)) {
            // The local prediction runs before sending, so the surface changes without waiting for
            // the server.
            SnowFieldManager.predictShovel(mc.field_1687, tx, tz);
            ClientPlayNetworking.send(new SnowShovelPayload(tx, tLvl, tz));
            afterDig(mc);
            return;
        }
        // Remaining layers of the cell, out of 8. If dugLayers is already 8 or more, layers is 0
        // or less and the dig returns below without a cooldown, sound or powder.
        int layers = 8 - SnowFieldManager.dugLayers(tx, tz);
        // Deep, untouched ground snow is first dug down by half (4 layers).
        if (!tShape && SnowFieldManager.dugLayers(tx, tz) == 0 && depthAtTarget() >= DEEP_SNOW
                && ClientPlayNetworking.canSend(SnowDigLayersPayload.ID)) {
            layers = 4;
        }
        if (layers <= 0) return;
        // When the request covers all remaining layers, the whole column is dug with the column
        // payload. For example, with 3 layers already dug, 5 is requested, 5 >= 8 - 3, so
        // digColumn runs.
        if (layers >= 8 - SnowFieldManager.dugLayers(tx, tz)) {
            SnowFieldManager.digColumn(tx, tz);
            ClientPlayNetworking.send(new SnowDigPayload(tx, tLvl, tz));
        } else {
            SnowFieldManager.digLayers(tx, tz, layers);
            ClientPlayNetworking.send(new SnowDigLayersPayload(tx, tLvl, tz, layers));
        }
        afterDig(mc);
    }

    private static void afterDig(class_310 mc) {
        // Starts the SWEEP_TICKS cooldown checked by onAttack and onBreaking.
        lastDigTick = SnowFieldManager.clientTick();
        // Remember the dug cell so a sweep does not dig it again right away.
        lastDugX = tx;
        lastDugZ = tz;
        mc.field_1687.method_8396(mc.field_1724, new class_2338(tx, tLvl, tz), class_3417.field_15165,
                class_3419.field_15245, 1.0f, 0.8f);
        class_243 look = mc.field_1724.method_5828(1.0f);
        SnowPowderFx.cleanup(mc.field_1687, tx + 0.5, targetTop(), tz + 0.5, look.field_1352, look.field_1350,
                mc.field_1724.method_6047().method_7909() instanceof class_1821);
    }

    /** Mean snow depth of the target cell above its base. */
    private static float depthAtTarget() {
        // Valid only while CORNERS holds the current target's corners.
        return (CORNERS[0] + CORNERS[1] + CORNERS[2] + CORNERS[3]) * 0.25f - tBase;
    }

    private static float targetTop() {
        return Math.max(Math.max(CORNERS[0], CORNERS[1]), Math.max(CORNERS[2], CORNERS[3]));
    }

    // ---------------- rendering: outline and hold crack --------------------

    private static final float[] CORNERS = new float[4];

    // The cell being dug by a held attack.
    private static int holdX;
    private static int holdZ;
    private static int holdLvl;
    private static int holdTicks = -1;

    private static final float[] CRACK = new float[4];

    /**
     * Draws the dig target as a box whose top follows the slanted snow cap. Returns true when drawn,
     * which makes the vanilla outline skip.
     */
    private static boolean drawOutline(WorldRenderContext ctx) {
        // Cracks draw even when outlines are off or there is no target.
        drawCracks(ctx);
        if (!ctx.blockOutlines()) return false;
        class_310 mc = class_310.method_1551();
        // find runs every frame here with the partial tick, overwriting the target state that
        // attacks use.
        if (!find(mc, ctx.tickCounter().method_60637(true))) return false;
        // No cap corners for the target: nothing to draw.
        if (!targetCorners(tx, tz, CORNERS)) return false;

        class_4597 consumers = ctx.consumers();
        if (consumers == null) consumers = mc.method_22940().method_23000();
        class_4587 m = ctx.matrixStack() != null ? ctx.matrixStack() : new class_4587();
        class_4588 vc = consumers.getBuffer(class_1921.method_23594());
        class_4587.class_4665 e = m.method_23760();

        class_243 cam = ctx.camera().method_19326();
        // Camera-relative coordinates. The pad makes the box 1.004 wide.
        float minX = (float) (tx - cam.field_1352) - OUTLINE_PAD;
        float maxX = minX + 1 + 2 * OUTLINE_PAD;
        float minZ = (float) (tz - cam.field_1350) - OUTLINE_PAD;
        float maxZ = minZ + 1 + 2 * OUTLINE_PAD;
        float bY = (float) (tBase - cam.field_1351);
        float cy0 = (float) (CORNERS[0] - cam.field_1351) + OUTLINE_LIFT; // -X,-Z
        float cy1 = (float) (CORNERS[1] - cam.field_1351) + OUTLINE_LIFT; // +X,-Z
        float cy2 = (float) (CORNERS[2] - cam.field_1351) + OUTLINE_LIFT; // -X,+Z
        float cy3 = (float) (CORNERS[3] - cam.field_1351) + OUTLINE_LIFT; // +X,+Z

        // cap ring
        line(vc, e, minX, cy0, minZ, maxX, cy1, minZ);
        line(vc, e, maxX, cy1, minZ, maxX, cy3, maxZ);
        line(vc, e, maxX, cy3, maxZ, minX, cy2, maxZ);
        line(vc, e, minX, cy2, maxZ, minX, cy0, minZ);
        // axis-aligned footprint
        line(vc, e, minX, bY, minZ, maxX, bY, minZ);
        line(vc, e, maxX, bY, minZ, maxX, bY, maxZ);
        line(vc, e, maxX, bY, maxZ, minX, bY, maxZ);
        line(vc, e, minX, bY, maxZ, minX, bY, minZ);
        // corner struts
        line(vc, e, minX, bY, minZ, minX, cy0, minZ);
        line(vc, e, maxX, bY, minZ, maxX, cy1, minZ);
        line(vc, e, minX, bY, maxZ, minX, cy2, maxZ);
        line(vc, e, maxX, bY, maxZ, maxX, cy3, maxZ);
        return true;
    }

    private static void drawCracks(WorldRenderContext ctx) {
        if (holdTicks <= 0) return;
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null || !targetCorners(holdX, holdZ, CRACK)) return;

        // Crack stage 0..9 over the hold time.
        int stage = Math.min(9, (holdTicks * 10) / HAND_TICKS);
        class_243 cam = ctx.camera().method_19326();
        class_4587 m = ctx.matrixStack() != null ? ctx.matrixStack() : new class_4587();
        // The push here must be matched by the pop below, or the shared matrix stack is left
        // translated.
        m.method_22903();
        // Quads are built relative to the hold cell's base.
        m.method_22904(holdX - cam.field_1352, holdBase - cam.field_1351, holdZ - cam.field_1350);
        class_4587.class_4665 entry = m.method_23760();

        class_1921 layer = class_1088.field_21772.get(stage);
        class_4597.class_4598 consumers = mc.method_22940().method_23001();
        // Overlay consumer maps the crack texture onto the quads.
        class_4588 vc = new class_4583(consumers.getBuffer(layer), entry, 1.0f);
        int light = class_761.method_23794(mc.field_1687, new class_2338(holdX, holdLvl, holdZ));
        float pad = 0.002f;
        float a0 = CRACK[0] - holdBase + pad, a1 = CRACK[1] - holdBase + pad,
                a2 = CRACK[2] - holdBase + pad, a3 = CRACK[3] - holdBase + pad;
        // Side faces sit 0.002 outside the cell, and the top is 0.002 above the cap, to stay off
        // the snow faces.
        float q0 = 0 - pad, q1 = 1 + pad;
        // top then four side faces
        crackQuad(vc, entry, light, 0, 1, 0, 0, a0, 0, 0, a2, 1, 1, a3, 1, 1, a1, 0);
        crackQuad(vc, entry, light, 0, 0, -1, q1, 0, q0, q0, 0, q0, q0, a0, q0, q1, a1, q0);
        crackQuad(vc, entry, light, 0, 0, 1, q0, 0, q1, q1, 0, q1, q1, a3, q1, q0, a2, q1);
        crackQuad(vc, entry, light, -1, 0, 0, q0, 0, q0, q0, 0, q1, q0, a2, q1, q0, a0, q0);
        crackQuad(vc, entry, light, 1, 0, 0, q1, 0, q1, q1, 0, q0, q1, a1, q0, q1, a3, q1);

        m.method_22909();
        consumers.method_22994(layer);
    }

    /** One crack quad: four vertices sharing a normal. */
    private static void crackQuad(class_4588 vc, class_4587.class_4665 e, int light,
                                  float nx, float ny, float nz,
                                  float x0, float y0, float z0, float x1, float y1, float z1,
                                  float x2, float y2, float z2, float x3, float y3, float z3) {
        crackVertex(vc, e, light, nx, ny, nz, x0, y0, z0);
        crackVertex(vc, e, light, nx, ny, nz, x1, y1, z1);
        crackVertex(vc, e, light, nx, ny, nz, x2, y2, z2);
        crackVertex(vc, e, light, nx, ny, nz, x3, y3, z3);
    }

    private static void crackVertex(class_4588 vc, class_4587.class_4665 e, int light,
                                    float nx, float ny, float nz, float x, float y, float z) {
        vc.method_56824(e, x, y, z).method_39415(-1).method_22913(0, 0).method_22922(class_4608.field_21444)
                .method_60803(light).method_60831(e, nx, ny, nz);
    }

    private static void line(class_4588 vc, class_4587.class_4665 e,
                             float x1, float y1, float z1, float x2, float y2, float z2) {
        float dx = x2 - x1, dy = y2 - y1, dz = z2 - z1;
        float len = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Zero-length segments are skipped, since normalizing them would divide by zero.
        if (len < 1.0e-6f) return;
        dx /= len; dy /= len; dz /= len;
        // The normal is the segment direction.
        vc.method_56824(e, x1, y1, z1).method_22915(0, 0, 0, 0.4f).method_60831(e, dx, dy, dz);
        vc.method_56824(e, x2, y2, z2).method_22915(0, 0, 0, 0.4f).method_60831(e, dx, dy, dz);
    }
}
