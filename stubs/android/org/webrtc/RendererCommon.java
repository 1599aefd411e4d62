/*
 * Stand-in for org.webrtc.RendererCommon of the WebRTC Android library (its renderers draw frames of
 * the native engine with GLES, and neither runs on the JVM). It keeps the renderer event interface,
 * the scaling types and the drawer interface.
 */
package org.webrtc;

public class RendererCommon {

    public interface RendererEvents {

        void onFirstFrameRendered();

        void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation);
    }

    /** The stand-in renderers never draw, so no drawer method is called except release(). */
    public interface GlDrawer {

        void drawOes(int oesTextureId, float[] texMatrix, int frameWidth, int frameHeight,
                int viewportX, int viewportY, int viewportWidth, int viewportHeight);

        void drawRgb(int textureId, float[] texMatrix, int frameWidth, int frameHeight,
                int viewportX, int viewportY, int viewportWidth, int viewportHeight);

        void drawYuv(int[] yuvTextures, float[] texMatrix, int frameWidth, int frameHeight,
                int viewportX, int viewportY, int viewportWidth, int viewportHeight);

        void release();
    }

    public enum ScalingType {
        SCALE_ASPECT_FIT, SCALE_ASPECT_FILL, SCALE_ASPECT_BALANCED
    }

    private RendererCommon() {
    }
}
