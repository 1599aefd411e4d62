/*
 * Stand-in for org.webrtc.RtpReceiver of the WebRTC Android library (the native engine cannot run on
 * the JVM). Only the type is needed: the stand-in PeerConnection reports remote media through
 * onAddStream and never through onAddTrack.
 */
package org.webrtc;

public class RtpReceiver {

    RtpReceiver() {
    }
}
