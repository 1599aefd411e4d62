/*
 * Restart request pairing a caller-chosen type string with a channel value.
 */
package com.galrinex.sdk.model.request

class RestartRequestMessage(
    val type: String,
    val channel: String
)
