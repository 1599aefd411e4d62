/*
 * Restart-ready request whose type and channel are both set by the caller.
 */
package com.galrinex.sdk.model.request

class RestartReadyRequestMessage(
    val type: String,
    val channel: String
)
