/*
 * Sends a local session description for one channel. It may first renew the fragment's stream id,
 * then rewrites the SDP with that id and sends it over the socket client. A SENDER offer goes out
 * at most once, and every send on SENDER is followed by the video fitting mode.
 */
package com.galrinex.sdk.ui

import com.galrinex.sdk.model.SENDER

import java.util.UUID

import org.webrtc.SessionDescription

class LocalDescriptionAction(
    private val fragment: CallContainerFragment,
    private val streamChanged: Boolean,
    private val sdp: SessionDescription,
    private val channel: String
) : Function0<Unit> {

    override fun invoke() {
        if (streamChanged) {
            fragment.streamId = UUID.randomUUID().toString()
        }

        // Every occurrence of ARDAMS in the SDP text is replaced by the current stream id.
        val localDescription = SessionDescription(
            sdp.type,
            sdp.description.replace(
                "ARDAMS",
                fragment.streamId
            )
        )

        // The sender offer is sent only once
        if (channel == SENDER && sdp.type == SessionDescription.Type.OFFER) {
            if (fragment.wasSenderOfferSent) return
            fragment.wasSenderOfferSent = true
        }

        fragment.socketClient?.sendSdp(localDescription, channel)

        if (channel == SENDER) {
            fragment.socketClient?.sendVideoFittingMode()
        }
    }
}
