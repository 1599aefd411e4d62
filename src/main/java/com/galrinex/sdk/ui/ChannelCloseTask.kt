/*
 * Decides how a call ends when a signaling channel closes, using two static flags on
 * CallContainerFragment. With ICE connected and the activity in the foreground, a shuffle call
 * moves on to the next party; otherwise an end reason is mapped from the message and the call
 * disconnects. With ICE connected in the background, it marks the activity not running, may cancel
 * the ongoing-call notification and disconnects with true. Otherwise it swipes on for a shuffle
 * call that isn't already disconnecting, else disconnects with true.
 */
package com.galrinex.sdk.ui

import com.galrinex.sdk.extensions.notificationManager
import com.galrinex.sdk.model.CallEndReason
import com.galrinex.sdk.model.response.WebSocketMessage
import com.galrinex.sdk.notifications.ONGOING_CALL_NOTIFICATION_ID

class ChannelCloseTask(private val events: CallContainerFragmentRoomSignalingEvents, private val message: WebSocketMessage?) : () -> Unit {
    override fun invoke() {
        if (CallContainerFragment.iceConnected && CallContainerFragment.isActivityInForeground) {
            if (events.fragment.isShuffleCall) {
                events.fragment.swipeShuffleFurther()
            } else {
                // A null message or an unmatched reason gives OTHER_PARTY; for example, a reason
                // equal to DEMO_IS_OVER yields FREE_DEMO_ENDED.
                events.fragment.callEndReason = when (message?.reason) {
                    events.fragment.NON_PRO_MULTIPARTY_TIMEOUT -> CallEndReason.FREE_MULTIPARTY_ENDED
                    events.fragment.DEMO_IS_OVER -> CallEndReason.FREE_DEMO_ENDED
                    events.fragment.BROKE_CONNECTION -> CallEndReason.CONNECTION_TIMEOUT
                    else -> CallEndReason.OTHER_PARTY
                }
                events.fragment.disconnectWithoutBackgrounding()
            }
        } else if (!CallContainerFragment.isActivityInForeground && CallContainerFragment.iceConnected) {
            // dispose webRTC resources and make call ended
            CallContainerFragment.activityRunning = false

            if (!events.fragment.wasEndSoundScheduled) {
                events.fragment.activity?.notificationManager?.cancel(ONGOING_CALL_NOTIFICATION_ID)
            }
            if (message?.reason == events.fragment.NON_PRO_MULTIPARTY_TIMEOUT) {
                events.fragment.callEndReason = CallEndReason.FREE_MULTIPARTY_ENDED
            }
            if (message?.reason == events.fragment.DEMO_IS_OVER) {
                events.fragment.callEndReason = CallEndReason.FREE_DEMO_ENDED
            }
            events.fragment.disconnectWithoutBackgrounding(true)
        } else {
            if (events.fragment.isShuffleCall && !events.fragment.isDisconnecting) {
                events.fragment.swipeShuffleFurther()
            } else {
                events.fragment.disconnect(true)
            }
        }
    }
}
