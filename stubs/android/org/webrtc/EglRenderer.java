/*
 * Stand-in for org.webrtc.EglRenderer of the WebRTC Android library. The real class draws frames of
 * the native engine with EGL, which cannot run on the JVM; only its FrameListener interface is used,
 * and the stand-in SurfaceViewRenderer calls it with a Bitmap filled with the frame's colour.
 */
package org.webrtc;

import android.graphics.Bitmap;

public class EglRenderer {

    public interface FrameListener {

        void onFrame(Bitmap frame);
    }

    private EglRenderer() {
    }
}
