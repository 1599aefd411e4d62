/*
 * When invoked, sends a local ICE candidate for one channel over the fragment's socket client, and
 * skips the send when there is no client.
 */
package com.galrinex.sdk.ui

import com.galrinex.sdk.model.request.IceCandidate

class IceCandidateAction(
    private val fragment: CallContainerFragment,
    private val candidate: IceCandidate,
    private val channel: String
) : Function0<Unit> {

    override fun invoke() {
        fragment.socketClient?.sendLocalIceCandidate(candidate, channel)
    }
}
