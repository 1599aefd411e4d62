/*
 * Stand-in for org.webrtc.AudioSource of the WebRTC Android library (the native engine cannot run on
 * the JVM). Nothing is recorded.
 */
package org.webrtc;

public class AudioSource {

    AudioSource() {
    }

    public void dispose() {
    }
}
