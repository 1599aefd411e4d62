/*
 * When invoked, tells the fragment the call is connected, but only while isActivityRunning returns
 * true.
 */
package com.galrinex.sdk.ui

class IceConnectedAction(private val fragment: CallContainerFragment) : Function0<Unit> {

    override fun invoke() {
        if (CallContainerFragment.isActivityRunning()) {
            fragment.callConnected()
        }
    }
}
