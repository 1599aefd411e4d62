/*
 * Stand-in for org.webrtc.PeerConnection of the WebRTC Android library. The real connection is run
 * by the native WebRTC engine, which cannot run on the JVM. This one sends no media and uses no
 * network; it plays the signalling part only:
 * - createOffer/createAnswer write SDP text from the tracks of the streams added: an "m=audio"
 *   section always (rtpmap lines for opus, ISAC, G722 and PCMU; a=sendrecv with a local audio track,
 *   else a=recvonly), and an "m=video" section (VP8, VP9 and H264 rtpmap lines) when a local video
 *   track was added. Each section with a local track carries "a=msid:<stream id> <track id>".
 *   createAnswer fails unless a remote offer is set.
 * - Setting descriptions moves the signaling state STABLE -> HAVE_LOCAL_OFFER / HAVE_REMOTE_OFFER ->
 *   STABLE (a description set in the wrong state fails through onSetFailure). A provisional answer is
 *   taken as a final one.
 * - The first local description gathers one host candidate on 127.0.0.1 (mid "audio", index 0),
 *   reported after onSetSuccess, then gathering COMPLETE.
 * - Setting a remote description reports, before onSetSuccess, a remote stream through onAddStream:
 *   an audio track, plus a video track holding one 640x480 orange frame of its own when the
 *   description has an m=video section. The stream id is the first a=msid id ("default" without
 *   one). A later remote description reports a new stream (after onRemoveStream of the old one) only
 *   when the stream id or the presence of video changed.
 * - ICE goes CHECKING then CONNECTED as soon as both descriptions are set and one remote candidate
 *   (with SDP text, added after the remote description) was added. close() reports CLOSED states.
 * Every operation runs, and every observer callback comes, on the factory's signaling thread in the
 * order the operations were issued; operations issued after close() or after the factory was
 * disposed are dropped without callbacks.
 */
package org.webrtc;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

public class PeerConnection {

    public enum IceGatheringState {
        NEW, GATHERING, COMPLETE
    }

    public enum IceConnectionState {
        NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED
    }

    public enum SignalingState {
        STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED
    }

    public interface Observer {

        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        default void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
        }
    }

    /** The stand-in uses no network, so an ICE server keeps nothing of what it is built from. */
    public static class IceServer {

        private IceServer() {
        }

        public static Builder builder(String uri) {
            return new Builder();
        }

        public static class Builder {

            private Builder() {
            }

            public Builder setUsername(String username) {
                return this;
            }

            public Builder setPassword(String password) {
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer();
            }
        }
    }

    public static class RTCConfiguration {

        public RTCConfiguration(List<IceServer> iceServers) {
        }
    }

    private static final AtomicInteger CONNECTION_COUNT = new AtomicInteger();
    private static final String[] AUDIO_RTPMAPS = {
        "111 opus/48000/2", "103 ISAC/16000", "104 ISAC/32000", "9 G722/8000", "0 PCMU/8000"
    };
    private static final String[] VIDEO_RTPMAPS = {"96 VP8/90000", "98 VP9/90000", "102 H264/90000"};
    private static final int REMOTE_FRAME_WIDTH = 640;
    private static final int REMOTE_FRAME_HEIGHT = 480;
    private static final int REMOTE_FRAME_COLOR = 0xFFFF9800;

    private final PeerConnectionFactory factory;
    private final Observer observer;
    private final int number = CONNECTION_COUNT.incrementAndGet();

    // Touched on the signaling thread only.
    private final List<MediaStream> localStreams = new ArrayList<>();
    private SignalingState signalingState = SignalingState.STABLE;
    private IceConnectionState iceConnectionState = IceConnectionState.NEW;
    private boolean gathered;
    private int remoteCandidates;
    private MediaStream remoteStream;
    private int sdpVersion;
    private boolean closed;

    private volatile SessionDescription localDescription;
    private volatile SessionDescription remoteDescription;

    PeerConnection(PeerConnectionFactory factory, Observer observer) {
        this.factory = factory;
        this.observer = observer;
    }

    public SessionDescription getLocalDescription() {
        return localDescription;
    }

    public boolean addStream(MediaStream stream) {
        run(() -> localStreams.add(stream));
        return true;
    }

    public void removeStream(MediaStream stream) {
        run(() -> localStreams.remove(stream));
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        run(() -> sdpObserver.onCreateSuccess(
                new SessionDescription(SessionDescription.Type.OFFER, writeSdp(true))));
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        run(() -> {
            if (signalingState != SignalingState.HAVE_REMOTE_OFFER) {
                sdpObserver.onCreateFailure("CreateAnswer called in state " + signalingState);
                return;
            }
            sdpObserver.onCreateSuccess(
                    new SessionDescription(SessionDescription.Type.ANSWER, writeSdp(false)));
        });
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        run(() -> {
            SignalingState next = nextSignalingState(sdp.type, true);
            if (next == null) {
                sdpObserver.onSetFailure("SetLocalDescription of type "
                        + sdp.type.canonicalForm() + " called in state " + signalingState);
                return;
            }
            localDescription = sdp;
            changeSignalingState(next);
            sdpObserver.onSetSuccess();
            if (!gathered) {
                gathered = true;
                observer.onIceGatheringChange(IceGatheringState.GATHERING);
                observer.onIceCandidate(new IceCandidate("audio", 0, "candidate:1 1 udp 2122260223 127.0.0.1 "
                        + (50000 + number) + " typ host generation 0"));
                observer.onIceGatheringChange(IceGatheringState.COMPLETE);
            }
            checkIceConnected();
        });
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        run(() -> {
            SignalingState next = nextSignalingState(sdp.type, false);
            if (next == null) {
                sdpObserver.onSetFailure("SetRemoteDescription of type "
                        + sdp.type.canonicalForm() + " called in state " + signalingState);
                return;
            }
            remoteDescription = sdp;
            changeSignalingState(next);
            updateRemoteStream(sdp.description);
            sdpObserver.onSetSuccess();
            checkIceConnected();
        });
    }

    public boolean addIceCandidate(IceCandidate candidate) {
        run(() -> {
            if (remoteDescription != null && candidate.sdp != null) {
                remoteCandidates++;
                checkIceConnected();
            }
        });
        return true;
    }

    public void close() {
        run(() -> {
            closed = true;
            changeSignalingState(SignalingState.CLOSED);
            changeIceConnectionState(IceConnectionState.CLOSED);
        });
    }

    public void dispose() {
        close();
    }

    private void run(Runnable operation) {
        try {
            factory.signalingThread.execute(() -> {
                if (!closed) {
                    operation.run();
                }
            });
        } catch (RejectedExecutionException e) {
            // The factory was disposed, and its connections with it.
        }
    }

    /** Returns null when a description of that type may not be set in the current state. */
    private SignalingState nextSignalingState(SessionDescription.Type type, boolean local) {
        if (type == SessionDescription.Type.OFFER) {
            SignalingState offered =
                    local ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.HAVE_REMOTE_OFFER;
            return signalingState == SignalingState.STABLE || signalingState == offered ? offered : null;
        }
        SignalingState answering =
                local ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.HAVE_LOCAL_OFFER;
        return signalingState == answering ? SignalingState.STABLE : null;
    }

    private void changeSignalingState(SignalingState newState) {
        if (signalingState != newState) {
            signalingState = newState;
            observer.onSignalingChange(newState);
        }
    }

    private void changeIceConnectionState(IceConnectionState newState) {
        if (iceConnectionState != newState) {
            iceConnectionState = newState;
            observer.onIceConnectionChange(newState);
        }
    }

    private void checkIceConnected() {
        if (iceConnectionState == IceConnectionState.NEW && localDescription != null
                && remoteDescription != null && remoteCandidates > 0) {
            changeIceConnectionState(IceConnectionState.CHECKING);
            changeIceConnectionState(IceConnectionState.CONNECTED);
        }
    }

    private void updateRemoteStream(String description) {
        String streamId = null;
        boolean hasVideo = false;
        for (String line : description.split("\r?\n")) {
            if (line.startsWith("m=video ")) {
                hasVideo = true;
            } else if (streamId == null && line.startsWith("a=msid:")) {
                streamId = line.substring("a=msid:".length()).split(" ")[0];
            }
        }
        if (streamId == null) {
            streamId = "default";
        }
        if (remoteStream != null && remoteStream.getId().equals(streamId)
                && remoteStream.videoTracks.isEmpty() != hasVideo) {
            return;
        }
        if (remoteStream != null) {
            observer.onRemoveStream(remoteStream);
        }
        MediaStream stream = new MediaStream(streamId);
        stream.addTrack(new AudioTrack(streamId + "a0"));
        if (hasVideo) {
            stream.addTrack(new VideoTrack(streamId + "v0",
                    new VideoFrame(REMOTE_FRAME_WIDTH, REMOTE_FRAME_HEIGHT, 0, REMOTE_FRAME_COLOR)));
        }
        remoteStream = stream;
        observer.onAddStream(stream);
    }

    private String writeSdp(boolean offer) {
        String streamId = null;
        AudioTrack audioTrack = null;
        VideoTrack videoTrack = null;
        for (MediaStream stream : localStreams) {
            if (audioTrack == null && !stream.audioTracks.isEmpty()) {
                audioTrack = stream.audioTracks.get(0);
                streamId = streamId == null ? stream.getId() : streamId;
            }
            if (videoTrack == null && !stream.videoTracks.isEmpty()) {
                videoTrack = stream.videoTracks.get(0);
                streamId = streamId == null ? stream.getId() : streamId;
            }
        }
        StringBuilder sdp = new StringBuilder()
                .append("v=0\r\n")
                .append("o=- ").append(1000000 + number).append(' ').append(++sdpVersion)
                .append(" IN IP4 127.0.0.1\r\n")
                .append("s=-\r\n")
                .append("t=0 0\r\n")
                .append("a=group:BUNDLE audio").append(videoTrack != null ? " video" : "").append("\r\n");
        if (streamId != null) {
            sdp.append("a=msid-semantic: WMS ").append(streamId).append("\r\n");
        }
        appendSection(sdp, "audio", "111 103 104 9 0", AUDIO_RTPMAPS, offer, streamId, audioTrack);
        if (videoTrack != null) {
            appendSection(sdp, "video", "96 98 102", VIDEO_RTPMAPS, offer, streamId, videoTrack);
        }
        return sdp.toString();
    }

    private void appendSection(StringBuilder sdp, String mid, String payloadTypes, String[] rtpmaps,
            boolean offer, String streamId, MediaStreamTrack track) {
        sdp.append("m=").append(mid).append(" 9 UDP/TLS/RTP/SAVPF ").append(payloadTypes).append("\r\n")
                .append("c=IN IP4 0.0.0.0\r\n")
                .append("a=ice-ufrag:ufrag").append(number).append("\r\n")
                .append("a=ice-pwd:standinicepassword").append(number).append("\r\n")
                .append("a=setup:").append(offer ? "actpass" : "active").append("\r\n")
                .append("a=mid:").append(mid).append("\r\n")
                .append(track != null ? "a=sendrecv" : "a=recvonly").append("\r\n")
                .append("a=rtcp-mux\r\n");
        for (String rtpmap : rtpmaps) {
            sdp.append("a=rtpmap:").append(rtpmap).append("\r\n");
        }
        if (track != null) {
            sdp.append("a=msid:").append(streamId).append(' ').append(track.id()).append("\r\n");
        }
    }
}
