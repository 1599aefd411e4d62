/*
 * Stand-in for org.webrtc.DataChannel of the WebRTC Android library (the native engine cannot run on
 * the JVM). The stand-in PeerConnection never opens data channels; only the label is kept.
 */
package org.webrtc;

public class DataChannel {

    private final String label;

    DataChannel(String label) {
        this.label = label;
    }

    public String label() {
        return label;
    }
}
