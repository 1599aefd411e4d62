/*
 * Stand-in for org.webrtc.CapturerObserver of the WebRTC Android library (the native engine cannot
 * run on the JVM). A stand-in VideoSource gives one to its capturer and passes captured frames on to
 * its tracks.
 */
package org.webrtc;

public interface CapturerObserver {

    void onCapturerStarted(boolean success);

    void onCapturerStopped();

    void onFrameCaptured(VideoFrame frame);
}
