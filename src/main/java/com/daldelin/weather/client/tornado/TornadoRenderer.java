/*
 * Draws a tornado each frame from five layered meshes and four textures. render checks the state
 * read from TornadoManager first, then creates the shaders, textures and meshes on first use. It
 * draws layers 1, 3, 2 and 0 with alpha blending, and then layer 4 with additive blending. The GL
 * handles, the ready flags and the shader programs are static fields shared by render, the loaders
 * and destroy. destroy releases all of them and clears the flags, so the next render builds
 * everything again.
 */
package com.daldelin.weather.client.tornado;

import com.mojang.blaze3d.systems.RenderSystem;
import com.daldelin.weather.client.DaldelinWeatherClient;
import com.daldelin.weather.client.WeatherManager;
import com.daldelin.weather.client.render.ShaderProgram;
import com.daldelin.weather.client.render.WeatherRenderPipeline;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.minecraft.class_1011;
import net.minecraft.class_243;
import net.minecraft.class_310;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.system.MemoryUtil;

// ═══════════════════════════════════════════════════
//  토네이도 렌더러 — LIS 레이어별 파라미터 셰이더 시스템
//
//  레이어 0-3을 DRAW_ORDER 순서로 렌더링:
//    레이어 0: Main 셰이더 → 메인 콘 (3개 배치)
//    레이어 1-3: Other 셰이더 → 외곽 셸 / 회오리 본체 / 윈드 트레일
//  이후 레이어 4를 Glow 셰이더로 additive 렌더링
// ═══════════════════════════════════════════════════
public final class TornadoRenderer {

    /**
     * Holds only static members, so it is never instantiated.
     */
    private TornadoRenderer() {}

    //==================================================================
    //  LIS 레이어별 개별 파라미터
    //==================================================================

    // 레이어별 회전 속도 배율 (회전 오프셋 = rotation * L_ROT_SPD)
    private static final float[] L_ROT_SPD = {
        1.0f,   // L0: 메인 콘
        0.6f,   // L1: 외곽 셸
        1.8f,   // L2: 회오리 본체
        1.4f,   // L3: 윈드 트레일
        0.0f,   // L4: 글로우
    };

    // 레이어별 투명도
    private static final float[] L_ALPHA = {
        0.75f,  // L0: 메인 콘
        0.55f,  // L1: 외곽 셸
        0.55f,  // L2: 회오리 본체
        0.35f,  // L3: 윈드 트레일
        0.60f,  // L4: 글로우
    };

    // UV V-scroll 속도
    private static final float[] L_UV_SCROLL = {
        0.013f,  // L0: 메인 콘
        0.008f,  // L1: 외곽 셸
        0.022f,  // L2: 회오리 본체
        0.018f,  // L3: 윈드 트레일
        0.000f,  // L4: 글로우 = 정적
    };

    //==================================================================
    //  렌더 패스 순서
    //==================================================================

    // DRAW_ORDER: {1, 3, 2, 0} — 외곽 셸 → 윈드 트레일 → 회오리 본체 → 메인 콘
    private static final int LAYER_COUNT = 5;
    /**
     * Layer 4 is left out on purpose: the loop in render draws only these four layers, and layer 4
     * is drawn afterwards with the glow shader. Each value indexes the L_* tables and the layer
     * arrays, which are sized by LAYER_COUNT. For example, a base rotation of 10 gives layer 2 an
     * offset of 18 and layer 1 an offset of 6.
     */
    private static final int[] DRAW_ORDER = {1, 3, 2, 0};

    //==================================================================
    //  GPU 리소스
    //==================================================================

    private static final int[] layerVao = new int[LAYER_COUNT];
    /**
     * Indexed by layer 0 to 4. A handle of 0 means nothing was created for that layer.
     */
    private static final int[] layerVbo = new int[LAYER_COUNT];
    private static final int[] layerEbo = new int[LAYER_COUNT];
    private static final int[] layerIdxCount = new int[LAYER_COUNT];
    private static final int[] layerFpv = new int[LAYER_COUNT]; // floats per vertex
    /**
     * Set only after the upload loop finishes, so render calls uploadMeshes again on every frame
     * while this is false.
     */
    private static boolean meshReady = false;

    /**
     * A texture handle of 0 means that texture is not loaded.
     */
    private static int normalTex, softTex, gradientTex, cloudNoiseTex;
    private static boolean texturesLoaded = false;

    private static ShaderProgram shaderMain;   // 레이어 0 전용
    private static ShaderProgram shaderOther;  // 레이어 1-3 전용
    private static ShaderProgram shaderGlow;   // 레이어 4 (글로우) 전용

    //==================================================================
    //  렌더링
    //==================================================================

    public static void render(WorldRenderContext context) {
        if (!TornadoManager.isActive()) return;
        if (TornadoManager.getStrength() < 0.001f) return;

        int stage = TornadoManager.getStage();
        class_310 mc = class_310.method_1551();
        // Returning here comes before any GL state is changed, so nothing needs to be restored.
        if (mc.field_1687 == null) return;

        class_243 camPos = context.camera().method_19326();

        float groundY = TornadoManager.getGroundY();
        float cloudY = TornadoManager.getCloudHeight();
        float fullHeight = cloudY - groundY;

        // fullHeight feeds both u_height and u_scale, so a value near zero would flatten every
        // layer.
        if (fullHeight < 1.0f) return; // 높이가 거의 0이면 렌더 스킵

        // cloudHeight이 아직 groundY에 근접하면 최소 높이 보장
        if (fullHeight < 60.0f) {
            // For example, groundY 64 and cloudY 100 give 36, which is raised to 60.
            fullHeight = 60.0f;
        }
        // funnel 진행도
        float formProgress = TornadoManager.getFunnelHeight();

        float distFade = TornadoManager.getDistanceFade();
        // distFade scales layer alpha and glow strength, so below 0.01 nothing would be visible.
        if (distFade < 0.01f) return;

        // Depth writes stay off so that a translucent layer does not hide the layers drawn after
        // it. Culling is off so both sides of each mesh are drawn.
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableCull();

        // ===== STAGE 0: 바람 테이프만 =====
        if (stage == 0) {
            // Stage 0 returns before any shader, texture or mesh is loaded.
            TornadoWindTapes.render(camPos, distFade);
            return;
        }

        // ===== STAGE 1+: 전체 토네이도 =====
        if (!ensureShaders()) { restoreGLState(); return; }
        if (!texturesLoaded) loadTextures();
        if (!texturesLoaded) { restoreGLState(); return; }
        if (!meshReady) uploadMeshes();
        if (!meshReady) { restoreGLState(); return; }

        // 태양 방향 및 색상 — 태양 고도에 따른 색온도 보간
        float sunDirX = WeatherRenderPipeline.sunDirX;
        // The value read from sunDirXZ acts as sun elevation. Above 0.3 the colour is white, from
        // above 0 up to 0.3 it moves from orange toward white, and at 0 or below it is a dim blue.
        float sunDirZ = WeatherRenderPipeline.sunDirXZ;
        float sunR, sunG, sunB;
        if (sunDirZ > 0.3f) {
            sunR = 1.0f; sunG = 0.98f; sunB = 0.90f; // 백색
        } else if (sunDirZ > 0.0f) {
            // Example: sunDirZ 0.15 gives t 0.5, so G is 0.60 + 0.19 = 0.79 and B is 0.30 + 0.30 =
            // 0.60.
            float t = sunDirZ / 0.3f;
            sunR = 1.0f; sunG = 0.60f + t * 0.38f; sunB = 0.30f + t * 0.60f;
        } else {
            sunR = 0.10f; sunG = 0.12f; sunB = 0.20f;
        }
        // Example: darkness 0.8 gives 1 - 0.2 = 0.8, and all three sun channels are scaled by
        // that.
        float shadowDim = 1.0f - TornadoManager.getDarkness() * 0.25f;
        sunR *= shadowDim; sunG *= shadowDim; sunB *= shadowDim;

        // 레이어 회전의 기준값
        float rotation = TornadoManager.getRotation() * 0.15f;
        float time = WeatherManager.getTime();

        // 접지 소용돌이 먼지 고리 (지상 부분)
        if (formProgress > 0.7f) {
            // The ground disc appears only once the funnel progress is above 0.7.
            TornadoGroundDisc.render(camPos, distFade);
        }

        // 윈드 트레일 (확산된 바람 그림자)
        TornadoWindTapes.render(camPos, distFade);

        // 레이어 렌더링 (DRAW_ORDER 순서)
        RenderSystem.depthMask(false);
        for (int li : DRAW_ORDER) {
            // 레이어 0 → Main 셰이더, 나머지 → Other 셰이더
            ShaderProgram sh = (li == 0) ? shaderMain : shaderOther;
            sh.use();

            // 텍스처
            GL13.glActiveTexture(GL13.GL_TEXTURE0);
            // Unit 0 holds normalTex for the main cone and softTex for the other layers, but the
            // sampler name is u_normalTex in both cases.
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, (li == 0) ? normalTex : softTex);
            GL13.glActiveTexture(GL13.GL_TEXTURE1);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, gradientTex);
            GL13.glActiveTexture(GL13.GL_TEXTURE2);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, cloudNoiseTex);
            // Uniforms belong to each program, and shaderMain and shaderOther alternate inside
            // this loop, so all uniforms are set again for every layer.
            sh.setInt("u_normalTex", 0);
            sh.setInt("u_gradientTex", 1);
            sh.setInt("u_cloudTex", 2);

            // 공유 uniform
            sh.setMatrix4("u_mvp", WeatherRenderPipeline.sharedMVP);
            sh.setVec3("u_cameraPos", (float)camPos.field_1352, (float)camPos.field_1351, (float)camPos.field_1350);
            sh.setVec3("u_sunDir", sunDirX, sunDirZ, 0.0f);
            sh.setVec3("u_sunColor", sunR, sunG, sunB);
            sh.setFloat("u_darkness", TornadoManager.getDarkness());
            sh.setFloat("u_strength", TornadoManager.getStrength());
            sh.setFloat("u_time", time);
            sh.setVec3("u_fogColor", WeatherRenderPipeline.fogR, WeatherRenderPipeline.fogG, WeatherRenderPipeline.fogB);

            // LIS per-vertex 변환 uniform
            sh.setVec2("u_tornadoPos", TornadoManager.getPosX(), TornadoManager.getPosZ());
            sh.setFloat("u_baseY", groundY);
            sh.setFloat("u_height", fullHeight);
            sh.setFloat("u_scale", fullHeight);
            sh.setFloat("u_formProgress", formProgress);

            // LIS 개별 파라미터 (레이어별 alpha/rot/uvScroll 조절)
            sh.setFloat("u_layerAlpha", L_ALPHA[li] * TornadoManager.getStrength() * distFade);
            sh.setFloat("u_rotOffset", rotation * L_ROT_SPD[li]);
            // The scroll value keeps growing with time. The textures use REPEAT wrapping on V, so
            // values past 1 wrap around.
            sh.setFloat("u_uvScrollV", time * L_UV_SCROLL[li]);

            // Mesh 그리기
            GL30.glBindVertexArray(layerVao[li]);
            // The three draws share one index buffer. Offsets are in bytes at 4 bytes per unsigned
            // int, so batch 1 starts at 7344 * 4 = 29376 and batch 2 starts at 10368 * 4 = 41472.
            // The batch sizes add up to CONE_TOTAL, which uploadMeshes checks against the loaded
            // mesh.
            if (li == 0) {
                // 메인 콘: 3개 배치, 배치별 innerTopFade
                sh.setFloat("u_innerTopFade", -1.0f);
                GL11.glDrawElements(GL11.GL_TRIANGLES, CONE_BATCH_0,
                    GL11.GL_UNSIGNED_INT, 0L);
                sh.setFloat("u_innerTopFade", 0.53f);
                GL11.glDrawElements(GL11.GL_TRIANGLES, CONE_BATCH_1,
                    GL11.GL_UNSIGNED_INT, CONE_BATCH_0 * 4L);
                sh.setFloat("u_innerTopFade", 0.27f);
                GL11.glDrawElements(GL11.GL_TRIANGLES, CONE_BATCH_2,
                    GL11.GL_UNSIGNED_INT, (CONE_BATCH_0 + CONE_BATCH_1) * 4L);
            } else {
                // 나머지 레이어: 전체를 한 번에
                sh.setFloat("u_innerTopFade", -1.0f);
                GL11.glDrawElements(GL11.GL_TRIANGLES, layerIdxCount[li],
                    GL11.GL_UNSIGNED_INT, 0L);
            }
        }

        // 레이어 4: 글로우 메쉬 (glow shader, additive blend)
        RenderSystem.blendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE);
        shaderGlow.use();
        shaderGlow.setMatrix4("u_mvp", WeatherRenderPipeline.sharedMVP);
        shaderGlow.setVec3("u_cameraPos", (float)camPos.field_1352, (float)camPos.field_1351, (float)camPos.field_1350);
        shaderGlow.setVec2("u_tornadoPos", TornadoManager.getPosX(), TornadoManager.getPosZ());
        shaderGlow.setFloat("u_baseY", groundY);
        shaderGlow.setFloat("u_height", fullHeight);
        shaderGlow.setFloat("u_scale", fullHeight);
        // The glow gets its own strength of 40% of tornado strength, faded by distance. It is not
        // given a layer alpha.
        shaderGlow.setFloat("u_strength", TornadoManager.getStrength() * 0.40f * distFade);
        shaderGlow.setFloat("u_formProgress", formProgress);
        // Both layer 4 factors are 0, so the glow gets no rotation offset and no UV scroll.
        shaderGlow.setFloat("u_rotOffset", rotation * L_ROT_SPD[4]);
        shaderGlow.setFloat("u_uvScrollV", time * L_UV_SCROLL[4]);
        shaderGlow.setFloat("u_time", time);

        GL30.glBindVertexArray(layerVao[4]);
        GL11.glDrawElements(GL11.GL_TRIANGLES, layerIdxCount[4],
            GL11.GL_UNSIGNED_INT, 0L);

        // Unbinds the VAO so later GL calls cannot change the layer 4 vertex array.
        GL30.glBindVertexArray(0);

        // 상태 복원
        RenderSystem.defaultBlendFunc();
        RenderSystem.depthMask(false);
        // Texture units are cleared from 2 down to 0, so unit 0 is left active for the code that
        // runs after this.
        GL13.glActiveTexture(GL13.GL_TEXTURE2);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
        GL13.glActiveTexture(GL13.GL_TEXTURE1);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
        GL20.glUseProgram(0);
        RenderSystem.enableCull();
    }

    //==================================================================
    //  메쉬 업로드
    //==================================================================

    // 메인 콘 메쉬 전체 인덱스 수
    // floatsPerVert=10: pos(3)+uv(2)+uvExtra(2)+norm(3)
    // 3-batch 구성: 7344 + 3024 + 1728 = 12096
    private static final int CONE_BATCH_0 = 7344;
    private static final int CONE_BATCH_1 = 3024;
    private static final int CONE_BATCH_2 = 1728;  // innerTopFade=0.27
    /**
     * Must equal CONE_BATCH_0 + CONE_BATCH_1 + CONE_BATCH_2. uploadMeshes refuses a main cone mesh
     * whose index count differs.
     */
    private static final int CONE_TOTAL = 12096;

    private static void uploadMeshes() {
        TornadoMeshData.loadAll();
        // Returning here leaves meshReady false, so render calls this method again on the next
        // frame.
        if (!TornadoMeshData.isLoaded()) return;

        TornadoMeshData.Mesh[] meshes = {
            TornadoMeshData.getMainCone(),
            TornadoMeshData.getOuterShell(),
            TornadoMeshData.getFoamWhirl(),
            TornadoMeshData.getWindTrails(),
            TornadoMeshData.getGlowSphere()    // L4: glow shader에서 사용
        };

        // 메인 콘 인덱스 수 검증 — CONE_BATCH 상수와 일치 필요
        if (meshes[0] != null && meshes[0].indexCount != CONE_TOTAL) {
            // No buffer has been created yet at this point, and meshReady stays false, so this
            // check and its log message come back on later frames.
            DaldelinWeatherClient.LOGGER.error("[TornadoRenderer] Main cone mesh size mismatch: expected {} indices, got {}. Update CONE_BATCH_0/1/2 constants. Tornado rendering disabled.", CONE_TOTAL, meshes[0].indexCount);
            return;
        }

        for (int i = 0; i < LAYER_COUNT; i++) {
            TornadoMeshData.Mesh m = meshes[i];
            // A missing mesh keeps its handles and index count at 0.
            if (m == null) continue;

            layerIdxCount[i] = m.indexCount;
            layerFpv[i] = m.floatsPerVert;

            FloatBuffer vb = m.toVertexBuffer();
            IntBuffer ib = m.toIndexBuffer();

            layerVao[i] = GL30.glGenVertexArrays();
            layerVbo[i] = GL15.glGenBuffers();
            layerEbo[i] = GL15.glGenBuffers();

            // The VAO is bound first, so it records the element buffer binding and the attribute
            // pointers set below.
            GL30.glBindVertexArray(layerVao[i]);

            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, layerVbo[i]);
            GL15.glBufferData(GL15.GL_ARRAY_BUFFER, vb, GL15.GL_STATIC_DRAW);

            GL15.glBindBuffer(GL15.GL_ELEMENT_ARRAY_BUFFER, layerEbo[i]);
            GL15.glBufferData(GL15.GL_ELEMENT_ARRAY_BUFFER, ib, GL15.GL_STATIC_DRAW);

            // For 10 floats the stride is 40 bytes, and the attributes start at byte offsets 0,
            // 12, 20 and 28.
            int stride = m.floatsPerVert * Float.BYTES;
            // Only a 10-float vertex gets the four-attribute layout. Any other count uses three
            // attributes at byte offsets 0, 12 and 20, so 8 floats gives a stride of 32.
            if (m.floatsPerVert == 10) {
                // Main 셰이더 레이아웃 (10 floats)
                // loc 0: pos(3), loc 1: uv(2), loc 2: uvExtra(2), loc 3: norm(3)
                GL20.glEnableVertexAttribArray(0);
                GL20.glVertexAttribPointer(0, 3, GL11.GL_FLOAT, false, stride, 0L);
                GL20.glEnableVertexAttribArray(1);
                GL20.glVertexAttribPointer(1, 2, GL11.GL_FLOAT, false, stride, 3L * Float.BYTES);
                GL20.glEnableVertexAttribArray(2);
                GL20.glVertexAttribPointer(2, 2, GL11.GL_FLOAT, false, stride, 5L * Float.BYTES);
                GL20.glEnableVertexAttribArray(3);
                GL20.glVertexAttribPointer(3, 3, GL11.GL_FLOAT, false, stride, 7L * Float.BYTES);
            } else {
                // Other 셰이더 레이아웃
                // loc 0: pos(3), loc 1: uv(2), loc 2: norm(3)
                GL20.glEnableVertexAttribArray(0);
                GL20.glVertexAttribPointer(0, 3, GL11.GL_FLOAT, false, stride, 0L);
                GL20.glEnableVertexAttribArray(1);
                GL20.glVertexAttribPointer(1, 2, GL11.GL_FLOAT, false, stride, 3L * Float.BYTES);
                GL20.glEnableVertexAttribArray(2);
                GL20.glVertexAttribPointer(2, 3, GL11.GL_FLOAT, false, stride, 5L * Float.BYTES);
            }

            GL30.glBindVertexArray(0);

            // 네이티브 직접 버퍼 해제
            MemoryUtil.memFree(vb);
            MemoryUtil.memFree(ib);
        }

        meshReady = true;
    }

    //==================================================================
    //  헬퍼
    //==================================================================

    private static void restoreGLState() {
        RenderSystem.depthMask(false);
        RenderSystem.enableCull();
    }

    private static void loadTextures() {
        normalTex = loadPngTexture("assets/votiveweather/textures/tornado/tornado_normal.png");
        softTex = loadPngTexture("assets/votiveweather/textures/tornado/tornado_soft.png");
        gradientTex = loadPngTexture("assets/votiveweather/textures/tornado/tornado_gradient.png");
        cloudNoiseTex = loadPngTexture("assets/votiveweather/textures/tornado/tornado_cloud.png");
        // The load counts as successful only if all four handles are nonzero.
        texturesLoaded = normalTex != 0 && softTex != 0 && gradientTex != 0 && cloudNoiseTex != 0;
        // The textures that did load are released, so the next attempt does not leak them.
        if (!texturesLoaded) deleteTextures();
    }

    /**
     * Handles that are already 0 are skipped, and all four are reset to 0 afterwards.
     */
    private static void deleteTextures() {
        if (normalTex != 0) GL11.glDeleteTextures(normalTex);
        if (softTex != 0) GL11.glDeleteTextures(softTex);
        if (gradientTex != 0) GL11.glDeleteTextures(gradientTex);
        if (cloudNoiseTex != 0) GL11.glDeleteTextures(cloudNoiseTex);
        normalTex = softTex = gradientTex = cloudNoiseTex = 0;
    }

    private static int loadPngTexture(String path) {
        // A missing classpath resource gives 0 and is not logged.
        try (InputStream is = TornadoRenderer.class.getClassLoader().getResourceAsStream(path)) {
            if (is == null) return 0;
            class_1011 img = class_1011.method_4309(is);
            int tex = GL11.glGenTextures();
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, tex);
            // Storage sized from img is allocated with no data. img.method_4301 is then called
            // while this texture is still bound.
            GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA, img.method_4307(), img.method_4323(), 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, (ByteBuffer) null);
            img.method_4301(0, 0, 0, false);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL11.GL_REPEAT);
            // V축도 repeat: [0,1]을 넘는 UV를 래핑
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL11.GL_REPEAT);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
            img.close();
            return tex;
        } catch (Exception e) {
            DaldelinWeatherClient.LOGGER.error("[TornadoRenderer] Texture load failed: {}", path, e);
            return 0;
        }
    }

    /**
     * Only programs that are still null are loaded. The attribute names are in the same order as
     * the attribute locations set up in uploadMeshes: four names for the 10-float main layout,
     * three for the others.
     */
    private static boolean ensureShaders() {
        if (shaderMain == null) {
            shaderMain = ShaderProgram.load(
                "assets/votiveweather/shaders/tornado_lis_main.vsh",
                "assets/votiveweather/shaders/tornado_lis.fsh",
                "in_pos", "in_uv", "in_extraUV", "in_normal");
        }
        if (shaderOther == null) {
            shaderOther = ShaderProgram.load(
                "assets/votiveweather/shaders/tornado_lis_other.vsh",
                "assets/votiveweather/shaders/tornado_lis.fsh",
                "in_pos", "in_uv", "in_normal");
        }
        // The glow uses the same vertex shader as shaderOther with its own fragment shader, so it
        // reads the three-attribute layout.
        if (shaderGlow == null) {
            shaderGlow = ShaderProgram.load(
                "assets/votiveweather/shaders/tornado_lis_other.vsh",
                "assets/votiveweather/shaders/tornado_lis_glow.fsh",
                "in_pos", "in_uv", "in_normal");
        }
        // Returns true only when all three programs exist.
        return shaderMain != null && shaderOther != null && shaderGlow != null;
    }

    /**
     * The wind tapes and ground disc are released first, then the shaders, mesh buffers and
     * textures. The cleared fields and flags make the next render recreate everything.
     */
    public static void destroy() {
        TornadoWindTapes.destroy();
        TornadoGroundDisc.destroy();

        if (shaderMain != null) { shaderMain.destroy(); shaderMain = null; }
        if (shaderOther != null) { shaderOther.destroy(); shaderOther = null; }
        if (shaderGlow != null) { shaderGlow.destroy(); shaderGlow = null; }

        // Mesh handles are deleted only when the upload finished. Each handle is set back to 0
        // after it is deleted.
        if (meshReady) {
            for (int i = 0; i < LAYER_COUNT; i++) {
                if (layerVao[i] != 0) GL30.glDeleteVertexArrays(layerVao[i]);
                if (layerVbo[i] != 0) GL15.glDeleteBuffers(layerVbo[i]);
                if (layerEbo[i] != 0) GL15.glDeleteBuffers(layerEbo[i]);
                layerVao[i] = layerVbo[i] = layerEbo[i] = 0;
            }
            meshReady = false;
        }
        if (texturesLoaded) {
            deleteTextures();
            texturesLoaded = false;
        }
    }
}
