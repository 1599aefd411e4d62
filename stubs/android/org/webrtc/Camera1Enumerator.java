/*
 * Stand-in for org.webrtc.Camera1Enumerator of the WebRTC Android library. The real one lists the
 * device cameras through android.hardware.Camera for the native engine, which cannot run on the JVM.
 * This one lists two devices, "front" and "back", and makes stand-in capturers for them.
 */
package org.webrtc;

public class Camera1Enumerator implements CameraEnumerator {

    public Camera1Enumerator(boolean captureToTexture) {
    }

    @Override
    public String[] getDeviceNames() {
        return new String[] {"front", "back"};
    }

    @Override
    public boolean isFrontFacing(String deviceName) {
        return "front".equals(deviceName);
    }

    @Override
    public CameraVideoCapturer createCapturer(String deviceName,
            CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        return new CameraCapturer(deviceName, eventsHandler, this);
    }
}
