/*
 * Stand-in for org.webrtc.AudioTrack of the WebRTC Android library (the native engine cannot run on
 * the JVM). No sound is captured or played; the track only has an id and an enabled flag.
 */
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {

    AudioTrack(String id) {
        super(id);
    }
}
