package com.galrinex.sdk.ui

import com.galrinex.sdk.model.CallEndReason
import com.galrinex.sdk.model.response.WebSocketMessage

class LineBusyTask(private val outer: CallContainerFragmentRoomSignalingEvents, private val message: WebSocketMessage) : () -> Unit {
    override fun invoke() {
        // Order matters: a room limit wins over a direct code, and a direct code wins over the
        // ON_CALL reason.
        if (message.reason == outer.fragment.ROOM_LIMIT_REACHED) {
            outer.fragment.callEndReason = CallEndReason.ROOM_LIMIT_REACHED
            outer.fragment.disconnectWithoutBackgrounding()
        } else if (outer.fragment.isDirectCode) {
            // For a direct code, this branch neither sets callEndReason nor disconnects.
            outer.fragment.directCodeBusy(message.unavailabilityMessagingToken)
        } else if (message.reason == outer.fragment.ON_CALL) {
            outer.fragment.callEndReason = CallEndReason.ON_CALL
            outer.fragment.disconnectWithoutBackgrounding()
        } else {
            outer.fragment.callEndReason = CallEndReason.BUSY
            outer.fragment.disconnectWithoutBackgrounding()
        }
    }
}
