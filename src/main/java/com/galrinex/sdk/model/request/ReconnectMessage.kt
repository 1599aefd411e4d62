/*
 * Reconnect request carrying id and call_id, with type fixed to SIG_RECONNECT.
 */
package com.galrinex.sdk.model.request

data class ReconnectMessage(
    val id: String,
    val call_id: Int
) {
    val type: String = SIG_RECONNECT
}
