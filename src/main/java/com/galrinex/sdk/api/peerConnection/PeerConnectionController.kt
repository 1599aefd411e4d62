/*
 * Acts as the WebRTC PeerConnection.Observer for one named channel and turns its callbacks into
 * PeerConnectionEvents calls tagged with that channel. Most callbacks move onto the given executor
 * before they touch state or call events, and many of them dereference events with !!, so init
 * must run before the connection starts reporting. The renderer fields link setRemoteRenderer and
 * updateRenderer with onAddStream: a wanted sink is attached as soon as both it and the remote
 * video track exist. Errors either escalate as ICE failure when this side offered, or set isError,
 * which stops later streams from being handled.
 */
package com.galrinex.sdk.api.peerConnection

import com.galrinex.sdk.extensions.logDebug
import com.galrinex.sdk.extensions.logError
import com.galrinex.sdk.interfaces.PeerConnectionEvents

import java.util.concurrent.ExecutorService

import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.RtpReceiver
import org.webrtc.VideoSink
import org.webrtc.VideoTrack

class PeerConnectionController(private val executor: ExecutorService, private val channel: String) :
    PeerConnection.Observer {

    private var events: PeerConnectionEvents? = null
    /**
     * Sinks that should show remote video; setRemoteRenderer keeps at most one here.
     */
    private var remoteRenderers = hashSetOf<VideoSink>()
    private var remoteVideoTrack: VideoTrack? = null
    /**
     * Maps each sink to itself and records the sinks attached to the track, so updateRenderer can
     * detach them and releaseRenderer can find one.
     */
    private val videoRenderers: MutableMap<VideoSink, VideoSink> = HashMap()
    var isError = false
    /**
     * Becomes true when signaling reaches HAVE_LOCAL_OFFER; neither clear nor init resets it.
     */
    var isOfferer = false

    /**
     * Needs remoteVideoTrack to be non-null. Each sink is recorded before it is attached, and
     * dropped again if addSink throws IllegalStateException, so later detach loops skip it.
     */
    private fun addNewRenderer() {
        for (renderer in remoteRenderers) {
            videoRenderers[renderer] = renderer
            try {
                remoteVideoTrack!!.addSink(renderer)
            } catch (e: IllegalStateException) {
                videoRenderers.remove(renderer)
                logError("videoRenderers disposed, reportError " + e.message)
            }
        }
    }

    private fun clear() {
        isError = false
        remoteVideoTrack = null
        remoteRenderers.clear()
        videoRenderers.clear()
    }

    private fun onIceConnected() {
        isError = false
        events!!.onIceConnected(channel)
    }

    /**
     * Only the offering side reports onIceFailed; the answering side just marks isError and stays
     * silent.
     */
    private fun reportError(errorMessage: String) {
        logError("PeerConnectionController reportError $channel $errorMessage")
        if (isOfferer) {
            events?.onIceFailed(channel)
        } else {
            isError = true
        }
    }

    fun init(events: PeerConnectionEvents?) {
        this.events = events
        clear()
    }

    /**
     * Runs on the executor. With no wanted renderer, or after an error, the stream is ignored and
     * onRemoteMediaStreamChanged is not sent.
     */
    override fun onAddStream(stream: MediaStream) {
        executor.execute {
            if (remoteRenderers.isEmpty()) {
                return@execute
            }
            if (isError) {
                return@execute
            }

            when {
                // A stream with, for example, two audio tracks is rejected. A stream with one
                // audio and no video track matches neither branch and is reported with false.
                stream.audioTracks.size > 1 || stream.videoTracks.size > 1 -> {
                    reportError("Wrong stream with multiple video or audio tracks: $stream")
                    return@execute
                }

                stream.videoTracks.size == 1 -> {
                    remoteVideoTrack = stream.videoTracks[0]
                    addNewRenderer()
                }
            }
            events!!.onRemoteMediaStreamChanged(stream.videoTracks.size == 1, channel)
        }
    }

    override fun onDataChannel(dc: DataChannel) {
        reportError("AppRTC doesn't use data channels, but got: " + dc.label() + " anyway!")
    }

    override fun onIceCandidate(candidate: IceCandidate) {
        // Converts the WebRTC candidate into the SDK request model before handing it off on the
        // executor.
        val iceCandidate = com.galrinex.sdk.model.request.IceCandidate(candidate.sdpMid, candidate.sdpMLineIndex, candidate.sdp)
        executor.execute { events!!.onIceCandidate(iceCandidate, channel) }
    }

    override fun onIceCandidatesRemoved(iceCandidates: Array<IceCandidate>) {}

    override fun onIceConnectionChange(newState: PeerConnection.IceConnectionState) {
        executor.execute {
            logDebug("IceConnectionState: $newState")
            when (newState) {
                PeerConnection.IceConnectionState.DISCONNECTED -> events!!.onIceDisconnected(
                    channel
                )

                PeerConnection.IceConnectionState.CONNECTED -> onIceConnected()
                // This goes through reportError, so on the answering side it only sets isError.
                PeerConnection.IceConnectionState.FAILED -> reportError("ICE connection failed.")
                PeerConnection.IceConnectionState.CHECKING -> {}
                PeerConnection.IceConnectionState.COMPLETED -> {}
                PeerConnection.IceConnectionState.CLOSED -> {}

                else -> logError("Unknown ice connection state $newState")
            }
        }
    }

    override fun onIceConnectionReceivingChange(receiving: Boolean) {
        logDebug("IceConnectionReceiving changed to $receiving")
    }

    override fun onIceGatheringChange(newState: PeerConnection.IceGatheringState) {
        logDebug("IceGatheringState: $newState")
        if (newState == PeerConnection.IceGatheringState.COMPLETE) {
            // Sent once gathering is complete, as a candidate with null mid, index and sdp and the
            // extra flag set to true.
            val iceCandidate = com.galrinex.sdk.model.request.IceCandidate(null, null, null, true)
            executor.execute { events!!.onIceCandidate(iceCandidate, channel) }
        }
    }

    override fun onRenegotiationNeeded() {}

    override fun onRemoveStream(stream: MediaStream) {
        remoteVideoTrack = null
    }

    override fun onSignalingChange(newState: PeerConnection.SignalingState) {
        // Set on the callback thread, before the queued task below runs.
        if (newState == PeerConnection.SignalingState.HAVE_LOCAL_OFFER) {
            isOfferer = true
        }
        executor.execute {
            when (newState) {
                // Either offer state reports that renegotiation started, and STABLE reports that
                // it ended.
                PeerConnection.SignalingState.HAVE_LOCAL_OFFER,
                PeerConnection.SignalingState.HAVE_REMOTE_OFFER -> events!!.onRenegotiationStarted(
                    channel
                )

                PeerConnection.SignalingState.STABLE -> events!!.onRenegotiationEnded(channel)

                else -> {}
            }
            logDebug("SignalingState: $newState")
        }
    }

    override fun onAddTrack(receiver: RtpReceiver, mediaStreams: Array<MediaStream>) {}

    /**
     * Detaches the recorded sink from the current track, if there is one; videoRenderers keeps its
     * entry.
     */
    fun releaseRenderer(rendererCallback: VideoSink) {
        remoteVideoTrack?.removeSink(videoRenderers[rendererCallback])
    }

    /**
     * Replaces the wanted set; with null it stays empty, so onAddStream then ignores new streams.
     */
    fun setRemoteRenderer(renderer: VideoSink?) {
        remoteRenderers.clear()
        if (renderer != null) {
            remoteRenderers.add(renderer)
        }
    }

    /**
     * With allowMultipleRenderers false, every recorded sink is detached first, so the track feeds
     * only the new one. Example: sink A attached, then updateRenderer(B, false) removes A from the
     * track and adds B. With true, A keeps receiving frames.
     */
    fun updateRenderer(renderer: VideoSink?, allowMultipleRenderers: Boolean) {
        setRemoteRenderer(renderer)
        if (remoteVideoTrack == null || remoteRenderers.isEmpty()) {
            return
        }
        if (!allowMultipleRenderers) {
            for ((_, value) in videoRenderers) {
                remoteVideoTrack!!.removeSink(value)
            }
        }
        addNewRenderer()
    }
}
