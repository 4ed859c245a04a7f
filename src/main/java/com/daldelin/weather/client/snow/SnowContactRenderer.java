package com.daldelin.weather.client.snow;

import com.mojang.blaze3d.systems.RenderSystem;
import com.daldelin.weather.client.config.DaldelinWeatherConfig;
import com.daldelin.weather.client.render.InstancedParticleRenderer;
import com.daldelin.weather.client.render.ShaderProgram;
import com.daldelin.weather.client.render.TemporalDepthSampling;
import com.daldelin.weather.client.render.WeatherRenderPipeline;

import it.unimi.dsi.fastutil.ints.Int2FloatOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;

import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_572;
import net.minecraft.class_897;
import net.minecraft.class_922;

import org.lwjgl.opengl.GL11;

/**
 * Draws contact marks where living entities meet the snow surface: one per
 * leg for bipeds, a ring under everything else. Depth tested, no depth write.
 */
public final class SnowContactRenderer
{
	private SnowContactRenderer() {}

	// Two triangles of a unit quad in the xz plane; everything else is
	// per-instance data.
	private static final float[] FLAT_QUAD = {-.5f, 0f, -.5f, .5f, 0f, -.5f, -.5f, 0f, .5f, .5f, 0f, -.5f, .5f, 0f, .5f, -.5f, 0f, .5f};

	private static final int PF = 7;
	private static final int MAX = 256;
	// Entities farther than this horizontally from the camera get no mark.
	private static final float RANGE = 32f;
	// Height of the mark above the snow surface.
	private static final float LIFT = 0.012f;
	// Foot depth below the surface at which a leg mark reaches full strength.
	private static final float LEG_FULL_DEPTH = 0.12f;

	// Leg mark radius as a multiple of the pose's half width.
	private static final float LEG_RADIUS = 2.6f;

	private static final float[] gpu = new float[MAX * PF];
	private static final Int2FloatOpenHashMap strength = new Int2FloatOpenHashMap();
	private static final IntOpenHashSet seen = new IntOpenHashSet();
	private static InstancedParticleRenderer renderer;
	private static ShaderProgram shader;
	private static boolean shaderFailed;

	public static void render(WorldRenderContext context)
	{
		class_310 mc = class_310.method_1551();
		if (mc.field_1687 == null || !DaldelinWeatherConfig.snowField)
		{
			// Clearing strengths here stops rings resuming from stale values when snow comes back.
			SnowLegs.active = false;
			strength.clear();
			return;
		}
		SnowLegs.active = SnowFieldManager.isActive();
		int n = collect(mc, context);
		// After a failed load the shader is not retried until destroy resets the flag.
		if (n == 0 || shaderFailed) return;
		if (shader == null)
		{
			shader = ShaderProgram.load(
				"assets/votiveweather/shaders/snow_contact.vsh",
				"assets/votiveweather/shaders/snow_contact.fsh",
				"in_vertex", "in_center", "in_radius", "in_strength", "in_slopeX",
				"in_slopeZ"
			);
			if (shader == null)
			{
				shaderFailed = true;
				return;
			}
		}
		if (renderer == null)
		{
			renderer = new InstancedParticleRenderer(PF, FLAT_QUAD);
			// Instance layout: center 3, radius, strength, slope x, slope z, 7 floats in the same
			// order put writes them.
			renderer.initGL(3, 1, 1, 1, 1);
		}
		renderer.upload(gpu, n);

		class_243 cam = context.camera().method_19326();
		TemporalDepthSampling.enableGeometryDepthTest();
		// Marks do not write depth, so later geometry is not hidden by them. Depth mask, cull and
		// offset are restored after the draw.
		RenderSystem.depthMask(false);
		RenderSystem.disableCull();
		// Pull the marks toward the camera so they win against the surface
		// they lie on.
		GL11.glEnable(GL11.GL_POLYGON_OFFSET_FILL);
		GL11.glPolygonOffset(-1f, -1f);
		RenderSystem.enableBlend();
		// This gives 2 * src * dst, so a source of 0.5 leaves the surface unchanged, darker
		// darkens and brighter lightens.
		RenderSystem.blendFunc(GL11.GL_DST_COLOR, GL11.GL_SRC_COLOR);

		shader.useForGeometry();
		shader.setMatrix4("u_mvp", WeatherRenderPipeline.sharedMVP);
		shader.setVec3("u_camera_pos", (float) cam.field_1352, (float) cam.field_1351,
			(float) cam.field_1350);
		renderer.draw();

		RenderSystem.defaultBlendFunc();
		RenderSystem.depthMask(true);
		RenderSystem.enableCull();
		GL11.glDisable(GL11.GL_POLYGON_OFFSET_FILL);
	}

	private static int collect(class_310 mc, WorldRenderContext context)
	{
		float tickDelta = context.tickCounter().method_60637(false);
		class_243 cam = context.camera().method_19326();
		class_1297 camEntity = mc.method_1560();
		boolean firstPerson = mc.field_1690.method_31044().method_31034();

		seen.clear();
		int n = 0;
		for (class_1297 e : mc.field_1687.method_18112())
		{
			// Past MAX instances, the remaining entities get no mark this frame.
			if (n >= MAX) break;
			if (!(e instanceof class_1309 living)) continue;
			// No marks for removed or dead entities, spectators, riders or
			// invisible players.
			if (e.method_31481() || !e.method_5805()
				|| e.method_7325() || e.method_5765()
				|| e instanceof class_1657 && e.method_5767()) continue;
			class_243 p = e.method_30950(tickDelta);
			double dx = p.field_1352 - cam.field_1352;
			double dz = p.field_1350 - cam.field_1350;
			if (dx * dx + dz * dz > RANGE * RANGE) continue;
			// Invisible non-player entities fall through to a ring, because invisible players were
			// skipped above.
			if (!e.method_5767() && isBiped(mc, e))
			{
				SnowLegs.Pose pose = SnowLegs.get(e.method_5628());
				// The camera entity in first person may have no recorded pose, so one is built
				// from the living entity.
				if (pose == null && e == camEntity && firstPerson)
					pose = SnowLegs.firstPerson(living, tickDelta);
				if (pose != null) n = legs(mc, e.method_5628(), pose, cam, n);
			}
			else
			{
				n = ring(mc, e, p, cam, n);
			}
		}
		// Forget the strengths of entities not seen this frame.
		if (strength.size() > seen.size())
			strength.keySet().removeIf(id -> !seen.contains(id));
		return n;
	}

	/**
	 * Whether the entity renders with a biped model; everything else gets the
	 * ring.
	 */
	private static boolean isBiped(class_310 mc, class_1297 e)
	{
		class_897<?> r = mc.method_1561().method_3953(e);
		return r instanceof class_922<?, ?> lr
			&& lr.method_4038() instanceof class_572;
	}

	private static int legs(class_310 mc, int id, SnowLegs.Pose pose,
		class_243 cam, int n)
	{
		// The radius has a floor of 0.1; a half width of 0.15 gives 0.39.
		float r = Math.max(0.1f, pose.halfWidth * 2.6f);
		for (int i = 0; i < 2 && n < MAX; i++)
		{
			double hx = pose.hip[i * 3], hy = pose.hip[i * 3 + 1], hz = pose.hip[i * 3 + 2];
			double fx = pose.foot[i * 3], fy = pose.foot[i * 3 + 1], fz = pose.foot[i * 3 + 2];
			if (!Double.isFinite(hx + hy + hz + fx + fy + fz)) continue;
			float s = SnowSurfaceRenderer.surfaceY(fx, fz);
			// Only a foot below the surface leaves a mark.
			if (Float.isNaN(s) || fy >= s) continue;
			// Place the mark where the hip-to-foot line crosses the surface.
			double t = 1;
			// When the hip is not clearly above the foot, the foot point (t 1) is used, which also
			// avoids dividing by near zero.
			if (hy > fy + 1e-4)
			{
				// Hip 1.0, foot 0.0 and surface 0.3 give t 0.7, the point 70% of the way down.
				t = (hy - s) / (hy - fy);
				t = Math.max(0, Math.min(1, t));
			}
			double cx = hx + (fx - hx) * t;
			double cz = hz + (fz - hz) * t;
			float sc = sameSnow(s, SnowSurfaceRenderer.surfaceY(cx, cz));
			// A foot 0.06 below the surface gives strength 0.5.
			float st = clamp01((float) (s - fy) / LEG_FULL_DEPTH);
			// A negative radius marks a leg instance; put samples the slope with its absolute
			// value but stores the sign.
			n = put(n, cx, sc, cz, -r, st);
		}
		return n;
	}

	private static int ring(class_310 mc, class_1297 e, class_243 p,
		class_243 cam, int n)
	{
		float surface = SnowSurfaceRenderer.surfaceY(p.field_1352, p.field_1350);
		// Only entities on the ground press into the snow.
		float target = 0f;
		if (!Float.isNaN(surface) && e.method_24828())
		{
			float depth = surface - (float) p.field_1351;
			// A depth of 0.02 or less gives 0 and 0.27 gives 1, so 0.145 gives 0.5.
			target = clamp01((depth - 0.02f) / 0.25f);
		}
		int id = e.method_5628();
		// Unknown ids read as 0.
		float cur = strength.get(id);
		// Moves 20% of the remaining way each frame: 0, then 0.2, then 0.36 toward a target of 1.
		cur += (target - cur) * 0.2f;
		// A faded ring leaves both maps, so it neither draws nor lingers.
		if (cur < 0.01f && target <= 0f) { strength.remove(id); return n; }
		strength.put(id, cur);
		seen.add(id);
		// The strength keeps easing without a surface, but no mark is drawn.
		if (Float.isNaN(surface)) return n;
		float r = e.method_17681() * 0.75f + 0.2f;
		n = put(n, p.field_1352, surface, p.field_1350, r, cur);
		return n;
	}

	/**
	 * Writes one instance; its slope comes from surface samples one radius out
	 * on each side.
	 */
	private static int put(int n, double x, float surface, double z, float radius, float st)
	{
		float r = Math.abs(radius);
		float x1 = sameSnow(surface, SnowSurfaceRenderer.surfaceY(x + r, z));
		float x0 = sameSnow(surface, SnowSurfaceRenderer.surfaceY(x - r, z));
		float z1 = sameSnow(surface, SnowSurfaceRenderer.surfaceY(x, z + r));
		float z0 = sameSnow(surface, SnowSurfaceRenderer.surfaceY(x, z - r));
		int b = n * PF;
		gpu[b] = (float) x;
		gpu[b + 1] = surface + LIFT;
		gpu[b + 2] = (float) z;
		gpu[b + 3] = radius;
		gpu[b + 4] = st;
		// Central difference over 2r: x1 64.3, x0 64.1 and r 0.5 give a slope of 0.2.
		gpu[b + 5] = (x1 - x0) / (2f * r);
		gpu[b + 6] = (z1 - z0) / (2f * r);
		return n + 1;
	}

	/**
	 * A sample counts only if it is snow within half a block of the center;
	 * otherwise the center height is used.
	 */
	private static float sameSnow(float center, float sample)
	{
		// A rejected sample flattens the slope on that side to the center height.
		if (Float.isNaN(sample) || Math.abs(sample - center) > 0.5f) return center;
		return sample;
	}

	private static float clamp01(float v)
	{
		return v < 0 ? 0 : (v > 1 ? 1 : v);
	}

	public static void destroy()
	{
		if (shader != null) { shader.destroy(); shader = null; }
		if (renderer != null) { renderer.destroy(); renderer = null; }
		strength.clear();
		SnowWalkingFx.clear();
		SnowLegs.clear();
		SnowLegs.active = false;
		shaderFailed = false;
	}
}
