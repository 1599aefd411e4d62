/*
 * Stand-in for org.webrtc.PeerConnectionFactory of the WebRTC Android library. The real factory
 * loads and starts the native WebRTC engine, which cannot run on the JVM. This one makes the plain
 * stand-in connections, sources, tracks and streams, and owns one background thread (the
 * "signaling thread"): every PeerConnection it creates runs its operations and calls its observers
 * there, one at a time, in the order the operations were issued. dispose() ends that thread once the
 * work already queued is done.
 */
package org.webrtc;

import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class PeerConnectionFactory {

    private static final AtomicInteger FACTORY_COUNT = new AtomicInteger();

    final ExecutorService signalingThread =
            newSerialExecutor("webrtc-signaling-" + FACTORY_COUNT.incrementAndGet());

    public static class InitializationOptions {

        private InitializationOptions() {
        }

        public static Builder builder(Context applicationContext) {
            return new Builder();
        }

        public static class Builder {

            private Builder() {
            }

            public InitializationOptions createInitializationOptions() {
                return new InitializationOptions();
            }
        }
    }

    /** The stand-in encodes and decodes nothing, so the codec factories are accepted and ignored. */
    public static class Builder {

        private Builder() {
        }

        public Builder setVideoEncoderFactory(VideoEncoderFactory videoEncoderFactory) {
            return this;
        }

        public Builder setVideoDecoderFactory(VideoDecoderFactory videoDecoderFactory) {
            return this;
        }

        public PeerConnectionFactory createPeerConnectionFactory() {
            return new PeerConnectionFactory();
        }
    }

    /** There is no native library to load; kept so start-up reads as with the real engine. */
    public static void initialize(InitializationOptions options) {
    }

    public static Builder builder() {
        return new Builder();
    }

    private PeerConnectionFactory() {
    }

    /** The ICE servers are not contacted: the stand-in only gathers a loopback host candidate. */
    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration rtcConfig,
            PeerConnection.Observer observer) {
        return new PeerConnection(this, observer);
    }

    public MediaStream createLocalMediaStream(String label) {
        return new MediaStream(label);
    }

    public AudioSource createAudioSource(MediaConstraints constraints) {
        return new AudioSource();
    }

    public AudioTrack createAudioTrack(String id, AudioSource source) {
        return new AudioTrack(id);
    }

    public VideoSource createVideoSource(boolean isScreencast) {
        return new VideoSource();
    }

    public VideoTrack createVideoTrack(String id, VideoSource source) {
        return source.createTrack(id);
    }

    public void dispose() {
        signalingThread.shutdown();
    }

    /**
     * One daemon thread that ends after 10 s without work, so a factory or renderer left undisposed
     * keeps no thread.
     */
    static ExecutorService newSerialExecutor(String threadName) {
        ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 10, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(), runnable -> {
                    Thread thread = new Thread(runnable, threadName);
                    thread.setDaemon(true);
                    return thread;
                });
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }
}
