/*
 * Destroys the peer connection for channel; unlike the other tasks, it skips the isDestroyed
 * check.
 */
package com.galrinex.sdk.ui

class DestroyTask(private val events: CallContainerFragmentRoomSignalingEvents, private val channel: String) : () -> Unit {
    override fun invoke() {
        events.fragment.destroyPeerConnection(channel)
    }
}
