package com.daldelin.weather.client.render;

import org.lwjgl.opengl.ARBDrawInstanced;
import org.lwjgl.opengl.ARBInstancedArrays;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL31;
import org.lwjgl.opengl.GL33;

/**
 * Instancing wrappers: uses the OpenGL core calls when the context supports GL 3.3,
 * otherwise the ARB extension equivalents. GL33 presence is resolved once at first call.
 */
public final class GLCompat {

    private static boolean useCore;
    private static boolean resolved;

    /**
     * Reads the capabilities of the context current on the calling thread, so the first call needs
     * a current GL context. The result is cached and never re-read.
     */
    private static void resolve() {
        if (!resolved) {
            useCore  = GL.getCapabilities().OpenGL33;
            resolved = true;
        }
    }

    public static void vertexAttribDivisor(int index, int divisor) {
        resolve();
        if (useCore)  GL33.glVertexAttribDivisor(index, divisor);
        else          ARBInstancedArrays.glVertexAttribDivisorARB(index, divisor);
    }

    public static void drawArraysInstanced(int mode, int first, int count, int primcount) {
        resolve();
        // glDrawArraysInstanced is core from 3.1, but the 3.3 flag decides here, the same as for
        // the divisor.
        if (useCore)  GL31.glDrawArraysInstanced(mode, first, count, primcount);
        else          ARBDrawInstanced.glDrawArraysInstancedARB(mode, first, count, primcount);
    }
}
