/*
 * Turns signaling-channel callbacks into actions on a CallContainerFragment. Most callbacks are
 * posted to the UI thread, either as a task object built from this adapter and the message, or as
 * an inline block. The inline blocks check fragment.isDestroyed first, because they run later than
 * the callback that posted them. Socket open, channel errors and pongs call the fragment straight
 * away on the calling thread. Remote descriptions are parsed here: an offer from any channel other
 * than SENDER first creates a peer connection for that channel, and only then is the description
 * handed to the peer controller.
 */
package com.galrinex.sdk.ui

import com.galrinex.sdk.api.signaling.WebSocketJsonParser
import com.galrinex.sdk.extensions.logCs
import com.galrinex.sdk.fragments.CallFragment
import com.galrinex.sdk.interfaces.RoomSignalingEvents
import com.galrinex.sdk.model.CallEndReason
import com.galrinex.sdk.model.SENDER
import com.galrinex.sdk.model.serverUrl
import com.galrinex.sdk.model.connection.SignalingParameters
import com.galrinex.sdk.model.response.WebSocketMessage
import org.webrtc.SessionDescription

/**
 * Each task is built with this adapter, not with the fragment itself.
 */
class CallContainerFragmentRoomSignalingEvents(val fragment: CallContainerFragment) :
    RoomSignalingEvents {
    /**
     * Runs on the calling thread without posting, unlike most callbacks here.
     */
    override fun onSocketOpen() {
        fragment.connectionChanged(true)
    }

    override fun onIncomingRing(message: WebSocketMessage) {
        // Ignored here
    }

    override fun onIncomingRinging() = fragment.runOnUiThread(IncomingRingingTask(this))

    /**
     * Task-based handlers pass the task itself to runOnUiThread, so this adapter makes no
     * isDestroyed check for them, unlike the inline blocks.
     */
    override fun onCallback(message: WebSocketMessage) = fragment.runOnUiThread(CallbackTask(this, message))

    /**
     * isDestroyed is checked inside the posted block, as the fragment may be destroyed after posting.
     */
    override fun onLineBusy(message: WebSocketMessage) = fragment.runOnUiThread {
        if (!fragment.isDestroyed) {
            LineBusyTask(this, message)()
        }
    }

    override fun onMedia(message: WebSocketMessage) = fragment.runOnUiThread(MediaTask(this, message))

    override fun onCallerLeft(channel: String) = fragment.runOnUiThread(CallerLeftTask(this, channel))

    override fun onOutdatedVersion() = fragment.runOnUiThread {
        if (!fragment.isDestroyed) {
            fragment.tryShowOutdatedVersionDialog()
        }
    }

    override fun onDestroy(channel: String) = fragment.runOnUiThread(DestroyTask(this, channel))

    override fun onUnsupportedVersion() = fragment.runOnUiThread {
        if (!fragment.isDestroyed) {
            fragment.disconnectOnUnsupportedVersion()
        }
    }

    override fun onCallTimeout(message: WebSocketMessage) = fragment.runOnUiThread(CallTimeoutTask(this, message))

    override fun onReservedCodeNonExist() = fragment.runOnUiThread {
        // This block has no isDestroyed check; the end reason is assigned first, so it is already
        // set when disconnectWithoutBackgrounding starts.
        fragment.callEndReason = CallEndReason.HANDLE_NONEXIST
        fragment.disconnectWithoutBackgrounding()
    }

    override fun onReservedCodeUnreachable(message: WebSocketMessage) = fragment.runOnUiThread {
        if (!fragment.isDestroyed) {
            fragment.directCodeUnreachable(message.unavailabilityMessagingToken)
        }
    }

    override fun onRemoteDescription(message: WebSocketMessage) = fragment.runOnUiThread {
        if (!fragment.isDestroyed) {
            val sdp = WebSocketJsonParser.parseSessionDescription(message)
            // The non-null assertion throws inside the posted block if the message carries no
            // channel.
            val channel = message.channel!!
            logCs("CallContainerFragment received remote description of $channel, type ${sdp.type}")
            // Only an offer from a non-SENDER channel creates a peer connection. An answer, or any
            // description from SENDER, goes straight to peerController.onRemoteDescription below.
            if (sdp.type == SessionDescription.Type.OFFER && channel != SENDER) {
                // The flags and serverUrl() are passed by position; only iceServers of the result
                // is used afterwards.
                val roomParameters = WebSocketJsonParser.parseRoomParameters(
                    message,
                    false,
                    serverUrl(),
                    false
                )
                // Recorded before the peer connection is created; each later offer overwrites it
                // with its own channel.
                CallFragment.receiverPeerConnectionChannel = channel
                fragment.peerController.createPeerConnection(
                    roomParameters.iceServers,
                    fragment.callFragment.getRendererForChannel(channel),
                    channel
                )
            }
            // Runs for every description, after any peer connection for an offer has been created
            // above.
            fragment.peerController.onRemoteDescription(sdp, channel)
        }
    }

    override fun onRemoteIceCandidate(message: WebSocketMessage, channel: String) =
        fragment.runOnUiThread {
            if (!fragment.isDestroyed) {
                fragment.remoteIceCandidateReceived(message, channel)
            }
        }

    /**
     * The message may be null, and it is handed to the task as is.
     */
    override fun onChannelClose(message: WebSocketMessage?) = fragment.runOnUiThread(ChannelCloseTask(this, message))

    /**
     * Not posted; the throwable reaches reportError on whichever thread raised it.
     */
    override fun onChannelError(throwable: Throwable) {
        fragment.reportError(throwable)
    }

    /**
     * Not posted, so pongReceived runs on the calling thread.
     */
    override fun onPongReceived() {
        fragment.pongReceived()
    }

    override fun onConnectedToRoom(params: SignalingParameters) = fragment.runOnUiThread(ConnectedToRoomTask(this, params))

    override fun onReconnected(id: String) = fragment.runOnUiThread {
        if (!fragment.isDestroyed) {
            fragment.reconnected(id)
        }
    }

    override fun updateVideoFitting(message: WebSocketMessage) = fragment.runOnUiThread {
        if (!fragment.isDestroyed) {
            fragment.callFragment.updateFitting(message)
        }
    }

    override fun onReceivedChatMessage(message: WebSocketMessage) = fragment.runOnUiThread {
        if (!fragment.isDestroyed) {
            fragment.chatMessageReceived(message)
        }
    }

    override fun onMuteStateChanged(message: WebSocketMessage) = fragment.runOnUiThread {
        if (!fragment.isDestroyed) {
            fragment.callFragment.updateMuteState(message)
        }
    }

    override fun onRecordingInfo(recordingIds: Array<String>?) = fragment.runOnUiThread {
        if (!fragment.isDestroyed) {
            fragment.callFragment.updateRecordingIds(recordingIds)
        }
    }

    override fun onRecordingSpaceState(state: String?) = fragment.runOnUiThread {
        if (!fragment.isDestroyed) {
            fragment.callFragment.updateRecordingSpaceState(state)
        }
    }

    override fun onTalking(id: String) = fragment.runOnUiThread {
        if (!fragment.isDestroyed) {
            fragment.callFragment.onTalking(id)
        }
    }

    override fun onBrokenConnection(id: String) = fragment.runOnUiThread(BrokenConnectionTask(this, id))

    override fun onRestart(params: SignalingParameters, sendReady: Boolean) =
        fragment.runOnUiThread {
            if (!fragment.isDestroyed) {
                // Both the new parameters and the sendReady flag are passed through unchanged.
                fragment.resetConnection(params, sendReady)
            }
        }

    override fun onRoomLockChanged(locked: Boolean) = fragment.runOnUiThread {
        if (!fragment.isDestroyed) {
            // The server's notice only updates the screen; sent back, it would echo forever
            fragment.callFragment.onRoomLockChanged(locked)
        }
    }
}
