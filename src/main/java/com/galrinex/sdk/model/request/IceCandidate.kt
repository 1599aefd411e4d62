package com.galrinex.sdk.model.request

/**
 * Serialised by Gson as the candidate of new_ice_candidate. completed = true, with the other fields
 * null, marks the end of gathering.
 */
data class IceCandidate(
    val sdpMid: String?,
    val sdpMLineIndex: Int?,
    val sdp: String?,
    val completed: Boolean = false
)
