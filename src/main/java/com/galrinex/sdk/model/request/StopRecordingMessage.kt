/*
 * Stop-recording request for one call_id, type fixed to SIG_STOP_RECORDING.
 */
package com.galrinex.sdk.model.request

class StopRecordingMessage(
    val call_id: Int
) {
    val type: String = SIG_STOP_RECORDING
}
