/*
 * Stand-in for org.webrtc.GlRectDrawer of the WebRTC Android library. The real drawer runs GLES
 * shaders for frames of the native engine, and neither GLES nor the engine runs on the JVM; this one
 * draws nothing.
 */
package org.webrtc;

public class GlRectDrawer implements RendererCommon.GlDrawer {

    public GlRectDrawer() {
    }

    @Override
    public void release() {
    }
}
