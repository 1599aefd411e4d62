/*
 * When invoked and the container fragment isn't destroyed, tells its call fragment that connection
 * id broke.
 */
package com.galrinex.sdk.ui

class BrokenConnectionTask(private val events: CallContainerFragmentRoomSignalingEvents, private val id: String) : () -> Unit {
    override fun invoke() {
        if (!events.fragment.isDestroyed) {
            events.fragment.callFragment.connectionBroke(id)
        }
    }
}
