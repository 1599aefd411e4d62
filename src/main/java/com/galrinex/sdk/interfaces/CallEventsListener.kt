package com.galrinex.sdk.interfaces

/**
 * What a running call tells the host app. Set it on CallContainerFragment.eventsListener.
 */
interface CallEventsListener {

    fun recordingStateChanged(isRecordingByMe: Boolean, isOtherSideRecording: Boolean)

    fun recordingFilename(filename: String)

    /**
     * The host signs token and answers through CallActions.tokenSigned.
     */
    fun requestToSignApiAuthToken(token: String)
}
