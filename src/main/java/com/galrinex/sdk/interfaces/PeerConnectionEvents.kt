/*
 * Declares the callbacks a peer connection raises toward its owner: ICE state changes, local
 * candidates and descriptions, renegotiation and remote media changes.
 */
package com.galrinex.sdk.interfaces

import com.galrinex.sdk.model.request.IceCandidate

import org.webrtc.SessionDescription

interface PeerConnectionEvents {

    fun onRemoteMediaStreamChanged(hasVideo: Boolean, channel: String)

    fun onRenegotiationStarted(channel: String)

    fun onRenegotiationEnded(channel: String)

    fun onIceConnected(channel: String)

    fun onIceDisconnected(channel: String)

    fun onIceFailed(channel: String)

    fun onIceCandidate(candidate: IceCandidate, channel: String)

    fun onLocalDescription(sdp: SessionDescription, streamChanged: Boolean, channel: String)

    /**
     * This is the only callback here without a channel argument.
     */
    fun onNoVideoSupport()
}
