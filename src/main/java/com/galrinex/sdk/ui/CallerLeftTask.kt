package com.galrinex.sdk.ui

class CallerLeftTask(private val outer: CallContainerFragmentRoomSignalingEvents, private val channel: String) : () -> Unit {
    override fun invoke() {
        // Dropped if the fragment was destroyed before this task ran.
        if (!outer.fragment.isDestroyed) {
            outer.fragment.callFragment.callerLeft(channel)
        }
    }
}
