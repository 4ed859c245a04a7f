/*
 * Holds the client-side state of a single tornado in static fields. applyServerState sets
 * position, movement and target parameters from a float array. Each tick call eases the live
 * parameters toward those targets, walks the position toward its target, follows the terrain
 * height, advances the spin angle, refreshes the cached horizontal camera distance, passes a wind
 * boost to WeatherManager and schedules layered wind sounds. The getters and the shake, tint,
 * inside and vortex helpers read what the last tick left behind. disable lets strength decay
 * through tick before stage returns to STAGE_NONE, while destroy clears it at once.
 */
package com.daldelin.weather.client.tornado;

import com.daldelin.weather.client.WeatherManager;
import com.daldelin.weather.client.cloud.CloudManager;
import com.daldelin.weather.client.util.HeightmapCache;

import net.minecraft.class_310;
import net.minecraft.class_3419;

public final class TornadoManager {

    /**
     * Stage values arrive as p[5] in applyServerState; tickSound scales its volume by stage and
     * gates its close layers on it.
     */
    public static final int STAGE_NONE = -1;
    public static final int STAGE_PREPARATION = 0;
    public static final int STAGE_FORMATION = 1;
    public static final int STAGE_TORNADO = 2;

    private TornadoManager() {}

    /**
     * Set by applyServerState and cleared by disable or destroy; while false, tick only decays
     * strength and the vortex helpers do nothing.
     */
    private static boolean active = false;
    private static int stage = STAGE_NONE;

    // world position
    private static float posX, posZ;
    /**
     * Destination the position walks toward in tick; moveSpeed is the largest step per tick, in
     * blocks.
     */
    private static float targetX, targetZ;
    private static float moveSpeed = 0f;

    /**
     * Eased toward the heightmap top minus 4 in tick; 64 holds only until the first accepted
     * reading.
     */
    private static float groundY = 64f;

    // current geometry params (smoothly interpolated)
    private static float baseRadius = 5f;
    private static float topRadius = 35f;
    private static float funnelHeight = 1.0f;

    // rendering
    private static float rotationSpeed = 3.0f;
    private static float debrisIntensity = 0.5f;
    private static float darkness = 0.5f;
    private static float lightningAttract = 0.5f;

    // gameplay
    private static float cloudDeformRad = 120f;
    private static float screenShakeRad = 60f;
    private static float tintStrength = 0.3f;

    /**
     * Live 0..1 scale that multiplies wind boost, sound volume, shake, tint and vortex force; it
     * trails tStrength by easing, and decays on its own while inactive.
     */
    private static float strength = 0f;

    // target geometry (server-sent, we lerp toward these)
    private static float tBaseRadius = 5f;
    private static float tTopRadius = 35f;
    private static float tFunnelHeight = 1.0f;
    private static float tRotationSpeed = 3.0f;
    private static float tDebrisIntensity = 0.5f;
    private static float tDarkness = 0.5f;
    private static float tLightningAttract = 0.5f;
    private static float tCloudDeformRad = 120f;
    private static float tScreenShakeRad = 60f;
    private static float tTintStrength = 0.3f;
    private static float tStrength = 0f;

    /**
     * Spin angle, advanced by rotationSpeed * 0.05 on every tick, active or not.
     */
    private static float rotation = 0f;

    /**
     * Horizontal camera distance, refreshed once per tick; it is Float.MAX_VALUE when field_1724
     * is null, which makes every distance check fail.
     */
    private static float cachedCamDist = Float.MAX_VALUE;

    private static boolean moving = false;
    /**
     * Each tick closes 2% of the remaining gap, so after 35 ticks about half of a gap is left
     * (0.98^35 ≈ 0.49).
     */
    private static final float LERP = 0.02f;

    public static void tick() {
        // While dissipating, the geometry fields stay frozen and strength shrinks by 7% per tick.
        // From 1.0 it falls under 0.002 after about 86 ticks, then snaps to zero and stage resets.
        if (!active) {
            strength *= 0.93f;
            if (strength < 0.002f) {
                strength = 0f;
                stage = STAGE_NONE;
            }
            rotation += rotationSpeed * 0.05f;
            // Keeps the angle bounded so float precision does not degrade over a long session. It
            // wraps at 100 whole turns, where every layer's angle (rotation * 0.15 * its speed) is
            // also a whole turn.
            if (rotation > 10000f) rotation = (float) (rotation % (Math.PI * 200));

            cachedCamDist = computeDistanceToCamera();
            // Clears any boost left over from the active state.
            WeatherManager.setTornadoWindBoost(0f);
            return;
        }

        // ── lerp geometry toward targets ──────────────────────────────────────
        baseRadius = lerp(baseRadius, tBaseRadius, LERP);
        topRadius = lerp(topRadius, tTopRadius, LERP);
        funnelHeight = lerp(funnelHeight, tFunnelHeight, LERP);
        rotationSpeed = lerp(rotationSpeed, tRotationSpeed, LERP);
        debrisIntensity = lerp(debrisIntensity, tDebrisIntensity, LERP);
        darkness = lerp(darkness, tDarkness, LERP);
        lightningAttract = lerp(lightningAttract, tLightningAttract, LERP);
        cloudDeformRad = lerp(cloudDeformRad, tCloudDeformRad, LERP);
        screenShakeRad = lerp(screenShakeRad, tScreenShakeRad, LERP);
        tintStrength = lerp(tintStrength, tTintStrength, LERP);
        strength = lerp(strength, tStrength, LERP);

        // Steps at most moveSpeed along the straight line to the target, and snaps once within 0.5
        // blocks, so it never overshoots. Example: 3 blocks left at moveSpeed 0.5 takes five
        // steps, then snaps on the next tick.
        if (moving && moveSpeed > 0) {
            float dx = targetX - posX, dz = targetZ - posZ;
            float dist = (float) Math.sqrt(dx * dx + dz * dz);
            if (dist > 0.5f) {
                float step = Math.min(moveSpeed, dist);
                posX += (dx / dist) * step;
                posZ += (dz / dist) * step;
            } else {
                posX = targetX;
                posZ = targetZ;
                moving = false;
            }
        }

        // ── ground height ─────────────────────────────────────────────────────
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 != null) {
            int bottomY = mc.field_1687.method_31607();
            // Reads the column top at the rounded position and lowers it by 4. Readings outside
            // (bottomY - 4, 250) are ignored, and groundY keeps its value.
            float targetGround = HeightmapCache.getTopY(Math.round(posX), Math.round(posZ)) - 4f;
            if (targetGround > bottomY - 4 && targetGround < 250) {
                // If groundY itself lies outside (bottomY, 250], it jumps to the reading;
                // otherwise it moves 4% of the way per tick.
                if (groundY <= bottomY || groundY > 250) {
                    groundY = targetGround; // out of range — snap
                } else {
                    groundY = lerp(groundY, targetGround, 0.04f);
                }
            }
        }

        rotation += rotationSpeed * 0.05f;
        if (rotation > 10000f) rotation = (float) (rotation % (Math.PI * 200));

        cachedCamDist = computeDistanceToCamera();

        // tell WeatherManager how much to bend wind toward us
        float camDist = cachedCamDist;
        float boost = 0f;
        // The boost grows linearly toward the axis inside cloudDeformRad. Example: a camera 30
        // blocks away with radius 120 and strength 1 gives (1 - 0.25) * 1.5 = 1.125.
        if (camDist < cloudDeformRad) {
            float proximity = 1f - camDist / cloudDeformRad;
            boost = proximity * 1.5f * strength;
        }
        WeatherManager.setTornadoWindBoost(boost);

        // Sounds are scheduled only on the active path, so no new wind layers start while
        // dissipating.
        tickSound();
    }

    // cooldowns
    private static int farCD = 0, midCD = 0, closeCD = 0, gustCD = 0;
    private static final int WIND_DURATION = 200;
    private static final int GUST_DURATION = 60;

    // distance thresholds
    private static final float DIST_FAR = 500f;
    private static final float DIST_MID = 250f;
    private static final float DIST_CLOSE = 80f;
    private static final float DIST_GUST = 120f;

    private static void tickSound() {
        if (farCD > 0) farCD--;
        if (midCD > 0) midCD--;
        if (closeCD > 0) closeCD--;
        if (gustCD > 0) gustCD--;

        class_310 mc = class_310.method_1551();
        // Both are needed: sounds are played through field_1687 at the coordinates of field_1724.
        if (mc.field_1687 == null || mc.field_1724 == null) return;

        float dist = distanceToCamera();
        // Uses the distance cached earlier in this tick. Beyond 600 blocks no layer plays, though
        // the cooldowns still count down.
        if (dist > 600f) return;

        // Any stage other than preparation or formation, STAGE_NONE included, plays at full stage
        // volume.
        float stageVol = stage == STAGE_PREPARATION ? 0.25f :
                stage == STAGE_FORMATION ? 0.6f : 1.0f;

        float px = (float) mc.field_1724.method_23317();
        float py = (float) mc.field_1724.method_23318();
        float pz = (float) mc.field_1724.method_23321();

        // far wind layer
        if (farCD <= 0 && dist < DIST_FAR) {
            // Volume fades linearly to zero at DIST_FAR. Example: at 125 blocks with strength 1 in
            // the tornado stage, 0.75 * 2.5 = 1.875, under the cap of 3. At 0.02 or less nothing
            // plays and the cooldown stays at zero, so it retries next tick.
            float vol = (1f - dist / DIST_FAR) * strength * stageVol * 2.5f;
            if (vol > 0.02f) {
                mc.field_1687.method_8486(px, py, pz,
                        TornadoSounds.WIND_FAR, class_3419.field_15256,
                        Math.min(vol, 3f), 0.95f, false);
                farCD = WIND_DURATION;
            }
        }

        // mid wind layer
        if (midCD <= 0 && dist < DIST_MID) {
            float vol = (1f - dist / DIST_MID) * strength * stageVol * 3f;
            if (vol > 0.02f) {
                mc.field_1687.method_8486(px, py, pz,
                        TornadoSounds.WIND_MID, class_3419.field_15256,
                        Math.min(vol, 3.5f), 0.90f, false);
                midCD = WIND_DURATION;
            }
        }

        // close wind
        if (closeCD <= 0 && dist < DIST_CLOSE && stage >= STAGE_FORMATION) {
            float vol = (1f - dist / DIST_CLOSE) * strength * stageVol * 4f;
            if (vol > 0.02f) {
                // Close wind comes from the tornado's column at the player's height, not from the
                // player's own position.
                mc.field_1687.method_8486(posX, py, posZ,
                        TornadoSounds.WIND_CLOSE, class_3419.field_15256,
                        Math.min(vol, 4f), 0.95f, false);
                closeCD = WIND_DURATION;
            }
        }

        // gust — random point near tornado
        if (gustCD <= 0 && dist < DIST_GUST && stage >= STAGE_FORMATION) {
            float vol = (1f - dist / DIST_GUST) * strength * stageVol * 2f;
            if (vol > 0.05f) {
                // The gust source lands at a random point in a square of side 2 * baseRadius
                // around the axis, within 5 blocks above or below the player, with pitch between
                // 0.8 and 1.2.
                mc.field_1687.method_8486(
                        posX + (float) (Math.random() - 0.5) * baseRadius * 2f,
                        py + (float) (Math.random() - 0.5) * 10f,
                        posZ + (float) (Math.random() - 0.5) * baseRadius * 2f,
                        TornadoSounds.GUST, class_3419.field_15256,
                        Math.min(vol, 2.5f), 0.8f + (float) Math.random() * 0.4f, false);
                gustCD = GUST_DURATION + (int) (Math.random() * 60);
            }
        }
    }


    /**
     * p is read by position: [0,1] current X/Z, [2,3] target X/Z, [4] speed, [5] stage, and
     * [6..15] the targets from base radius through tint strength. Missing trailing entries keep
     * their earlier values. A call counts as a first spawn when inactive or in STAGE_NONE, which
     * includes a restart during dissipation.
     */
    public static void applyServerState(float intensity, float[] p) {
        boolean firstSpawn = !active || stage == STAGE_NONE;

        active = true;
        // Clamped to 0..1: 1.4 becomes 1 and -0.2 becomes 0.
        tStrength = Math.max(0f, Math.min(1f, intensity));

        if (p.length >= 2) {
            if (firstSpawn) {
                posX = p[0];
                posZ = p[1];
            }
            // With fewer than four entries the target equals the sent position. On a first spawn
            // the target is reset to the position, so no motion starts until a later update.
            targetX = p.length >= 4 ? p[2] : p[0];
            targetZ = p.length >= 4 ? p[3] : p[1];
            if (firstSpawn) {
                targetX = posX;
                targetZ = posZ;
            }
        }
        // Scaled into a per-tick step: p[4] = 10 gives 0.5 blocks per tick. Without a fifth entry
        // the previous moveSpeed is kept.
        if (p.length >= 5) moveSpeed = p[4] * 0.05f;
        // When not moving, the sent position overrides the local one. While moving, later updates
        // change only the target, and tick walks there.
        if (p.length >= 2 && (firstSpawn || moveSpeed <= 0f)) {
            posX = p[0];
            posZ = p[1];
        }
        if (p.length >= 6) stage = (int) p[5];

        if (p.length >= 7) tBaseRadius = p[6];
        if (p.length >= 8) tTopRadius = p[7];
        if (p.length >= 9) tFunnelHeight = p[8];
        if (p.length >= 10) tRotationSpeed = p[9];
        if (p.length >= 11) tDebrisIntensity = p[10];
        if (p.length >= 12) tDarkness = p[11];
        if (p.length >= 13) tLightningAttract = p[12];
        if (p.length >= 14) tCloudDeformRad = p[13];
        if (p.length >= 15) tScreenShakeRad = p[14];
        if (p.length >= 16) tTintStrength = p[15];

        float dx = targetX - posX, dz = targetZ - posZ;
        // Walking starts only if the squared gap exceeds 0.1 (about 0.32 blocks) and the speed is
        // positive.
        moving = (dx * dx + dz * dz) > 0.1f && moveSpeed > 0f;

        // The live geometry and strength jump to their targets instead of easing in from stale
        // values. groundY snaps only when the heightmap reading lies strictly between bottomY and
        // 250.
        if (firstSpawn) {
            snapToTargets();
            // snap ground height too
            class_310 mc = class_310.method_1551();
            if (mc.field_1687 != null) {
                int h = HeightmapCache.getTopY(
                        Math.round(posX), Math.round(posZ));
                int bottomY = mc.field_1687.method_31607();
                if (h > bottomY && h < 250) groundY = h - 4f;
            }
        }
    }

    /**
     * Unlike destroy, this keeps stage, geometry and position so tick can fade the body out.
     */
    public static void disable() {
        active = false;
        tStrength = 0f;
        // body stays visually until fully dissipated (strength → 0 in tick)
    }

    private static void snapToTargets() {
        baseRadius = tBaseRadius;
        topRadius = tTopRadius;
        funnelHeight = tFunnelHeight;
        rotationSpeed = tRotationSpeed;
        debrisIntensity = tDebrisIntensity;
        darkness = tDarkness;
        lightningAttract = tLightningAttract;
        cloudDeformRad = tCloudDeformRad;
        screenShakeRad = tScreenShakeRad;
        tintStrength = tTintStrength;
        strength = tStrength;
    }

    private static float lerp(float a, float b, float t) {
        return a + (b - a) * t;
    }

    /**
     * True while enabled or still fading; isEnabled reports only the server flag.
     */
    public static boolean isActive() {
        return active || strength > 0.001f;
    }

    public static boolean isEnabled() {
        return active;
    } // true only while server says "on"

    public static int getStage() {
        return stage;
    }

    public static float getPosX() {
        return posX;
    }

    public static float getPosZ() {
        return posZ;
    }

    public static float getGroundY() {
        return groundY;
    }

    public static float getBaseRadius() {
        return baseRadius;
    }

    public static float getTopRadius() {
        return topRadius;
    }

    public static float getFunnelHeight() {
        return funnelHeight;
    }

    public static float getRotation() {
        return rotation;
    }

    public static float getRotationSpeed() {
        return rotationSpeed;
    }

    public static float getDebrisIntensity() {
        return debrisIntensity;
    }

    public static float getDarkness() {
        return darkness;
    }

    public static float getLightningAttraction() {
        return lightningAttract;
    }

    public static float getCloudDeformRadius() {
        return cloudDeformRad;
    }

    public static float getScreenShakeRadius() {
        return screenShakeRad;
    }

    public static float getTintStrength() {
        return tintStrength;
    }

    public static float getStrength() {
        return strength;
    }

    public static float getCloudHeight() {
        return CloudManager.getHeight();
    }

    public static float getFunnelTopY() {
        return getCloudHeight();
    }

    /**
     * Interpolates from cloud height down to groundY by funnelHeight. Example: top 192, ground 64
     * and funnelHeight 0.5 give 128; at 1 the base sits on groundY.
     */
    public static float getFunnelBaseY() {
        float top = getCloudHeight();
        return top - (top - groundY) * funnelHeight;
    }

    public static float distanceToCamera() {
        return cachedCamDist;
    }

    /**
     * Full opacity up to renderDist * 16 blocks and zero at 2.5 times that, falling as 1 - t^2 in
     * between. Example: renderDist 12 gives 192 and 480, and at 336 blocks t = 0.5, so the fade is
     * 0.75. Returns 1 when field_1690 is null.
     */
    public static float getDistanceFade() {
        class_310 mc = class_310.method_1551();
        if (mc.field_1690 == null) return 1.0f;

        int renderDist = mc.field_1690.method_42503().method_41753();
        float renderDistBlocks = renderDist * 16.0f;


        float dist = cachedCamDist;

        float fadeStart = renderDistBlocks * 1.0f;
        float fadeEnd = renderDistBlocks * 2.5f;

        if (dist <= fadeStart) return 1.0f;
        if (dist >= fadeEnd) return 0.0f;

        float t = (dist - fadeStart) / (fadeEnd - fadeStart);
        return 1.0f - t * t; // quadratic fade-out
    }

    /**
     * Measures distance in the X/Z plane only; height is ignored.
     */
    private static float computeDistanceToCamera() {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return Float.MAX_VALUE;
        float dx = posX - (float) mc.field_1724.method_23317();
        float dz = posZ - (float) mc.field_1724.method_23321();
        return (float) Math.sqrt(dx * dx + dz * dz);
    }

    /**
     * Linear falloff to zero at screenShakeRad, then halved, so at the axis with strength 1 the
     * shake is 0.5.
     */
    public static float getShakeIntensity() {
        if (!isActive() || screenShakeRad < 0.01f) return 0f;
        float dist = distanceToCamera();
        if (dist > screenShakeRad) return 0f;
        return (1f - dist / screenShakeRad) * strength * 0.5f;
    }

    /**
     * Non-zero only when the camera is within 5 blocks of the funnel's vertical span and
     * horizontally inside the radius at its height. That radius grows linearly from baseRadius at
     * the base to topRadius at the top. Example: base 5 and top 35 give radius 20 halfway up, and
     * standing 10 blocks from the axis there gives 0.5² * strength.
     */
    public static float getInsideIntensity() {
        if (!isActive() || strength < 0.01f) return 0f;
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return 0f;

        float camY = (float) mc.field_1724.method_23318();
        float baseY = getFunnelBaseY();
        float topY = getFunnelTopY();

        // Also prevents dividing by a near-zero funnel height, as when funnelHeight is close to 0.
        if (topY - baseY < 1f) return 0f;

        // must be within the funnel's vertical extent (roughly)
        if (camY < baseY - 5f || camY > topY + 5f) return 0f;

        // what fraction of the funnel height are we at?
        float heightFrac = Math.max(0f, Math.min(1f, (camY - baseY) / (topY - baseY)));

        // the funnel radius at this height
        float radiusAtH = baseRadius + (topRadius - baseRadius) * heightFrac;
        if (radiusAtH < 0.01f) return 0f;

        // horizontal distance from camera to funnel axis
        float dx = posX - (float) mc.field_1724.method_23317();
        float dz = posZ - (float) mc.field_1724.method_23321();
        float dist = (float) Math.sqrt(dx * dx + dz * dz);

        if (dist > radiusAtH) return 0f;

        // how deep inside horizontally (0 = at edge, 1 = at center axis)
        float proximity = 1f - (dist / radiusAtH);

        // quadratic gradient from edge to center
        return proximity * proximity * strength;
    }

    // ── screen tint, fading with distance ────────────────────────────────────
    public static float getTintAlpha() {
        if (!isActive()) return 0f;

        float maxDist = screenShakeRad * 1.2f;
        if (maxDist < 0.01f) return 0f;

        float dist = distanceToCamera();
        if (dist > maxDist) return 0f;

        float proximity = 1f - (dist / maxDist);

        proximity = proximity * proximity;

        return proximity * tintStrength * strength;
    }

    // ── Vortex compute ───────────────────────────────────────────────────────
    public static void applyVortex(float[] arr, int px, int py, int pz, int vx, int vy, int vz) {
        if (!active || strength < 0.01f) return;

        float dx = posX - arr[px];
        float dz = posZ - arr[pz];
        float distSq = dx * dx + dz * dz;

        float maxR = cloudDeformRad;
        if (distSq > maxR * maxR || distSq < 1f) return;

        float dist = (float) Math.sqrt(distSq);
        float falloff = 1f - dist / maxR;
        falloff *= falloff;

        float force = strength * falloff * rotationSpeed * 0.06f;

        // (nx, nz) points from the entry toward the axis, so the 2.5 term pulls inward, while
        // (-nz, nx) is the perpendicular that spins it.
        float nx = dx / dist, nz = dz / dist;
        arr[vx] += (-nz * force) * 2.0f + (nx * force) * 2.5f; // tangential + radial push
        arr[vz] += (nx * force) * 2.0f + (nz * force) * 2.5f;
        arr[vy] += force * 0.6f; // updraft
    }

    /**
     * Same falloff and skips as applyVortex, but it shifts the position slots directly, with a
     * smaller factor (0.022) and a weaker lift.
     */
    public static void applyVortexDirect(float[] arr, int px, int py, int pz) {
        if (!active || strength < 0.01f) return;

        float dx = posX - arr[px];
        float dz = posZ - arr[pz];
        float distSq = dx * dx + dz * dz;

        float maxR = cloudDeformRad;
        if (distSq > maxR * maxR || distSq < 1f) return;

        float dist = (float) Math.sqrt(distSq);
        float falloff = 1f - dist / maxR;
        falloff *= falloff;

        float force = strength * falloff * rotationSpeed * 0.022f;

        float nx = dx / dist, nz = dz / dist;
        arr[px] += (-nz * force) * 2.0f + (nx * force) * 2.5f;
        arr[pz] += (nx * force) * 2.0f + (nz * force) * 2.5f;
        arr[py] += force * 0.15f; // gentle updraft
    }

    /**
     * Immediate reset with no fade. Position, geometry and moveSpeed keep their values, and the
     * next applyServerState counts as a first spawn.
     */
    public static void destroy() {
        active = false;
        strength = 0f;
        tStrength = 0f;
        stage = STAGE_NONE;
        rotation = 0f;
        moving = false;
        gustCD = closeCD = midCD = farCD = 0;
    }
}
