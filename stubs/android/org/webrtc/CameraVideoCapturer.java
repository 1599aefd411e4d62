/*
 * Stand-in for org.webrtc.CameraVideoCapturer of the WebRTC Android library. The real capturers open
 * the device camera for the native engine, which cannot run on the JVM; the stand-in capturer (made
 * by Camera1Enumerator or Camera2Enumerator) delivers one plain frame when capture starts, and
 * switchCamera flips between the "front" and "back" devices.
 */
package org.webrtc;

public interface CameraVideoCapturer extends VideoCapturer {

    interface CameraEventsHandler {

        void onCameraOpening(String cameraName);

        void onFirstFrameAvailable();

        void onCameraClosed();
    }

    interface CameraSwitchHandler {

        void onCameraSwitchDone(boolean isFrontCamera);

        void onCameraSwitchError(String errorDescription);
    }

    void switchCamera(CameraSwitchHandler switchEventsHandler);
}
