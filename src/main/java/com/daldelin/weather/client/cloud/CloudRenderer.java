package com.daldelin.weather.client.cloud;

import com.mojang.blaze3d.systems.RenderSystem;
import com.daldelin.weather.client.DaldelinWeatherClient;
import com.daldelin.weather.client.WeatherManager;
import com.daldelin.weather.client.compat.IrisCompat;
import com.daldelin.weather.client.marker.MarkerManager;
import com.daldelin.weather.client.render.ShaderProgram;
import com.daldelin.weather.client.render.WeatherRenderPipeline;
import com.daldelin.weather.client.thunder.ThunderManager;
import com.daldelin.weather.client.tornado.TornadoManager;

import java.util.List;

import net.minecraft.class_286;
import net.minecraft.class_310;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL20;

/**
 * Renders volumetric clouds by drawing the cloud mesh with a shader that samples
 * the 3D noise textures from {@link CloudNoiseGenerator}.
 * <p>
 * When a shader pack is active, the fog range comes from the values saved by
 * {@link WeatherRenderPipeline} instead of the current shader fog.
 *
 * @see CloudMeshGeometry
 */
public final class CloudRenderer {

    /**
     * Passed to the shader as u_halfSize.
     */
    private static final float HALF_SIZE = 8192.0F;

    private CloudRenderer() {}

    private static ShaderProgram cloudShader;

    /**
     * Keeps the shader-pack message to one log line per session.
     */
    private static boolean irisLogOnce = false;

    /** Render cloud layers with depth testing disabled. */
    public static void render(double camX, double camY, double camZ) {
        // Determine if an external shader pack is active
        boolean externalShader = false;
        // Throwable is caught so that a missing Iris (class-loading errors) or a changed API
        // leaves externalShader false instead of crashing the frame.
        try {
            if (IrisCompat.areShadersActive()) {
                if (!irisLogOnce) {
                    DaldelinWeatherClient.LOGGER.info("[DaldelinWeather] Iris active, shader pack: '{}', clouds in sky-slot",
                            IrisCompat.getActiveShaderPackName());
                    irisLogOnce = true;
                }
                externalShader = true;
            }
        } catch (Throwable e) {
            // Iris not installed or API changed - ignore
        }

        // Returning before lazy init means noise generation and the shader load only start once
        // clouds are visible.
        if (CloudManager.getCoverage() < 0.001f) return;

        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null) return;

        // Lazy init
        CloudNoiseGenerator.ensureGenerated();
        // Clouds stay absent for the frames spent generating noise on the worker thread.
        if (!CloudNoiseGenerator.isReady()) return;
        if (!ensureShader()) return;

        // Generate mesh if needed (first frame only)
        CloudMeshGeometry.init();

        // Sun direction from WeatherRenderPipeline
        float sunDirX  = WeatherRenderPipeline.sunDirX;
        // Only two sun components exist; the z component of u_sunDir is always 0.
        float sunDirY  = WeatherRenderPipeline.sunDirXZ;  // weather-system XZ component

        // Approximate sun color from sun height
        float sunR, sunG, sunB;
        // Twilight colour is continuous with the bright branch: at sunDirY 0.30, t is 1, giving G
        // 0.98, B 0.90. At 0.15, t is 0.5, giving G 0.79, B 0.60.
        if (sunDirY > 0.30f) {
            // Bright sun — near pure white
            sunR = 1.00f; sunG = 0.98f; sunB = 0.90f;
        } else if (sunDirY > 0.0f) {
            // Twilight — orange/red
            float t = sunDirY / 0.30f;
            sunR = 1.0f;
            sunG = 0.60f + t * 0.38f;
            sunB = 0.30f + t * 0.60f;
        } else {
            // Below horizon — dim blue-white
            sunR = 0.1f; sunG = 0.12f; sunB = 0.2f;
        }
        // Darken sun color for storm clouds
        float sunDim = 1.0f - CloudManager.getDarkness() * 0.7f;
        // Darkness 1.0 scales the sun to 30 %; 0.5 scales it to 65 %.
        sunR *= sunDim; sunG *= sunDim; sunB *= sunDim;

        cloudShader.use();

        // Bind 3D noise textures
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        GL11.glBindTexture(GL12.GL_TEXTURE_3D, CloudNoiseGenerator.getWorleyTexture());
        GL13.glActiveTexture(GL13.GL_TEXTURE1);
        GL11.glBindTexture(GL12.GL_TEXTURE_3D, CloudNoiseGenerator.getDetailTexture());

        // Texture units
        cloudShader.setInt("u_worleyTex", 0);
        // Units must match the glActiveTexture bindings above: 0 is Worley, 1 is detail.
        cloudShader.setInt("u_detailTex", 1);

        // Matrices + camera
        cloudShader.setMatrix4("u_view", DaldelinWeatherClient.capturedViewMatrix);
        cloudShader.setMatrix4("u_proj", DaldelinWeatherClient.capturedProjMatrix);
        cloudShader.setVec3("u_cameraPos",
                (float) camX, (float) camY, (float) camZ);

        // Cloud parameters
        cloudShader.setFloat("u_cloudHeight", CloudManager.getHeight());
        cloudShader.setFloat("u_halfSize", HALF_SIZE);
        cloudShader.setFloat("u_cloudCoverage", CloudManager.getCoverage());
        cloudShader.setFloat("u_cloudDarkness", CloudManager.getDarkness());
        cloudShader.setFloat("u_noiseScale", CloudManager.getNoiseScale());
        cloudShader.setFloat("u_detailScale", CloudManager.getDetailScale());
        cloudShader.setFloat("u_erosionLo", CloudManager.getErosionLo());
        cloudShader.setFloat("u_erosionHi", CloudManager.getErosionHi());
        cloudShader.setFloat("u_powExp", CloudManager.getPowExp());
        cloudShader.setFloat("u_extinctionMul", CloudManager.getExtinctionMul());
        cloudShader.setVec3("u_sunDir", sunDirX, sunDirY, 0.0f);
        cloudShader.setVec3("u_sunColor", sunR, sunG, sunB);
        cloudShader.setVec2("u_windOffset",
                WeatherManager.getWindOffsetX(), WeatherManager.getWindOffsetZ());
        // Fog range: saved values when a shader pack is active, otherwise the current shader fog
        float fogStart = externalShader ? WeatherRenderPipeline.savedFogStart : RenderSystem.getShaderFogStart();
        // Under a shader pack the current shader fog is ignored in favour of the saved values.
        float fogEnd   = externalShader ? WeatherRenderPipeline.savedFogEnd   : RenderSystem.getShaderFogEnd();
        cloudShader.setFloat("u_fogStart", fogStart);
        cloudShader.setFloat("u_fogEnd",   fogEnd);
        // Pass fog color for cloud fog.
        cloudShader.setVec3("u_fogColor",
            WeatherRenderPipeline.fogR,
            WeatherRenderPipeline.fogG,
            WeatherRenderPipeline.fogB);

        // Thunder flash — pass brightest active main bolt's intensity + position
        float flashIntensity = ThunderManager.getFlashIntensity();
        float flashX = 0f, flashZ = 0f;
        // Below 0.01 the position stays (0, 0); it also stays there when only branch bolts are
        // present.
        if (flashIntensity > 0.01f) {
            float maxAlpha = 0;
            for (ThunderManager.LightningBolt b : ThunderManager.getBolts()) {
                // Branches are skipped, so the flash comes from the brightest main bolt.
                if (b.isBranch) continue;
                float a = b.getAlpha();
                if (a > maxAlpha) {
                    maxAlpha = a;
                    flashX = b.centerX;
                    flashZ = b.centerZ;
                }
            }
        }
        cloudShader.setFloat("u_flashIntensity", flashIntensity);
        cloudShader.setVec2("u_flashPos", flashX, flashZ);

        // Set weather marker uniforms
        setMarkerUniforms(cloudShader);

        // Tornado uniforms
        if (TornadoManager.isActive()) {
            // The tornado uniforms are written only while a tornado is active; otherwise they keep
            // their last values and the shader must gate on u_tornadoActive.
            cloudShader.setFloat("u_tornadoActive", 1.0f);
            cloudShader.setVec2("u_tornadoPos", TornadoManager.getPosX(), TornadoManager.getPosZ());
            cloudShader.setFloat("u_tornadoDeformRadius", TornadoManager.getCloudDeformRadius());
            cloudShader.setFloat("u_tornadoDarkness", TornadoManager.getDarkness() * TornadoManager.getStrength());
            cloudShader.setFloat("u_tornadoRotation", TornadoManager.getRotation());
        } else {
            cloudShader.setFloat("u_tornadoActive", 0.0f);
        }

        // GL state
        RenderSystem.enableBlend();
        // Standard alpha blending so partially transparent cloud fragments mix with the sky
        // behind.
        RenderSystem.defaultBlendFunc();
        // Clouds are drawn without depth testing or depth writes
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);

        // Disable face culling so back faces are drawn too
        RenderSystem.disableCull();

        // Draw cloud mesh
        CloudMeshGeometry.draw();

        // Restore GL state
        RenderSystem.enableDepthTest();
        // Depth test, depth mask and culling are set to enabled rather than to their previous
        // values.
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();

        // Unit 1 is cleared first so texture unit 0 is left active afterwards.
        GL13.glActiveTexture(GL13.GL_TEXTURE1);
        GL11.glBindTexture(GL12.GL_TEXTURE_3D, 0);
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        GL11.glBindTexture(GL12.GL_TEXTURE_3D, 0);
        GL20.glUseProgram(0);

        class_286.method_43436();
    }

    // ==================== Weather marker uniforms ====================

    // Cached uniform locations for the marker arrays
    private static final int[] markerZoneLocs = new int[8];
    /**
     * Eight slots, matching the eight-marker cap in setMarkerUniforms.
     */
    private static final int[] markerParamLocs = new int[8];
    /**
     * Locations belong to one program object; destroy() clears this flag so a reloaded shader
     * resolves them again.
     */
    private static boolean markerLocsResolved = false;

    private static void resolveMarkerLocs(ShaderProgram sh) {
        if (markerLocsResolved) return;
        for (int i = 0; i < 8; i++) {
            markerZoneLocs[i]  = GL20.glGetUniformLocation(sh.id(), "u_markerZones[" + i + "]");
            markerParamLocs[i] = GL20.glGetUniformLocation(sh.id(), "u_markerCloudParams[" + i + "]");
        }
        markerLocsResolved = true;
    }

    private static void setMarkerUniforms(ShaderProgram sh) {
        List<MarkerManager.MarkerInfo> markers = MarkerManager.getMarkers();
        // At most eight markers are sent; entries beyond count keep stale values, so the shader
        // must loop only to u_markerCount.
        int count = Math.min(markers.size(), 8);
        sh.setInt("u_markerCount", count);
        if (count == 0) return; // skip per-marker uniform writes when nothing to render
        // Resolved lazily, so a session without markers never queries locations.
        resolveMarkerLocs(sh);
        for (int i = 0; i < count; i++) {
            MarkerManager.MarkerInfo m = markers.get(i);
            float covBoost, dark;
            // Unlisted effect types, including 2 and 7 to 10, fall to the default.
            switch (m.effectType) {
                case 0:  covBoost = 0.20f; dark = 0.30f; break;
                case 1:  covBoost = 0.15f; dark = 0.35f; break;
                case 3:  covBoost = 0.25f; dark = 0.50f; break;
                case 4:  covBoost = 0.35f; dark = 0.70f; break;
                case 5:  covBoost = 0.30f; dark = 0.60f; break;
                case 6:  covBoost = 0.45f; dark = 0.70f; break;
                case 11: covBoost = 0.15f; dark = 0.40f; break;
                case 12: covBoost = 0.40f; dark = 0.80f; break;
                default: covBoost = 0.10f; dark = 0.10f; break;
            }
            // Base values scale with intensity, e.g. type 4 at intensity 0.5 gives boost 0.175 and
            // darkness 0.35.
            covBoost *= m.intensity;
            dark *= m.intensity;

            // Clouds marker encode: vec4(x, z, radius, coverageBoost)
            if (markerZoneLocs[i] != -1) {
                // A location of -1 means the uniform is not active in the program, so the write is
                // skipped.
                GL20.glUniform4f(markerZoneLocs[i], m.x, m.z, m.radius, covBoost);
            }
            // Clouds marker params: vec4(darkness, unused, unused, unused)
            if (markerParamLocs[i] != -1) {
                GL20.glUniform4f(markerParamLocs[i], dark, 0f, 0f, 0f);
            }
        }
    }

    // ==================== Internals ====================

    private static boolean ensureShader() {
        if (cloudShader != null) return true;
        cloudShader = ShaderProgram.load(
                "assets/votiveweather/shaders/cloud_mesh.vsh",
                "assets/votiveweather/shaders/cloud_mesh.fsh",
                "in_uv");
        // A failed load leaves cloudShader null, so the load is tried again, and the error logged
        // again, on the next call.
        if (cloudShader == null) {
            DaldelinWeatherClient.LOGGER.error("[CloudRenderer] Failed to load cloud_mesh shader");
            return false;
        }
        return true;
    }

    public static void destroy() {
        CloudNoiseGenerator.destroy();
        CloudMeshGeometry.destroy();
        // Reset together with the shader so stale locations are never used with a new program.
        markerLocsResolved = false;
        if (cloudShader != null) {
            cloudShader.destroy();
            cloudShader = null;
        }
    }
}
