/*
 * Declares the in-call controls a caller can invoke; recording can be toggled with or without an
 * integer layout.
 */
package com.galrinex.sdk.interfaces

interface CallActions {

    fun switchCamera(useFront: Boolean)

    fun toggleAudio(enable: Boolean)

    fun toggleVideo(enable: Boolean)

    fun toggleRoomLock(enable: Boolean)

    fun toggleRecording(enable: Boolean)

    fun toggleRecording(enable: Boolean, layout: Int)

    fun endCall()

    fun tokenSigned(token: String)
}
