package com.galrinex.sdk.model.connection

import org.webrtc.PeerConnection

/**
 * What a connected, joined, restart or restart_ready frame tells about one remote member. initiator
 * is true when this side makes the offer towards that member.
 */
data class SignalingParameters(
    val iceServers: List<PeerConnection.IceServer>,
    val initiator: Boolean,
    val channel: String,
    val partyOrder: Int,
    val wssUrl: String,
    val restart: Boolean
)
