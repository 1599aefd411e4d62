/*
 * Handles a busy line by checking cases in order: a room-limit reason ends the call first, then a
 * direct-code call goes to directCodeBusy without disconnecting, then ON_CALL, else BUSY.
 */
package com.galrinex.sdk.ui

import com.galrinex.sdk.model.CallEndReason
import com.galrinex.sdk.model.response.WebSocketMessage

class LineBusyTask(private val events: CallContainerFragmentRoomSignalingEvents, private val message: WebSocketMessage) : () -> Unit {
    override fun invoke() {
        if (message.reason == events.fragment.ROOM_LIMIT_REACHED) {
            events.fragment.callEndReason = CallEndReason.ROOM_LIMIT_REACHED
            events.fragment.disconnectWithoutBackgrounding()
        } else if (events.fragment.isDirectCode) {
            events.fragment.directCodeBusy(message.unavailabilityMessagingToken)
        } else if (message.reason == events.fragment.ON_CALL) {
            events.fragment.callEndReason = CallEndReason.ON_CALL
            events.fragment.disconnectWithoutBackgrounding()
        } else {
            events.fragment.callEndReason = CallEndReason.BUSY
            events.fragment.disconnectWithoutBackgrounding()
        }
    }
}
