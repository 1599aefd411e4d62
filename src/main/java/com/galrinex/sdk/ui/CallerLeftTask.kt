/*
 * When invoked and the container fragment isn't destroyed, tells the call fragment that the caller
 * on channel left.
 */
package com.galrinex.sdk.ui

class CallerLeftTask(private val events: CallContainerFragmentRoomSignalingEvents, private val channel: String) : () -> Unit {
    override fun invoke() {
        if (!events.fragment.isDestroyed) {
            events.fragment.callFragment.callerLeft(channel)
        }
    }
}
