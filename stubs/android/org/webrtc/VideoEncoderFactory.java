/*
 * Stand-in for org.webrtc.VideoEncoderFactory of the WebRTC Android library (the native engine and
 * its encoders cannot run on the JVM). Only the list of supported codecs is kept.
 */
package org.webrtc;

public interface VideoEncoderFactory {

    VideoCodecInfo[] getSupportedCodecs();
}
