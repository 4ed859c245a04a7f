/*
 * Draws NastManager's instances as flat horizontal quads using instanced rendering. The shader and
 * instance renderer are created lazily on the first frame that has instances, and destroy()
 * releases them. Each frame uploads the current gpu snapshot, sets depth, offset and blend state,
 * draws, and then restores part of that state.
 */
package com.daldelin.weather.client.nast;

import com.mojang.blaze3d.systems.RenderSystem;
import com.daldelin.weather.client.WeatherManager;
import com.daldelin.weather.client.render.InstancedParticleRenderer;
import com.daldelin.weather.client.render.ShaderProgram;
import com.daldelin.weather.client.render.WeatherRenderPipeline;

import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.minecraft.class_243;
import net.minecraft.class_310;

import org.lwjgl.opengl.GL11;

public final class NastRenderer {

    private NastRenderer() {}

	/**
	 * These are two triangles that form a unit square in the XZ plane at y = 0, centred on the
	 * instance position.
	 */
	private static final float[] FLAT_QUAD = {
			-0.5f, 0, -0.5f,
			 0.5f, 0, -0.5f,
			-0.5f, 0,  0.5f,
			 0.5f, 0, -0.5f,
			 0.5f, 0,  0.5f,
			-0.5f, 0,  0.5f,
	};

	private static final int INSTANCE_FLOATS = NastManager.PF;

	private static InstancedParticleRenderer renderer;
	private static ShaderProgram shader;

	/**
	 * Nulling the fields lets the next render() recreate them.
	 */
	public static void destroy() {
		if (shader != null) {
			shader.destroy();
			shader = null;
		}
		if (renderer != null) {
			renderer.destroy();
			renderer = null;
		}
	}

	public static void render(WorldRenderContext context) {
		// Skips the draw when the instance list is empty.
		if (NastManager.getCount() == 0) return;

		class_310 mc = class_310.method_1551();
		if (mc.field_1687 == null || mc.field_1724 == null) return;

		if (shader == null) {
			shader = ShaderProgram.load(
					"assets/votiveweather/shaders/nast.vsh",
					"assets/votiveweather/shaders/nast.fsh",
					"in_vertex",
					"in_worldPos",
					"in_type",
					"in_factor",
					"in_hash",
					"in_scale");
			// A failed load leaves shader null, so loading is retried on the next frame.
			if (shader == null) return;
		}

		if (renderer == null) {
			renderer = new InstancedParticleRenderer(INSTANCE_FLOATS, FLAT_QUAD);
			// The five attribute sizes add up to 7, which is the same as NastManager.PF.
			renderer.initGL(3, 1, 1, 1, 1);
		}

		int n = NastManager.buildGpuData();
		if (n == 0) return;
		renderer.upload(NastManager.gpu, n);

		class_243 cam = context.camera().method_19326();

		// The quads are depth-tested but write no depth, so they do not hide geometry drawn after
		// them.
		RenderSystem.enableDepthTest();
		RenderSystem.depthMask(false);
		RenderSystem.disableCull();
		GL11.glEnable(GL11.GL_POLYGON_OFFSET_FILL);
		// A negative offset pulls the quads toward the camera so they win the depth test against
		// the surface they lie on.
		GL11.glPolygonOffset(-1.0f, -3.0f);
		RenderSystem.enableBlend();
		// With ONE as the source factor, colour is blended as premultiplied alpha.
		RenderSystem.blendFunc(GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA);

		shader.use();
		shader.setMatrix4("u_mvp", WeatherRenderPipeline.sharedMVP);
		shader.setVec3("u_camera_pos", (float) cam.field_1352, (float) cam.field_1351, (float) cam.field_1350);
		shader.setVec3("u_sun_dir", WeatherRenderPipeline.sunDirX, WeatherRenderPipeline.sunDirXZ, 0f);
		shader.setFloat("u_sky_brightness", WeatherRenderPipeline.skyBrightness);
		shader.setFloat("u_time", WeatherManager.getTime());

		renderer.draw();

		// Restores blend function, depth writes, culling and polygon offset for later rendering.
		RenderSystem.defaultBlendFunc();
		RenderSystem.depthMask(true);
		RenderSystem.enableCull();
		GL11.glDisable(GL11.GL_POLYGON_OFFSET_FILL);
	}
}
