/*
 * Stand-in for org.webrtc.MediaConstraints of the WebRTC Android library (the native engine cannot
 * run on the JVM). The stand-in engine reads no constraints, so this one carries none.
 */
package org.webrtc;

public class MediaConstraints {

    public MediaConstraints() {
    }
}
