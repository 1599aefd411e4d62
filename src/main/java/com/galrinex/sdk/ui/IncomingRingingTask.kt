/*
 * When invoked and the container fragment isn't destroyed, tells the call fragment that ringing
 * was received.
 */
package com.galrinex.sdk.ui

class IncomingRingingTask(private val events: CallContainerFragmentRoomSignalingEvents) : () -> Unit {
    override fun invoke() {
        if (!events.fragment.isDestroyed) {
            events.fragment.callFragment.ringingReceived()
        }
    }
}
