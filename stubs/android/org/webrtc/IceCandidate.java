/*
 * Stand-in for org.webrtc.IceCandidate of the WebRTC Android library. The real library needs the
 * native WebRTC engine, which cannot run on the JVM; this class is the same plain holder.
 */
package org.webrtc;

public class IceCandidate {

    public final String sdpMid;
    public final int sdpMLineIndex;
    public final String sdp;

    public IceCandidate(String sdpMid, int sdpMLineIndex, String sdp) {
        this.sdpMid = sdpMid;
        this.sdpMLineIndex = sdpMLineIndex;
        this.sdp = sdp;
    }
}
