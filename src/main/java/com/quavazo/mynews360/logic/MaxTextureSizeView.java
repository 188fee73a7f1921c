/*
 * Queries the GPU's GL_MAX_TEXTURE_SIZE through EGL14. It initializes the default display, picks
 * an ES 2 config with pbuffer support, makes a 1x1 pbuffer context current, reads the limit and
 * then tears the context down. getDimensions wraps the result as a square Dimensions for its
 * callback and falls back to Device.getMaxTextureSize when the query gives zero.
 */
package com.quavazo.mynews360.logic;

import android.content.Context;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.util.AttributeSet;
import android.view.View;

/**
 * Finds the largest texture size the GPU takes. The value is read from a small offscreen GL context, so
 * the view needs no surface of its own and reports at once. Where no GL context can be had (or it
 * reports nothing), the current default of Device is reported.
 */
public class MaxTextureSizeView extends View
{
    public MaxTextureSizeView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * Runs the callback before returning.
     */
    public void getDimensions(Callback callback)
    {
        // The query runs on the calling thread and leaves no context current there afterwards.
        int size = queryMaxTextureSize();

        callback.callback(size > 0 ? new Dimensions(size, size) : Device.getMaxTextureSize());
    }

    /**
     * Returns 0 when no GL context could be made current.
     */
    private static int queryMaxTextureSize()
    {
        EGLDisplay display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        // version receives the major and minor numbers at offsets 0 and 1.
        if (display == EGL14.EGL_NO_DISPLAY || !EGL14.eglInitialize(display, version, 0, version, 1))
            return 0;

        int[] configAttribs = {
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
                EGL14.EGL_NONE };
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        // Asks for at most one config; zero matches means no ES 2 pbuffer support.
        if (!EGL14.eglChooseConfig(display, configAttribs, 0, configs, 0, 1, numConfigs, 0) || numConfigs[0] == 0)
            return 0;

        int[] contextAttribs = { EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE };
        EGLContext context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT, contextAttribs, 0);
        // The 1x1 pbuffer exists only so that the context can be made current.
        int[] surfaceAttribs = { EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE };
        EGLSurface surface = EGL14.eglCreatePbufferSurface(display, configs[0], surfaceAttribs, 0);

        int[] maxSize = new int[1];
        if (EGL14.eglMakeCurrent(display, surface, surface, context))
        {
            GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, maxSize, 0);
            // Unbinds first, so the destroy calls below can free the objects at once.
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
        }

        // The display itself stays initialized: it is shared with the rest of the process.
        EGL14.eglDestroySurface(display, surface);
        EGL14.eglDestroyContext(display, context);

        // Still 0 when eglMakeCurrent failed, since new int arrays start zeroed.
        return maxSize[0];
    }

    public interface Callback
    {
        void callback(Dimensions dim);
    }
}
