package com.galrinex.sdk.ui

import com.galrinex.sdk.model.SENDER

class RemoteMediaStreamAction(
    private val fragment: CallContainerFragment,
    private val hasVideo: Boolean,
    private val channel: String
) : Function0<Unit> {

    override fun invoke() {
        // Dropped after the fragment is destroyed, so callFragment is not touched.
        if (!fragment.isDestroyed) {
            // The sender connection's stream is the sender partner's, the first other participant
            fragment.callFragment.remoteMediaStreamChanged(hasVideo, if (channel == SENDER) fragment.callFragment.nonSenderChannel else channel)
        }
    }
}
