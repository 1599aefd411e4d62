/*
 * Start-recording request with call_id and layout, type fixed to SIG_START_RECORDING.
 */
package com.galrinex.sdk.model.request

data class StartRecordingMessage(
    val call_id: Int,
    val recorderLayout: String
) {
    val type: String = SIG_START_RECORDING
}
