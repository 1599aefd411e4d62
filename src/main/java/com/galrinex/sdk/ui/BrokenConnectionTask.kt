package com.galrinex.sdk.ui

class BrokenConnectionTask(private val outer: CallContainerFragmentRoomSignalingEvents, private val id: String) : () -> Unit {
    /**
     * Dropped if the fragment was destroyed before this task ran.
     */
    override fun invoke() {
        if (!outer.fragment.isDestroyed) {
            outer.fragment.callFragment.connectionBroke(id)
        }
    }
}
