/*
 * Declares the controls view of call state: read-only streams for speaker, microphone, camera,
 * output count and audio device changes, each fed by its own notify method.
 */
package com.galrinex.sdk.model

import rx.Observable

interface ControlsRepository {

    val observeSpeakerEnabled: Observable<Boolean>
    val observeMicrophoneEnabled: Observable<Boolean>
    val observeCameraEnabled: Observable<Boolean>
    val observeAudioOutputsCount: Observable<Int>
    val observeCurrentAudioDevice: Observable<Unit>

    fun notifyCameraEnabled(enabled: Boolean)

    fun notifyMicrophoneEnabled(enabled: Boolean)

    fun notifySpeakerEnabled(enabled: Boolean)

    fun notifyAudioOutputsCount(count: Int)

    fun notifyCurrentAudioDevice()
}
