// Stand-in for Minecraft 1.21.1 RenderSystem (com.mojang.blaze3d.systems): only what the mod uses.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.platform.GlStateManager;
import java.util.function.Supplier;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_5944;
import net.minecraft.class_6854;
import net.minecraft.class_8251;
import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;

public class RenderSystem {
    private static final float[] shaderColor = {1, 1, 1, 1};
    private static final float[] fogColor = {0, 0, 0, 0};
    private static float fogStart, fogEnd = 1;
    private static final int[] shaderTextures = new int[12];
    private static class_5944 shader;
    private static final Matrix4f projectionMatrix = new Matrix4f(), savedProjectionMatrix = new Matrix4f();
    private static final Matrix4f modelViewMatrix = new Matrix4f();
    private static final Matrix4fStack modelViewStack = new Matrix4fStack(16);

    /**
     * This stub always returns true; the game's RenderSystem compares the current thread with the
     * render thread.
     */
    public static boolean isOnRenderThread() { return true; }

    public static void enableDepthTest() { GL11.glEnable(GL11.GL_DEPTH_TEST); }
    public static void disableDepthTest() { GL11.glDisable(GL11.GL_DEPTH_TEST); }
    public static void enableBlend() { GL11.glEnable(GL11.GL_BLEND); }
    public static void disableBlend() { GL11.glDisable(GL11.GL_BLEND); }
    public static void enableCull() { GL11.glEnable(GL11.GL_CULL_FACE); }
    public static void disableCull() { GL11.glDisable(GL11.GL_CULL_FACE); }
    public static void enableScissor(int x, int y, int w, int h) { GL11.glEnable(GL11.GL_SCISSOR_TEST); GL11.glScissor(x, y, w, h); }
    public static void disableScissor() { GL11.glDisable(GL11.GL_SCISSOR_TEST); }
    public static void enablePolygonOffset() { GL11.glEnable(GL11.GL_POLYGON_OFFSET_FILL); }
    public static void disablePolygonOffset() { GL11.glDisable(GL11.GL_POLYGON_OFFSET_FILL); }
    public static void polygonOffset(float factor, float units) { GL11.glPolygonOffset(factor, units); }
    public static void depthMask(boolean mask) { GL11.glDepthMask(mask); }
    public static void depthFunc(int func) { GL11.glDepthFunc(func); }
    public static void colorMask(boolean r, boolean g, boolean b, boolean a) { GL11.glColorMask(r, g, b, a); }
    public static void viewport(int x, int y, int w, int h) { GL11.glViewport(x, y, w, h); }
    public static void clearColor(float r, float g, float b, float a) { GL11.glClearColor(r, g, b, a); }
    public static void blendEquation(int mode) { GL14.glBlendEquation(mode); }
    public static void blendFunc(int src, int dst) { GL11.glBlendFunc(src, dst); }
    public static void blendFunc(GlStateManager.class_4535 src, GlStateManager.class_4534 dst) { GL11.glBlendFunc(src.value, dst.value); }
    public static void blendFuncSeparate(int srcRgb, int dstRgb, int srcAlpha, int dstAlpha) { GL14.glBlendFuncSeparate(srcRgb, dstRgb, srcAlpha, dstAlpha); }
    public static void defaultBlendFunc() { GL14.glBlendFuncSeparate(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA, GL11.GL_ONE, GL11.GL_ZERO); }
    public static void activeTexture(int unit) { GL13.glActiveTexture(unit); }
    public static void bindTexture(int id) { GL11.glBindTexture(GL11.GL_TEXTURE_2D, id); }

    public static void setShaderColor(float r, float g, float b, float a) {
        shaderColor[0] = r; shaderColor[1] = g; shaderColor[2] = b; shaderColor[3] = a;
    }
    public static float[] getShaderColor() { return shaderColor; }

    public static void setShaderFogStart(float start) { fogStart = start; }
    public static void setShaderFogEnd(float end) { fogEnd = end; }
    public static float getShaderFogStart() { return fogStart; }
    public static float getShaderFogEnd() { return fogEnd; }
    public static void setShaderFogColor(float r, float g, float b) {
        fogColor[0] = r; fogColor[1] = g; fogColor[2] = b; fogColor[3] = 1;
    }
    public static float[] getShaderFogColor() { return fogColor; }
    /**
     * This stub ignores the shape, while the game's RenderSystem stores it for its shaders.
     */
    public static void setShaderFogShape(class_6854 shape) {}

    public static void setShaderTexture(int slot, class_2960 id) {
        shaderTextures[slot] = class_310.method_1551().method_1531().method_4619(id).method_4624();
    }
    public static void setShaderTexture(int slot, int glId) { shaderTextures[slot] = glId; }
    public static int getShaderTexture(int slot) { return shaderTextures[slot]; }

    public static void setShader(Supplier<class_5944> program) { shader = program.get(); }
    public static class_5944 getShader() { return shader; }

    /**
     * Only the matrix is kept; the sorter, which the game's RenderSystem also stores, is dropped.
     */
    public static void setProjectionMatrix(Matrix4f matrix, class_8251 sorter) { projectionMatrix.set(matrix); }
    public static void backupProjectionMatrix() { savedProjectionMatrix.set(projectionMatrix); }
    public static void restoreProjectionMatrix() { projectionMatrix.set(savedProjectionMatrix); }
    public static Matrix4f getProjectionMatrix() { return projectionMatrix; }
    public static Matrix4fStack getModelViewStack() { return modelViewStack; }
    public static void applyModelViewMatrix() { modelViewMatrix.set(modelViewStack); }
    public static Matrix4f getModelViewMatrix() { return modelViewMatrix; }
}
