/*
 * Session description payload pairing a caller-given type with an SDP string.
 */
package com.galrinex.sdk.model.request

data class SessionDescriptionRequest(
    val type: String,
    val sdp: String
)
