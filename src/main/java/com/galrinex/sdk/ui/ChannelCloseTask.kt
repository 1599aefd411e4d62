package com.galrinex.sdk.ui

import com.galrinex.sdk.extensions.notificationManager
import com.galrinex.sdk.model.CallEndReason
import com.galrinex.sdk.model.response.WebSocketMessage
import com.galrinex.sdk.notifications.ONGOING_CALL_NOTIFICATION_ID

class ChannelCloseTask(private val outer: CallContainerFragmentRoomSignalingEvents, private val message: WebSocketMessage?) : () -> Unit {
    /**
     * Three cases: ICE connected in foreground, ICE connected in background, and ICE not
     * connected.
     */
    override fun invoke() {
        if (CallContainerFragment.iceConnected && CallContainerFragment.isActivityInForeground) {
            // A shuffle call swipes further instead of ending, and callEndReason is left
            // unchanged.
            if (outer.fragment.isShuffleCall) {
                outer.fragment.swipeShuffleFurther()
            } else {
                // A null message or an unlisted reason maps to OTHER_PARTY.
                outer.fragment.callEndReason = when (message?.reason) {
                    outer.fragment.NON_PRO_MULTIPARTY_TIMEOUT -> CallEndReason.FREE_MULTIPARTY_ENDED
                    outer.fragment.DEMO_IS_OVER -> CallEndReason.FREE_DEMO_ENDED
                    outer.fragment.BROKE_CONNECTION -> CallEndReason.CONNECTION_TIMEOUT
                    else -> CallEndReason.OTHER_PARTY
                }
                outer.fragment.disconnectWithoutBackgrounding()
            }
        } else if (!CallContainerFragment.isActivityInForeground && CallContainerFragment.iceConnected) {
            // dispose webRTC resources and make call ended
            CallContainerFragment.activityRunning = false

            // The ongoing-call notification is cancelled here only if no end sound was scheduled.
            if (!outer.fragment.wasEndSoundScheduled) {
                outer.fragment.activity?.notificationManager?.cancel(ONGOING_CALL_NOTIFICATION_ID)
            }
            // In the background, only these two reasons override callEndReason. Otherwise the
            // earlier value stays.
            if (message?.reason == outer.fragment.NON_PRO_MULTIPARTY_TIMEOUT) {
                outer.fragment.callEndReason = CallEndReason.FREE_MULTIPARTY_ENDED
            }
            if (message?.reason == outer.fragment.DEMO_IS_OVER) {
                outer.fragment.callEndReason = CallEndReason.FREE_DEMO_ENDED
            }
            outer.fragment.disconnectWithoutBackgrounding(true)
        } else {
            // A shuffle call swipes further unless a disconnect is already in progress.
            if (outer.fragment.isShuffleCall && !outer.fragment.isDisconnecting) {
                outer.fragment.swipeShuffleFurther()
            } else {
                outer.fragment.disconnect(true)
            }
        }
    }
}
