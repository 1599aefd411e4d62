package com.galrinex.sdk.api.peerConnection

import org.webrtc.PeerConnection

/**
 * One channel's connection with the observers driving it, as PeerConnectionClient keeps it.
 */
class PeerConnectionWrapper(
    val peerConnection: PeerConnection,
    val pcObserver: PeerConnectionController?,
    val sdpObserver: SDPObserver?
)
