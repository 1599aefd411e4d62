package com.galrinex.sdk.model.request

/**
 * The body posted to leaveAMessageUrl(); token is the unavailability token the server gave.
 */
data class LeaveAMessageRequest(
    val token: String,
    val contact: String,
    val message: String
)
