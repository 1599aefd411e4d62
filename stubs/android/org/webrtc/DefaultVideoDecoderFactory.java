/*
 * Stand-in for org.webrtc.DefaultVideoDecoderFactory of the WebRTC Android library. The real factory
 * offers the device's hardware decoders and the native software ones, none of which run on the JVM.
 * This one decodes nothing and reports the codecs the stand-in SDP lists: VP8, VP9 and H264.
 */
package org.webrtc;

public class DefaultVideoDecoderFactory implements VideoDecoderFactory {

    public DefaultVideoDecoderFactory(EglBase.Context eglContext) {
    }

    @Override
    public VideoCodecInfo[] getSupportedCodecs() {
        return new VideoCodecInfo[] {
            new VideoCodecInfo("VP8"), new VideoCodecInfo("VP9"), new VideoCodecInfo("H264")
        };
    }
}
