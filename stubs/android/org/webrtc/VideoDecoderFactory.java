/*
 * Stand-in for org.webrtc.VideoDecoderFactory of the WebRTC Android library (the native engine and
 * its decoders cannot run on the JVM). Only the list of supported codecs is kept.
 */
package org.webrtc;

public interface VideoDecoderFactory {

    VideoCodecInfo[] getSupportedCodecs();
}
