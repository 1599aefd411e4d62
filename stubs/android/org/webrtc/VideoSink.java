/*
 * Stand-in for org.webrtc.VideoSink of the WebRTC Android library (the native engine cannot run on
 * the JVM). Stand-in video tracks hand their plain VideoFrames to it.
 */
package org.webrtc;

public interface VideoSink {

    void onFrame(VideoFrame frame);
}
