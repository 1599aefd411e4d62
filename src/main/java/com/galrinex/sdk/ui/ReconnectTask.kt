/*
 * While the shared connection flag reports failure, sends a socket reconnect for the fragment's
 * own channel and queues a handler for the reply.
 */
package com.galrinex.sdk.ui

import com.galrinex.sdk.interfaces.GalrinexClient
import com.galrinex.sdk.model.connection.ReconnectParameters

internal class ReconnectTask(private val fragment: CallContainerFragment): Runnable {
    override fun run() {
        if (!CallContainerFragment.isOurConnectionOK) {
            val client: GalrinexClient? = fragment.socketClient
            if (client != null) {
                // The pre-increment gives each attempt a new call id, which the callback below is
                // keyed on.
                client.sendSocketReconnect(ReconnectParameters(
                    fragment.callFragment.ownChannel, ++fragment.callId))
            }
            fragment.queueCallback(fragment.callId) { fragment.handleReconnectCallback(it) }
        }
    }
}
