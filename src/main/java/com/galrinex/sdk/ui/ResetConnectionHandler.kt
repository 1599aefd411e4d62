/*
 * Callback run after a connection reset: it keeps the reset settings and posts a
 * ResetConnectionRunnable carrying releasedSenderOnly to the UI thread.
 */
package com.galrinex.sdk.ui

import com.galrinex.sdk.model.connection.SignalingParameters

class ResetConnectionHandler(
    val fragment: CallContainerFragment,
    val speakerEnabled: Boolean,
    val params: SignalingParameters,
    val channel: String,
    val sendReady: Boolean
): (Boolean) -> Unit {
    override fun invoke(releasedSenderOnly: Boolean) {
        fragment.runOnUiThread(ResetConnectionRunnable(this, releasedSenderOnly))
    }
}
