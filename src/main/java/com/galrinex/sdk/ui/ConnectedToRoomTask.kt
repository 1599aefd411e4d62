/*
 * When invoked and the container fragment isn't destroyed, passes the signaling parameters to its
 * internal connected-to-room handler.
 */
package com.galrinex.sdk.ui

import com.galrinex.sdk.model.connection.SignalingParameters

class ConnectedToRoomTask(private val events: CallContainerFragmentRoomSignalingEvents, private val params: SignalingParameters) : () -> Unit {
    override fun invoke() {
        if (!events.fragment.isDestroyed) {
            events.fragment.onConnectedToRoomInternal(params)
        }
    }
}
