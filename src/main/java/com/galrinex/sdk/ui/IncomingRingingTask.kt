package com.galrinex.sdk.ui

class IncomingRingingTask(private val outer: CallContainerFragmentRoomSignalingEvents) : () -> Unit {
    override fun invoke() {
        // Dropped if the fragment was destroyed before this task ran.
        if (!outer.fragment.isDestroyed) {
            outer.fragment.callFragment.ringingReceived()
        }
    }
}
