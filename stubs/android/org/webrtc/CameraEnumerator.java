/*
 * Stand-in for org.webrtc.CameraEnumerator of the WebRTC Android library (the native engine cannot
 * run on the JVM). The stand-in enumerators list two devices, "front" and "back".
 */
package org.webrtc;

public interface CameraEnumerator {

    String[] getDeviceNames();

    boolean isFrontFacing(String deviceName);

    CameraVideoCapturer createCapturer(String deviceName,
            CameraVideoCapturer.CameraEventsHandler eventsHandler);
}
