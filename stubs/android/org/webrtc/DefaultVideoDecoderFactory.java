/*
 * Stand-in for org.webrtc.DefaultVideoDecoderFactory of the WebRTC Android library. The real factory
 * offers the device's hardware decoders and the native software ones, none of which run on the JVM.
 * This one decodes nothing.
 */
package org.webrtc;

public class DefaultVideoDecoderFactory implements VideoDecoderFactory {

    public DefaultVideoDecoderFactory(EglBase.Context eglContext) {
    }
}
