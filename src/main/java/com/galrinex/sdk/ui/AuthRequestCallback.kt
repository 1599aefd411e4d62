/*
 * Asks the shared events listener, if one is set, to sign the token when run.
 */
package com.galrinex.sdk.ui

class AuthRequestCallback(private val token: String) : Runnable {

    override fun run() {
        CallContainerFragment.eventsListener?.requestToSignApiAuthToken(token)
    }
}
