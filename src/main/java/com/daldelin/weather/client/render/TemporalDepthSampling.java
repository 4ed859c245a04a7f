/*
 * Works out a per-frame sub-pixel jitter while Iris runs the "TAA Project" pack and passes it to
 * weather shaders as uniforms. It also splices GLSL include files into shader source, caching each
 * file after its first read. capture must run before the upload methods, because they read the
 * shared active, jitterX and jitterY state it sets. beginGeometryPass and endGeometryPass bracket
 * a draw that samples the saved depth copy. uploadGeometry and the depth-test helpers read the
 * geometryPass flag that begin sets and end clears.
 */
package com.daldelin.weather.client.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.daldelin.weather.client.DaldelinWeatherClient;
import com.daldelin.weather.client.compat.IrisCompat;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.function.IntSupplier;

import net.minecraft.class_276;
import net.minecraft.class_310;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL20;

/**
 * Supplies the TAA projection jitter of the "TAA Project" shader pack to the
 * weather shaders so their depth sampling can compensate for it, and inlines
 * the TAA shader includes.
 */
public final class TemporalDepthSampling {
	public static final String INCLUDE = "#include \"taa_depth.glsl\"";
	private static final String GEOMETRY_INCLUDE = "#include \"taa_geometry.glsl\"";
	private static final String SCENE_INCLUDE = "#include \"taa_scene.glsl\"";
	/**
	 * Texture unit that holds the depth copy during the geometry pass; uploadGeometry points the
	 * sampler uniform at this same unit.
	 */
	private static final int GEOMETRY_TEXTURE_UNIT = 14;
	private static IntSupplier frameCounter;
	/**
	 * Set before the lookup, so the reflective search runs at most once, even when it fails and
	 * frameCounter stays null.
	 */
	private static boolean counterResolved;
	private static boolean active;

	private static float jitterX;
	private static float jitterY;
	private static String shaderSource;
	private static String geometrySource;
	private static String sceneSource;
	private static String reactiveSource;
	private static boolean geometryPass;
	private static int savedActiveTexture;
	private static int savedGeometryTexture;

	private TemporalDepthSampling() {
	}

	public static void capture(boolean irisActive) {
		// Cleared first so that every early return leaves jitter disabled for this frame.
		active = false;
		if (!irisActive) return;
		String pack = IrisCompat.getActiveShaderPackName();
		if (!pack.equalsIgnoreCase("TAA Project") && !pack.equalsIgnoreCase("TAA Project.zip"))
			return;
		if (!counterResolved) {
			counterResolved = true;
			try {
				// Reads Iris's static COUNTER field by reflection; a missing class or field is
				// only logged, and jitter stays off.
				Object counter = Class.forName("net.irisshaders.iris.uniforms.SystemTimeUniforms")
						.getField("COUNTER").get(null);
				if (counter instanceof IntSupplier supplier) frameCounter = supplier;
			} catch (ReflectiveOperationException | LinkageError e) {
				DaldelinWeatherClient.LOGGER.warn(
						"[DaldelinWeather] TAA depth jitter unavailable: {}", e.toString());
			}
		}
		if (frameCounter == null) return;
		// floorMod keeps the index in 0..7 even for a negative counter: counter 10 selects case 2,
		// (0.3125, 0.0625), and counter -1 selects case 7.
		switch (Math.floorMod(frameCounter.getAsInt(), 8)) {
			case 1 -> { jitterX = -0.0625F; jitterY = 0.1875F; }
			case 2 -> { jitterX = 0.3125F; jitterY = 0.0625F; }
			case 3 -> { jitterX = 0.1875F; jitterY = -0.3125F; }
			case 4 -> { jitterX = -0.3125F; jitterY = 0.3125F; }
			case 5 -> { jitterX = -0.4375F; jitterY = -0.0625F; }
			case 6 -> { jitterX = 0.1875F; jitterY = -0.4375F; }
			case 7 -> { jitterX = 0.4375F; jitterY = 0.4375F; }
			default -> { jitterX = 0.0625F; jitterY = -0.1875F; }
		}
		active = true;
	}

	public static boolean isActive() {
		// The jitter counts only while WeatherRenderPipeline reports a fresh depth copy.
		return active && WeatherRenderPipeline.isDepthCopyFresh();
	}

	public static boolean captureSceneJitter() {
		capture(IrisCompat.areShadersActive());
		return active;
	}

	public static void uploadSceneJitter(int location, int width, int height) {
		if (location < 0) return;
		// Scales the pixel offset by 2/size, so jitterX 0.3125 at width 1920 gives about 0.000326;
		// a non-positive size sends 0 instead of dividing by it.
		GL20.glUniform2f(location,
				active && width > 0 ? 2f * jitterX / width : 0,
				active && height > 0 ? 2f * jitterY / height : 0);
	}

	public static void upload(int location) {
		if (location < 0) return;
		// Raw pixel jitter is sent only while the TaaWeatherBridge is inactive, and uploadScene
		// sends only while it is active, so one path applies at a time; the third component is a
		// 1/0 enable flag.
		boolean enabled = isActive() && !TaaWeatherBridge.isActive();
		GL20.glUniform3f(location, enabled ? jitterX : 0, enabled ? jitterY : 0, enabled ? 1 : 0);
	}

	public static void uploadScene(int location) {
		if (location < 0) return;
		class_276 framebuffer = class_310.method_1551().method_1522();
		// Both framebuffer dimensions are checked to be positive before they are used as divisors.
		boolean enabled = active && TaaWeatherBridge.isActive()
				&& framebuffer.field_1482 > 0 && framebuffer.field_1481 > 0;
		GL20.glUniform3f(location, enabled ? 2f * jitterX / framebuffer.field_1482 : 0,
				enabled ? 2f * jitterY / framebuffer.field_1481 : 0, enabled ? 1 : 0);
	}

	public static void uploadReactivity(int location, float strength) {
		if (location < 0) return;
		// The bridge's draw target is bound whenever the location is valid; strength falls to 0
		// while the bridge is inactive.
		TaaWeatherBridge.bindDrawTarget();
		GL20.glUniform1f(location, TaaWeatherBridge.isActive() ? strength : 0);
	}

	public static String withReactiveOutput(String source) {
		// Returns sources without a fragColor output, or already carrying weatherReactive,
		// unchanged, so a repeat call does not wrap twice.
		if (!source.contains("out vec4 fragColor;") || source.contains("out vec4 weatherReactive;")) return source;
		if (!source.contains("void main()"))
			throw new IllegalArgumentException("Weather fragment lacks main");

		try {
			if (reactiveSource == null) reactiveSource = readInclude("taa_reactive.glsl");
		} catch (IOException failure) {
			throw new IllegalStateException("Missing weather reactive shader", failure);
		}
		// Inserts the reactive code after the first line; with no newline, indexOf gives -1, so
		// versionEnd is 0 and the code is prepended.
		int versionEnd = source.indexOf('\n') + 1;
		source = source.substring(0, versionEnd) + reactiveSource + "\n" + source.substring(versionEnd);
		// Renames every "void main()" and appends a new main that runs the original and then
		// writes weatherReactive from fragColor.
		return source.replace("void main()", "void weatherColorMain()")
				+ "\nvoid main() { weatherColorMain(); weatherReactive = weatherReactiveValue(fragColor); }\n";
	}

	private static String readInclude(String name) throws IOException {
		try (var in = TemporalDepthSampling.class.getClassLoader()
				.getResourceAsStream("assets/votiveweather/shaders/" + name)) {
			if (in == null) throw new IOException("Missing " + name);
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** Binds the saved depth copy to the geometry texture unit for the weather pass. */
	public static void beginGeometryPass() {
		// Recorded so that endGeometryPass and uploadGeometry act only when this call actually
		// bound the texture.
		geometryPass = isActive();
		if (!geometryPass) return;
		// Saves the active unit and unit 14's binding, which endGeometryPass restores in reverse.
		savedActiveTexture = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
		GL13.glActiveTexture(GL13.GL_TEXTURE0 + GEOMETRY_TEXTURE_UNIT);
		savedGeometryTexture = GL11.glGetInteger(GL13.GL_TEXTURE_BINDING_2D);
		GL11.glBindTexture(GL11.GL_TEXTURE_2D, WeatherRenderPipeline.getSavedDepthTexture());
		GL13.glActiveTexture(savedActiveTexture);
	}

	public static void endGeometryPass() {
		if (!geometryPass) return;
		GL13.glActiveTexture(GL13.GL_TEXTURE0 + GEOMETRY_TEXTURE_UNIT);
		GL11.glBindTexture(GL11.GL_TEXTURE_2D, savedGeometryTexture);
		GL13.glActiveTexture(savedActiveTexture);
		geometryPass = false;
	}

	public static void uploadGeometry(int samplerLocation, int activeLocation) {
		if (samplerLocation >= 0) GL20.glUniform1i(samplerLocation, GEOMETRY_TEXTURE_UNIT);
		if (activeLocation >= 0) GL20.glUniform1i(activeLocation, geometryPass ? 1 : 0);
	}

	/** Depth testing stays off during the geometry pass, which samples the depth copy itself. */
	public static void filterGeometryDepthTest() {
		if (geometryPass) RenderSystem.disableDepthTest();
	}

	public static void enableGeometryDepthTest() {
		// Depth testing stays off throughout the geometry pass; outside it, this re-enables depth
		// testing.
		if (geometryPass) RenderSystem.disableDepthTest();
		else RenderSystem.enableDepthTest();
	}

	/** Inlines the TAA include files referenced by the shader source. */
	public static String expand(String source) throws IOException {
		// Markers are replaced in scene, geometry, depth order, so text inserted from the scene
		// file is itself scanned for the later markers.
		if (source.contains(SCENE_INCLUDE)) {
			if (sceneSource == null) sceneSource = readInclude("taa_scene.glsl");
			source = source.replace(SCENE_INCLUDE, sceneSource);
		}
		if (source.contains(GEOMETRY_INCLUDE)) {
			if (geometrySource == null) {
				try (var in = TemporalDepthSampling.class.getClassLoader()
						.getResourceAsStream("assets/votiveweather/shaders/taa_geometry.glsl")) {
					if (in == null) throw new IOException("Missing taa_geometry.glsl");
					geometrySource = new String(in.readAllBytes(), StandardCharsets.UTF_8);
				}
			}
			source = source.replace(GEOMETRY_INCLUDE, geometrySource);
		}
		// Returns without loading taa_depth.glsl when the source does not reference it.
		if (!source.contains(INCLUDE)) return source;
		if (shaderSource == null) {
			try (var in = TemporalDepthSampling.class.getClassLoader()
					.getResourceAsStream("assets/votiveweather/shaders/taa_depth.glsl")) {
				if (in == null) throw new IOException("Missing taa_depth.glsl");
				shaderSource = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		}
		return source.replace(INCLUDE, shaderSource);
	}
}
