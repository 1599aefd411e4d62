/*
 * Stand-in for org.webrtc.DefaultVideoEncoderFactory of the WebRTC Android library. The real factory
 * offers the device's hardware encoders and the native software ones, none of which run on the JVM.
 * This one encodes nothing and reports the codecs the stand-in SDP lists: VP8, VP9 and H264.
 */
package org.webrtc;

public class DefaultVideoEncoderFactory implements VideoEncoderFactory {

    public DefaultVideoEncoderFactory(EglBase.Context eglContext, boolean enableIntelVp8Encoder,
            boolean enableH264HighProfile) {
    }

    @Override
    public VideoCodecInfo[] getSupportedCodecs() {
        return new VideoCodecInfo[] {
            new VideoCodecInfo("VP8"), new VideoCodecInfo("VP9"), new VideoCodecInfo("H264")
        };
    }
}
