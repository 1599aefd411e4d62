/*
 * Stand-in for org.webrtc.VideoDecoderFactory of the WebRTC Android library (the native engine and
 * its decoders cannot run on the JVM). Only the type is kept, for the factory builder.
 */
package org.webrtc;

public interface VideoDecoderFactory {
}
