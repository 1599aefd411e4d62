/*
 * Clears the fragment's wasLocalCameraToggled flag in every case, then reports the end of the
 * channel's renegotiation to callFragment unless the fragment is destroyed.
 */
package com.galrinex.sdk.ui

class RenegotiationEndedAction(
    private val fragment: CallContainerFragment,
    private val channel: String
) : Function0<Unit> {

    override fun invoke() {
        fragment.wasLocalCameraToggled = false
        if (!fragment.isDestroyed) {
            fragment.callFragment.onRenegotiationEnded(channel)
        }
    }
}
