package com.galrinex.sdk.ui

class RemoteMediaStreamAction(
    private val fragment: CallContainerFragment,
    private val hasVideo: Boolean,
    private val channel: String
) : Function0<Unit> {

    override fun invoke() {
        // Dropped after the fragment is destroyed, so callFragment is not touched.
        if (!fragment.isDestroyed) {
            fragment.callFragment.remoteMediaStreamChanged(hasVideo, channel)
        }
    }
}
