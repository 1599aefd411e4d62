/*
 * Handles WebRTC SDP results for one channel: it rewrites created descriptions to prefer codecs,
 * applies them as local descriptions and reports them through PeerConnectionEvents. It also
 * buffers remote ICE candidates until the description exchange is done. init clears
 * peerConnection, so it has to come before attachPeerConnection, which starts buffering.
 * onCreateSuccess either hands the SDP text to a callback (transceiver channel) or stores it and
 * calls setLocalDescription. onSetSuccess then either calls onSetSuccessCallback or follows the
 * caller-set flags (isInitiator, hasChanged, lclChanged) to report the local description and drain
 * candidates. isError, set by any create or set failure, stops further setting and candidate
 * adding.
 */
package com.galrinex.sdk.api.peerConnection

import com.galrinex.sdk.extensions.logDebug
import com.galrinex.sdk.extensions.logError
import com.galrinex.sdk.interfaces.PeerConnectionEvents
import com.galrinex.sdk.ui.CallContainerFragment
import com.galrinex.sdk.utils.SessionDescriptionParser

import java.util.LinkedList
import java.util.concurrent.ExecutorService

import org.webrtc.IceCandidate
import org.webrtc.PeerConnection
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

class SDPObserver(
    private val executor: ExecutorService,
    private var peerConnection: PeerConnection?,
    private val channel: String
) : SdpObserver {

    /**
     * When this is null, candidates go straight to peerConnection. A non-null list means
     * buffering: attachPeerConnection starts it and drainCandidates ends it.
     */
    private var queuedRemoteCandidates: LinkedList<IceCandidate>? = null
    /**
     * The description last sent to setLocalDescription; onSetSuccess reports it through
     * onLocalDescription.
     */
    private var localSdp: SessionDescription? = null

    /**
     * When set, it replaces the normal set handling entirely: no events, no draining and no
     * isError.
     */
    private var onSetSuccessCallback: ((Boolean) -> Unit)? = null
    /**
     * Consulted only on the TRANSCEIVER channel.
     */
    private var onCreateSuccessCallback: ((String) -> Unit)? = null

    private var preferredVideoCodec: String = ""

    var videoCallEnabled = false
    private var events: PeerConnectionEvents? = null

    /**
     * Initiator state: false means the next set success is the local offer, true means it is the
     * remote answer.
     */
    var hasChanged = false
    /**
     * The caller must set this before setting the local answer, or onLocalDescription is not sent
     * on the answering path.
     */
    var lclChanged = false
    var isInitiator = false
    /**
     * Sent with the local description; only the answering path and clear reset it.
     */
    var streamChanged = false
    var isError = false
    /**
     * Forces VP8 in place of preferredVideoCodec; clear does not reset it.
     */
    var isOfferFromMozilla = false

    private fun clear() {
        queuedRemoteCandidates = null
        peerConnection = null
        localSdp = null
        isInitiator = false
        hasChanged = false
        lclChanged = false
        streamChanged = false
        isError = false
    }

    /**
     * Applies the buffered candidates in arrival order, then drops the list so later candidates go
     * straight to peerConnection.
     */
    private fun drainCandidates() {
        if (queuedRemoteCandidates != null) {
            logDebug("Adding ${queuedRemoteCandidates!!.size} remote candidates")
            for (candidate in queuedRemoteCandidates!!) {
                peerConnection!!.addIceCandidate(candidate)
            }
            queuedRemoteCandidates = null
        }
    }

    private fun reportError(errorMessage: String) {
        logError("SDPObserver reportError: $errorMessage")
        isError = true
    }

    /**
     * Dropped without a peer connection or after an error, and buffered while the queue exists.
     */
    fun addRemoteIceCandidate(candidate: IceCandidate) {
        if (peerConnection != null && !isError) {
            if (queuedRemoteCandidates != null) {
                queuedRemoteCandidates!!.add(candidate)
            } else {
                peerConnection!!.addIceCandidate(candidate)
            }
        }
    }

    /**
     * Also resets isInitiator to false; an offering caller has to set it afterwards.
     */
    fun attachPeerConnection(peerConnection: PeerConnection) {
        this.peerConnection = peerConnection
        isInitiator = false
        queuedRemoteCandidates = LinkedList()
    }

    fun configure(
        videoCallEnabled: Boolean,
        preferredVideoCodec: String,
        onSetSuccessCallback: ((Boolean) -> Unit)? = null,
        onCreateSuccessCallback: ((String) -> Unit)? = null
    ){
        this.videoCallEnabled = videoCallEnabled
        this.preferredVideoCodec = preferredVideoCodec
        this.onSetSuccessCallback = onSetSuccessCallback
        this.onCreateSuccessCallback = onCreateSuccessCallback
    }

    fun init(
        events: PeerConnectionEvents?,
        videoCallEnabled: Boolean
    ){
        this.events = events
        this.videoCallEnabled = videoCallEnabled
        clear()
    }

    override fun onCreateFailure(error: String) {
        reportError("createSDP error: $error")
    }

    override fun onCreateSuccess(origSdp: SessionDescription) {
        // A description created while the client is closing is discarded.
        if (PeerConnectionClient.isClosing) {
            return
        }

        var sdpDescription = origSdp.description
        // The audio call passes true and both video calls pass false as the last argument.
        sdpDescription =
            SessionDescriptionParser.preferCodec(
                sdpDescription,
                PeerConnectionClient.AUDIO_CODEC_ISAC,
                true
            )
        if (videoCallEnabled) {
            sdpDescription = if (isOfferFromMozilla) {
                SessionDescriptionParser.preferCodec(
                    sdpDescription,
                    PeerConnectionClient.VIDEO_CODEC_VP8,
                    false
                )
            } else {
                SessionDescriptionParser.preferCodec(sdpDescription, preferredVideoCodec, false)
            }
        }

        // On the transceiver channel with a callback, the rewritten text is returned and never
        // applied here. Without a callback, it falls through to the normal path.
        if (channel == PeerConnectionClient.TRANSCEIVER) {
            onCreateSuccessCallback?.let {
                it(sdpDescription)

                return
            }
        }
        val sdp = SessionDescription(origSdp.type, sdpDescription)
        localSdp = sdp
        // Checks peerConnection and isError again on the executor, because clear or an error may
        // have happened in the meantime.
        executor.execute {
            if (peerConnection != null && !isError) {
                logDebug("Set local SDP from " + sdp.type)
                peerConnection!!.setLocalDescription(this, sdp)
            }
        }
    }

    /**
     * With a callback, the failure is reported as false and isError stays unset.
     */
    override fun onSetFailure(error: String) {
        if (onSetSuccessCallback != null) {
            onSetSuccessCallback!!(false)

            return
        }
        reportError("setSDP error: $error")
    }

    override fun onSetSuccess() {
        if (onSetSuccessCallback != null) {
            onSetSuccessCallback!!(true)

            return
        }

        executor.execute {
            // Skipped unless the call activity is running as well.
            if (peerConnection != null && !isError && CallContainerFragment.isActivityRunning()) {
                if (isInitiator) {
                    // For offering peer connection we first create offer and set
                    // local SDP, then after receiving answer set remote SDP.
                    if (!hasChanged) {
                        // The first success on the initiator is the local offer. It is reported,
                        // but candidates stay buffered until the answer is applied.
                        hasChanged = true

                        logDebug("Offer local SDP set succesfully")
                        events!!.onLocalDescription(localSdp!!, streamChanged, channel)
                    } else {
                        logDebug("Offer remote SDP set succesfully")

                        // The second success means the remote answer is set, so buffered
                        // candidates can now be applied.
                        drainCandidates()
                    }
                } else {
                    // For answering peer connection we set remote SDP and then
                    // create answer and set local SDP.
                    if (peerConnection!!.localDescription != null && lclChanged) {
                        // Example: the remote offer is set while lclChanged is false, which only
                        // logs. Later the local answer is set with lclChanged true, which reports
                        // it, resets streamChanged and drains the candidates.
                        lclChanged = false

                        logDebug("Answer local SDP set succesfully")
                        events!!.onLocalDescription(localSdp!!, streamChanged, channel)
                        streamChanged = false

                        drainCandidates()
                    } else {
                        logDebug("Answer remote SDP set succesfully")
                    }
                }
            }
        }
    }
}
