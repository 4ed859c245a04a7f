/*
 * Keeps a pool of at most 250 blizzard particles in one flat float array, advances them on the CPU
 * once per tick() and packs them each frame in render() into an 8-float-per-instance buffer for
 * instanced drawing. tick() first ages, moves and culls the live particles (by age, by distance
 * from field_1724's position, and by heightmap cover), then spawns flakes, rising particles and
 * vortex groups around that position while the blizzard particle intensity is above zero. Live
 * particles occupy slots 0 to count-1, and removal swaps the last one in, so slot order is not
 * kept. render() lazily creates the shader and the renderer, and destroy() frees both and empties
 * the pool. All state is static and shared across these calls.
 */
package com.daldelin.weather.client.blizzard;

import com.mojang.blaze3d.systems.RenderSystem;
import com.daldelin.weather.client.WeatherManager;
import com.daldelin.weather.client.render.InstancedParticleRenderer;
import com.daldelin.weather.client.render.ShaderProgram;
import com.daldelin.weather.client.render.WeatherRenderPipeline;
import com.daldelin.weather.client.tornado.TornadoManager;
import com.daldelin.weather.client.util.FastMath;
import com.daldelin.weather.client.util.HeightmapCache;

import java.util.SplittableRandom;

import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_310;

/**
 * GPU-instanced particle system for the blizzard.
 * <p>
 * CPU simulates physics (wind push, roof culling, age/death),
 * GPU draws billboards with interpolated positions.
 */
public final class BlizzardParticleSystem {

   // ================================================================
   // PARTICLE ARRAY — 20 floats per particle
   //
   //   0:  pos_x        9:  prev_pos_x
   //   1:  pos_y        10: prev_pos_y
   //   2:  pos_z        11: prev_pos_z
   //   3:  vel_x        12: type  (0=flake, 1=rising, 2=vortex)
   //   4:  vel_y        13: rotation
   //   5:  vel_z        14: rot_speed
   //   6:  age          15: alpha
   //   7:  max_age      16: vortex_cx
   //   8:  scale        17: vortex_cy
   //                    18: vortex_cz
   //                    19: vortex_phase
   // ================================================================
   private static final int MAX = 250;
   /**
    * Stride of one particle record: slot i starts at i * PF, so particle 3 begins at index 60.
    */
   private static final int PF = 20;
   private static final int PX = 0, PY = 1, PZ = 2;
   private static final int VX = 3, VY = 4, VZ = 5;
   private static final int AGE = 6, MAX_AGE = 7, SCALE = 8;
   private static final int PREV_X = 9, PREV_Y = 10, PREV_Z = 11;
   private static final int TYPE = 12, ROTATION = 13, ROT_SPEED = 14;
   private static final int ALPHA = 15;
   private static final int VORTEX_CX = 16, VORTEX_CY = 17, VORTEX_CZ = 18;
   private static final int VORTEX_PHASE = 19;
   /**
    * The eight floats are interpolated x, y, z, normalized age, scale, type, rotation and alpha,
    * matching the 3,1,1,1,1,1 attribute sizes passed to initGL.
    */
   private static final int IF = 8; // instance floats for GPU

   /**
    * Only the first count * PF entries are live; later slots keep stale data from removed
    * particles until a spawn overwrites them.
    */
   private static final float[] particles = new float[MAX * PF];
   /**
    * Rebuilt on every render call from the live particles; it is sized for the full pool, so
    * filling it cannot run past its end.
    */
   private static final float[] gpuBuf = new float[MAX * IF];
   /**
    * Number of live particles; the spawn loops and compact() keep it between 0 and MAX.
    */
   private static int count = 0;

   private static InstancedParticleRenderer renderer;
   private static ShaderProgram shader;

   /**
    * Counts down to the next spawn batch; each batch resets it to 1, so a batch runs on every tick
    * that gets past the intensity check.
    */
   private static int spawnCooldown = 0;
   /**
    * Counts down only on ticks with positive particle intensity, so the first periodic vortex
    * group appears after 300 such ticks.
    */
   private static int vortexCooldown = 300;

   private static final SplittableRandom RAND = new SplittableRandom();
   private static final class_2338.class_2339 MPOS = new class_2338.class_2339();

   private BlizzardParticleSystem() {
   }

   // ================================================================
   // TICK
   // ================================================================

   public static void tick() {
      // Nothing is simulated until field_1687 and field_1724 are both set; the spawn and cull
      // centre is read from field_1724 below.
      class_310 mc = class_310.method_1551();
      if (mc.field_1687 == null || mc.field_1724 == null)
         return;

      float windSpeed = WeatherManager.getWindSpeed();
      // Every particle type multiplies this by the wind direction, so zero wind speed stops all
      // horizontal drift, including the drift of vortex centres.
      float effSpeed = BlizzardManager.getEffectiveSpeed() * windSpeed;
      float windX = WeatherManager.getWindDirX();
      float windZ = WeatherManager.getWindDirZ();

      double camX = mc.field_1724.method_23317();
      double camY = mc.field_1724.method_23320();
      double camZ = mc.field_1724.method_23321();

      // Update existing particles
      for (int i = count - 1; i >= 0; i--) {
         // Walking from the top down lets compact(i) move the last particle into slot i without
         // skipping any, because that particle was already updated this tick.
         int b = i * PF;

         // Store previous position for interpolation
         particles[b + PREV_X] = particles[b + PX];
         particles[b + PREV_Y] = particles[b + PY];
         particles[b + PREV_Z] = particles[b + PZ];

         // A particle is removed on the tick its age reaches MAX_AGE; a flake with max age 8 is
         // drawn at ages 0 through 7.
         particles[b + AGE] += 1f;
         if (particles[b + AGE] >= particles[b + MAX_AGE]) {
            compact(i);
            continue;
         }

         // The type is stored as a float inside the shared array and is cast back here.
         int type = (int) particles[b + TYPE];

         if (type == 0) {
            // FLAKE — horizontal drift + gentle settling
            float age = particles[b + AGE];
            // Velocity is recomputed from the wind on each tick and scaled by 0.05 when applied;
            // windX 1 and effSpeed 0.4 give VX 10 and a step of 0.5 blocks.
            float speedMult = 25f;

            particles[b + VX] = windX * effSpeed * speedMult;
            particles[b + VZ] = windZ * effSpeed * speedMult;
            // VY swings between -0.45 and 0.15, so flakes briefly lift; after the 0.05 scale that
            // is at most about 0.02 blocks per tick.
            particles[b + VY] = -0.15f + FastMath.sin(age * 0.8f) * 0.3f;

            // Subtle lateral flutter
            float wobbleX = FastMath.sin(age * 0.7f) * 0.04f
                  + FastMath.sin(age * 1.9f) * 0.02f;
            float wobbleZ = FastMath.cos(age * 0.9f) * 0.03f
                  + FastMath.cos(age * 2.3f) * 0.015f;

            // The wobble is added straight to the position, without the 0.05 scale.
            particles[b + PX] += particles[b + VX] * 0.05f + wobbleX;
            particles[b + PY] += particles[b + VY] * 0.05f;
            particles[b + PZ] += particles[b + VZ] * 0.05f + wobbleZ;

         } else if (type == 1) {
            // RISING — wind-driven particle with a sideways spiral
            float speedMult = 18f;

            particles[b + VX] = windX * effSpeed * speedMult;
            particles[b + VZ] = windZ * effSpeed * speedMult;

            float age = particles[b + AGE];
            // Vertical: steady descent with slow oscillation
            particles[b + VY] = -0.3f + FastMath.sin(age * 0.4f) * 0.25f;

            // Horizontal wobble perpendicular to wind
            float perpX = -windZ;
            float perpZ = windX;
            float spiral = FastMath.sin(age * 0.5f) * 0.06f;

            particles[b + PX] += particles[b + VX] * 0.05f + perpX * spiral;
            particles[b + PY] += particles[b + VY] * 0.05f;
            particles[b + PZ] += particles[b + VZ] * 0.05f + perpZ * spiral;

            particles[b + ROTATION] += particles[b + ROT_SPEED] * 0.4f;

         } else {
            // VORTEX — tight orbital spiral around center, center drifts downwind
            particles[b + VORTEX_CX] += windX * effSpeed * 14f * 0.05f;
            // The centre moves 14 * 0.05 = 0.7 blocks per tick per unit of wind direction times
            // effSpeed; the position below is set from the centre, not integrated from VX/VY/VZ.
            particles[b + VORTEX_CZ] += windZ * effSpeed * 14f * 0.05f;

            float age = particles[b + AGE];

            // Breathing radius: 0.7–2.3
            float radius = 1.5f + FastMath.sin(age * 0.1f) * 0.8f;

            // Angular speed is 0.5 rad per tick, so one orbit takes about 12.6 ticks.
            particles[b + PX] = particles[b + VORTEX_CX] +
                  FastMath.cos(age * 0.5f + particles[b + VORTEX_PHASE]) * radius;
            particles[b + PZ] = particles[b + VORTEX_CZ] +
                  FastMath.sin(age * 0.5f + particles[b + VORTEX_PHASE]) * radius;

            // Vertical: follows center with bounce
            particles[b + PY] = particles[b + VORTEX_CY] +
                  FastMath.sin(age * 0.25f) * 0.8f;

            // Rotation
            particles[b + ROTATION] += particles[b + ROT_SPEED] * 0.3f;
         }

         // Apply tornado vortex pull
         TornadoManager.applyVortex(particles, b + PX, b + PY, b + PZ, b + VX, b + VY, b + VZ);

         // Despawn if more than 35 blocks from the camera
         double dx = particles[b + PX] - camX;
         // Squared distance is compared against 35 * 35 = 1225, so no square root is needed.
         double dy = particles[b + PY] - camY;
         double dz = particles[b + PZ] - camZ;
         if (dx * dx + dy * dy + dz * dz > 35.0 * 35.0) {
            compact(i);
            continue;
         }

         // Despawn if under cover (surface above the particle)
         int roofY = HeightmapCache.getTopY((int) Math.floor(particles[b + PX]), (int) Math.floor(particles[b + PZ]));
         // A particle survives only if the heightmap top of its column is at most one block above
         // it: roofY 70 removes one at y 68.5 but keeps one at y 69.
         if (roofY > particles[b + PY] + 1) {
            compact(i);
         }
      }

      // Spawn new particles
      if (BlizzardManager.getParticleIntensity() <= 0f)
         return;

      // Periodic vortex spawner
      vortexCooldown--;
      if (vortexCooldown <= 0) {
         // nextInt(301) gives 0 to 300, so the delay is 300 to 600 ticks.
         vortexCooldown = 300 + RAND.nextInt(301); // 15-30 seconds

         float windAngle = WeatherManager.getWindAngle();
         // The angle points opposite the wind angle (plus pi) with up to 0.7 rad of jitter either
         // way; the centre is 12 to 18 blocks out, from 2 below to 4 above the player's height.
         float spawnAngle = windAngle + (float) Math.PI + (RAND.nextFloat() - 0.5f) * 1.4f;
         float dist = 12f + RAND.nextFloat() * 6f;

         double vcx = camX + Math.cos(spawnAngle) * dist;
         double vcy = camY - 2 + RAND.nextFloat() * 6f;
         double vcz = camZ + Math.sin(spawnAngle) * dist;

         // spawnVortex may add nothing if the chosen column is covered.
         spawnVortex(mc, vcx, vcy, vcz);
      }

      spawnCooldown--;
      if (spawnCooldown <= 0) {
         spawnCooldown = 1;
         boolean onGust = BlizzardManager.getGustIntensity() > 0.3f;
         // A gust spawns 15 to 24 particles per batch, otherwise 8 to 13.
         int toSpawn = onGust ? (15 + RAND.nextInt(10)) : (8 + RAND.nextInt(6));

         // Gust-vortex link in storms
         if (onGust && BlizzardManager.getIntensity() > 0.7f) {
            // On each batch during a gust with intensity above 0.7, a closer vortex group (8 to 16
            // blocks away) is spawned and the periodic timer is pushed out to 600 to 1200 ticks.
            float windAngle = WeatherManager.getWindAngle();
            float spawnAngle = windAngle + (float) Math.PI + (RAND.nextFloat() - 0.5f) * 1.4f;
            float dist = 8f + RAND.nextFloat() * 8f;

            double vcx = camX + Math.cos(spawnAngle) * dist;
            double vcy = camY - 2 + RAND.nextFloat() * 6f;
            double vcz = camZ + Math.sin(spawnAngle) * dist;

            spawnVortex(mc, vcx, vcy, vcz);
            vortexCooldown = 600 + RAND.nextInt(601); // 30-60 seconds
         }

         // Requests stop at MAX; spawnParticle can also return without adding anything when its
         // spot is covered, so fewer than toSpawn may appear.
         for (int s = 0; s < toSpawn && count < MAX; s++) {
            spawnParticle(mc, camX, camY, camZ);
         }
      }
   }

   /**
    * Places one particle at a random angle, 3 to 18 blocks out horizontally and 3 below to 5 above
    * the given point, and rejects covered spots with the same one-block rule as tick(). It writes
    * slot count directly, so callers must ensure count < MAX.
    */
   private static void spawnParticle(class_310 mc,
         double camX, double camY, double camZ) {
      float spawnAngle = RAND.nextFloat() * 6.283f;
      float dist = 3f + RAND.nextFloat() * 15f;
      float spawnX = (float) camX + FastMath.cos(spawnAngle) * dist;
      float spawnZ = (float) camZ + FastMath.sin(spawnAngle) * dist;
      float spawnY = (float) camY - 3f + RAND.nextFloat() * 8f;

      int topY = HeightmapCache.getTopY((int) Math.floor(spawnX), (int) Math.floor(spawnZ));
      if (topY > spawnY + 1)
         return;

      // 70% flakes, 25% rising, 5% vortex
      float roll = RAND.nextFloat();
      int type = roll < 0.7f ? 0 : (roll < 0.95f ? 1 : 2);

      int b = count * PF;
      particles[b + PX] = spawnX;
      particles[b + PY] = spawnY;
      particles[b + PZ] = spawnZ;

      // Zero velocities only seed the first frame; tick() overwrites VX/VY/VZ for flakes and
      // rising particles.
      particles[b + VX] = 0f;
      particles[b + VY] = 0f;
      particles[b + VZ] = 0f;
      particles[b + AGE] = 0f;
      particles[b + PREV_X] = spawnX;
      particles[b + PREV_Y] = spawnY;
      particles[b + PREV_Z] = spawnZ;
      particles[b + TYPE] = type;
      particles[b + ROTATION] = RAND.nextFloat() * 6.28f;
      particles[b + ROT_SPEED] = 0.5f + RAND.nextFloat() * 1.0f;

      if (type == 0) {
         particles[b + SCALE] = 0.05f + RAND.nextFloat() * 0.07f;
         particles[b + ALPHA] = 0.6f + RAND.nextFloat() * 0.3f;
         particles[b + MAX_AGE] = 8f + RAND.nextInt(12); // 8–19 ticks
      } else if (type == 1) {
         particles[b + SCALE] = 0.10f + RAND.nextFloat() * 0.10f;
         particles[b + ALPHA] = 0.6f + RAND.nextFloat() * 0.3f;
         // Rising particles live 10 to 24 ticks.
         particles[b + MAX_AGE] = 10f + RAND.nextInt(15);
      } else {
         // Vortex (rare, via normal spawn)
         particles[b + SCALE] = 0.07f + RAND.nextFloat() * 0.08f;
         particles[b + ALPHA] = 0.6f + RAND.nextFloat() * 0.2f;
         // Lives 15 to 34 ticks; it starts at its own centre, so its first tick moves it out onto
         // the orbit.
         particles[b + MAX_AGE] = 15f + RAND.nextInt(20);
         particles[b + VORTEX_CX] = spawnX;
         particles[b + VORTEX_CY] = spawnY;
         particles[b + VORTEX_CZ] = spawnZ;
         particles[b + VORTEX_PHASE] = RAND.nextFloat() * 6.28f;
      }

      count++;
   }

   /**
    * Adds 3 to 5 type-2 particles around one centre, with phases 1.2 rad apart and starting radii
    * of 1 to 2 blocks. It adds none if the centre's column top is more than one block above cy,
    * and the group is cut short when the pool fills.
    */
   private static void spawnVortex(class_310 mc,
         double cx, double cy, double cz) {
      int topY = HeightmapCache.getTopY((int) Math.floor(cx), (int) Math.floor(cz));
      if (topY > cy + 1.0)
         return;

      int groupSize = 3 + RAND.nextInt(3); // 3–5 particles
      for (int k = 0; k < groupSize && count < MAX; k++) {
         int b = count * PF;
         // For k = 0 to 4 the phases are 0, 1.2, 2.4, 3.6 and 4.8 rad.
         float phase = k * 1.2f;
         float radius = 1f + RAND.nextFloat() * 1f;

         particles[b + PX] = (float) cx + FastMath.cos(phase) * radius;
         particles[b + PY] = (float) cy;
         particles[b + PZ] = (float) cz + FastMath.sin(phase) * radius;
         particles[b + VX] = 0f;
         particles[b + VY] = 0f;
         particles[b + VZ] = 0f;
         particles[b + AGE] = 0f;
         // 60–100 ticks = ~3-5 seconds
         particles[b + MAX_AGE] = 60f + RAND.nextInt(41);
         particles[b + SCALE] = 0.04f + RAND.nextFloat() * 0.06f;
         particles[b + PREV_X] = particles[b + PX];
         particles[b + PREV_Y] = particles[b + PY];
         particles[b + PREV_Z] = particles[b + PZ];
         particles[b + TYPE] = 2f;
         particles[b + ROTATION] = RAND.nextFloat() * 6.28f;
         particles[b + ROT_SPEED] = 0.5f + RAND.nextFloat() * 1.0f;
         // Alpha is 0.3 to 0.5, lower than the 0.6 to 0.8 that spawnParticle gives its vortex
         // particles.
         particles[b + ALPHA] = 0.3f + RAND.nextFloat() * 0.2f;

         particles[b + VORTEX_CX] = (float) cx;
         particles[b + VORTEX_CY] = (float) cy;
         particles[b + VORTEX_CZ] = (float) cz;
         // The stored phase offsets this particle's angle in tick(), so the members of a group
         // stay spread around the centre.
         particles[b + VORTEX_PHASE] = phase;

         count++;
      }
   }

   // Removes a particle by moving the last one into its slot
   private static void compact(int index) {
      // Copies the last particle's 20 floats over the removed slot; when the removed slot is
      // already the last one, decrementing count is enough.
      if (index < count - 1) {
         System.arraycopy(particles, (count - 1) * PF,
               particles, index * PF, PF);
      }
      count--;
   }

   // ================================================================
   // RENDER
   // ================================================================

   public static void render(WorldRenderContext context) {
      if (count == 0)
         return;

      class_310 mc = class_310.method_1551();
      if (mc.field_1687 == null)
         return;

      // Init shader (instanced attribute names)
      if (shader == null) {
         // If loading returns null, this frame is skipped and loading is tried again on the next
         // call.
         shader = ShaderProgram.load(
               "assets/votiveweather/shaders/blizzard_particle.vsh",
               "assets/votiveweather/shaders/blizzard_particle.fsh",
               "in_vertex",
               "in_pos", "in_ageNorm", "in_scale", "in_type", "in_rotation", "in_alpha");
         if (shader == null)
            return;
      }

      // Init renderer
      if (renderer == null) {
         // Created once with IF floats per instance; the attribute sizes must add up to IF.
         renderer = new InstancedParticleRenderer(IF);
         renderer.initGL(3, 1, 1, 1, 1, 1);
      }

      // Fill GPU buffer with interpolated positions
      float tickDelta = context.tickCounter().method_60637(true);
      // tickDelta blends the previous and current positions: prev 10, pos 11 and tickDelta 0.25
      // give 10.25.
      int gpuCount = 0;
      for (int i = 0; i < count; i++) {
         int b = i * PF;
         int o = gpuCount * IF;

         // interpolated world position
         gpuBuf[o] = particles[b + PREV_X] + (particles[b + PX] - particles[b + PREV_X]) * tickDelta;
         gpuBuf[o + 1] = particles[b + PREV_Y] + (particles[b + PY] - particles[b + PREV_Y]) * tickDelta;
         gpuBuf[o + 2] = particles[b + PREV_Z] + (particles[b + PZ] - particles[b + PREV_Z]) * tickDelta;
         // Stays below 1 because particles whose age reaches MAX_AGE are removed in tick(), and
         // MAX_AGE is at least 8, so there is no division by zero.
         gpuBuf[o + 3] = particles[b + AGE] / particles[b + MAX_AGE]; // normalize age
         gpuBuf[o + 4] = particles[b + SCALE];
         gpuBuf[o + 5] = particles[b + TYPE];
         gpuBuf[o + 6] = particles[b + ROTATION];
         gpuBuf[o + 7] = particles[b + ALPHA];
         gpuCount++;
      }

      // Get camera position
      class_243 cam = context.camera().method_19326();

      // GL state
      RenderSystem.enableDepthTest();
      // Depth testing stays on but depth writes are off, so the translucent billboards do not hide
      // one another; culling is off so they show from either side.
      RenderSystem.depthMask(false);
      RenderSystem.enableBlend();
      RenderSystem.defaultBlendFunc();
      RenderSystem.disableCull();

      // Upload uniforms from shared pipeline data
      shader.use();
      // Camera vectors, MVP and sky brightness are read as WeatherRenderPipeline last stored them.
      shader.setMatrix4("u_mvp", WeatherRenderPipeline.sharedMVP);
      shader.setVec3("u_camera_pos", (float) cam.field_1352, (float) cam.field_1351, (float) cam.field_1350);
      shader.setVec3("u_camera_right",
            WeatherRenderPipeline.camRightX, WeatherRenderPipeline.camRightY, WeatherRenderPipeline.camRightZ);
      shader.setVec3("u_camera_up",
            WeatherRenderPipeline.camUpX, WeatherRenderPipeline.camUpY, WeatherRenderPipeline.camUpZ);
      shader.setFloat("u_sky_brightness", WeatherRenderPipeline.skyBrightness);

      // Upload and draw
      renderer.upload(gpuBuf, gpuCount);
      renderer.draw();
   }

   /**
    * Frees GL resources and drops all particles; the next render re-creates the shader and
    * renderer, while the spawn cooldowns keep their values.
    */
   public static void destroy() {
      if (renderer != null) {
         renderer.destroy();
         renderer = null;
      }
      if (shader != null) {
         shader.destroy();
         shader = null;
      }
      // Zeroing count alone discards every particle, since slots at or past count are never read.
      count = 0;
   }
}
