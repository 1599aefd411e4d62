package com.galrinex.sdk.ui

import com.galrinex.sdk.model.connection.SignalingParameters

class ConnectedToRoomTask(private val outer: CallContainerFragmentRoomSignalingEvents, private val params: SignalingParameters) : () -> Unit {
    override fun invoke() {
        // Dropped if the fragment was destroyed before this task ran.
        if (!outer.fragment.isDestroyed) {
            outer.fragment.onConnectedToRoomInternal(params)
        }
    }
}
