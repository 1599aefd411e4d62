/*
 * Stand-in for org.webrtc.Camera2Enumerator of the WebRTC Android library. The real one lists the
 * device cameras through android.hardware.camera2 for the native engine, which cannot run on the
 * JVM. This one lists two devices, "front" and "back", and makes stand-in capturers for them.
 */
package org.webrtc;

import android.content.Context;

public class Camera2Enumerator extends Camera1Enumerator {

    public Camera2Enumerator(Context context) {
        super(false);
    }
}
