/*
 * Receives peer connection callbacks and routes them into the call container fragment. Most
 * callbacks post an action object to the UI thread, while ICE disconnect and failure update state
 * directly on the calling thread, as does onIceConnected's remote-problem call. onIceConnected
 * posts the connected action only for the SENDER channel, only when our connection is OK and only
 * while the static iceConnected flag is still false.
 */
package com.galrinex.sdk.ui

import com.galrinex.sdk.interfaces.PeerConnectionEvents
import com.galrinex.sdk.model.SENDER
import com.galrinex.sdk.model.request.IceCandidate
import org.webrtc.SessionDescription

/**
 * Forwards peer connection callbacks to the fragment. Most are wrapped in actions and handed to
 * runOnUiThread, so their work runs on the UI thread.
 */
class PeerConnectionEventsHandler(private val fragment: CallContainerFragment) : PeerConnectionEvents {
    override fun onIceCandidate(candidate: IceCandidate, channel: String) {
        fragment.runOnUiThread(IceCandidateAction(fragment, candidate, channel))
    }

    override fun onIceConnected(channel: String) {
        if (CallContainerFragment.isOurConnectionOK && channel == SENDER && !CallContainerFragment.iceConnected) {
            fragment.runOnUiThread(IceConnectedAction(fragment))
        }

        // Runs for every channel even when the guard fails, clearing the problem on the non-sender
        // channel rather than on the reported one.
        fragment.callFragment.remoteProblemStopped(fragment.callFragment.nonSenderChannel)
    }

    override fun onIceDisconnected(channel: String) {
        // A disconnect while the local camera flag is set isn't reported as a remote problem;
        // ResetConnectionRunnable clears that flag.
        if (!fragment.wasLocalCameraToggled) {
            fragment.callFragment.remoteProblemStarted(fragment.callFragment.nonSenderChannel)
        }
    }

    override fun onIceFailed(channel: String) {
        if (!fragment.isDestroyed) {
            // Set whenever the fragment is alive, even if no reconnect starts below.
            fragment.shouldSendRestartOffer = true
            // Technically, offerer should send it
            if (CallContainerFragment.isOurConnectionOK) {
                val pcWrapper = fragment.peerController.getPeerConnection(channel)
                if (pcWrapper != null) {
                    val pcObserver = pcWrapper.pcObserver
                    // Reconnection starts only when this side's observer is the offerer; a missing
                    // wrapper or observer skips it.
                    if (pcObserver != null && pcObserver.isOfferer) {
                        fragment.reconnected(channel)
                    }
                }
            }
        }
    }

    override fun onLocalDescription(sdp: SessionDescription, streamChanged: Boolean, channel: String) {
        fragment.runOnUiThread(LocalDescriptionAction(fragment, streamChanged, sdp, channel))
    }

    override fun onNoVideoSupport() {
        fragment.runOnUiThread(NoVideoSupportAction(fragment))
    }

    override fun onRemoteMediaStreamChanged(hasVideo: Boolean, channel: String) {
        fragment.runOnUiThread(RemoteMediaStreamAction(fragment, hasVideo, channel))
    }

    override fun onRenegotiationEnded(channel: String) {
        fragment.runOnUiThread(RenegotiationEndedAction(fragment, channel))
    }

    override fun onRenegotiationStarted(channel: String) {
        fragment.runOnUiThread(RenegotiationStartedAction(fragment, channel))
    }
}
