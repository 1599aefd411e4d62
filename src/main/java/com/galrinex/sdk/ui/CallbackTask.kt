/*
 * When invoked and the container fragment isn't destroyed, hands the stored message to the
 * container fragment's callbackReceived.
 */
package com.galrinex.sdk.ui

import com.galrinex.sdk.model.response.WebSocketMessage

class CallbackTask(private val events: CallContainerFragmentRoomSignalingEvents, private val message: WebSocketMessage) : () -> Unit {
    override fun invoke() {
        if (!events.fragment.isDestroyed) {
            events.fragment.callbackReceived(message)
        }
    }
}
