/*
 * Stand-in for org.webrtc.SurfaceTextureHelper of the WebRTC Android library. The real helper runs a
 * GL thread that receives camera textures for the native engine, which cannot run on the JVM; the
 * stand-in capturers need no texture, so this holds nothing.
 */
package org.webrtc;

public class SurfaceTextureHelper {

    private SurfaceTextureHelper() {
    }

    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        return new SurfaceTextureHelper();
    }

    public void dispose() {
    }
}
