/*
 * Stand-in for org.webrtc.SdpObserver of the WebRTC Android library (the native engine cannot run on
 * the JVM). The stand-in PeerConnection calls it on its factory's signaling thread.
 */
package org.webrtc;

public interface SdpObserver {

    void onCreateSuccess(SessionDescription sdp);

    void onSetSuccess();

    void onCreateFailure(String error);

    void onSetFailure(String error);
}
