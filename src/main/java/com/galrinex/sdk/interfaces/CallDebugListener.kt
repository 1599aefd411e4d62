package com.galrinex.sdk.interfaces

/**
 * Receives the SDK's log. Set it on CallContainerFragment.debugListener.
 */
interface CallDebugListener {

    fun logMessage(message: String)

    fun logThrowable(throwable: Throwable)

    /**
     * The button of the outdated protocol dialog that was not "update".
     */
    fun notifyOutdatedProtocol(result: Int)
}
