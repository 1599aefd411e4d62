/*
 * Stand-in for org.webrtc.VideoCodecInfo of the WebRTC Android library (the native engine cannot run
 * on the JVM). Only the codec name is kept.
 */
package org.webrtc;

public class VideoCodecInfo {

    public final String name;

    VideoCodecInfo(String name) {
        this.name = name;
    }
}
