/*
 * Reports the start of a channel's renegotiation to callFragment, and skips the report once the
 * fragment is destroyed.
 */
package com.galrinex.sdk.ui

class RenegotiationStartedAction(
    private val fragment: CallContainerFragment,
    private val channel: String
) : Function0<Unit> {

    override fun invoke() {
        if (!fragment.isDestroyed) {
            fragment.callFragment.onRenegotiationStarted(channel)
        }
    }
}
