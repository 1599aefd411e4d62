package com.galrinex.sdk.model.connection

/**
 * Sent as ReconnectMessage(ownChannel, callId): the channel the server knew before the socket broke.
 */
data class ReconnectParameters(
    val ownChannel: String,
    val callId: Int
)
