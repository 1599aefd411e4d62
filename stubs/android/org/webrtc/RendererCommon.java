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

    /** The stand-in renderers never draw, so a drawer is only released. */
    public interface GlDrawer {

        void release();
    }

    public enum ScalingType {
        SCALE_ASPECT_FIT, SCALE_ASPECT_FILL, SCALE_ASPECT_BALANCED
    }

    private RendererCommon() {
    }
}
