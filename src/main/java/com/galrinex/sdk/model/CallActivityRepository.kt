/*
 * Holds call UI state as Rx subjects, where each notify method pushes a value and a matching
 * observe property exposes it as a read-only stream. The behavior subjects for speaker, camera,
 * ICE and call parameters replay their latest value to new subscribers, so a late observer still
 * sees the current state. The publish subjects for microphone, screen sharing, output count and
 * audio device deliver only values sent after subscribing, so an observer that attaches late
 * misses earlier changes.
 */
package com.galrinex.sdk.model

import com.galrinex.sdk.model.connection.CallConnectionParameters

import rx.Observable
import rx.subjects.BehaviorSubject
import rx.subjects.PublishSubject

/**
 * Implements both ControlsRepository and SharingRepository, so consumers of the two views share
 * state only when they hold the same instance.
 */
class CallActivityRepository : ControlsRepository, SharingRepository {

    private val speakerEnabled: BehaviorSubject<Boolean> = BehaviorSubject.create()
    private val microphoneEnabled: PublishSubject<Boolean> = PublishSubject.create()
    private val cameraEnabled: BehaviorSubject<Boolean> = BehaviorSubject.create()
    private val iceConnected: BehaviorSubject<Boolean> = BehaviorSubject.create()
    private val callParams: BehaviorSubject<CallConnectionParameters> = BehaviorSubject.create()

    private val sharingScreenInFront: PublishSubject<Boolean> = PublishSubject.create()

    private val audioOutputsCount: PublishSubject<Int> = PublishSubject.create()
    /**
     * Emits Unit, so it signals that the audio device changed without saying which one.
     */
    private val currentAudioDevice: PublishSubject<Unit> = PublishSubject.create()

    /**
     * asObservable hides the subject, so subscribers cannot push values and only the notify
     * methods emit.
     */
    override val observeSpeakerEnabled: Observable<Boolean> = speakerEnabled.asObservable()
    override val observeMicrophoneEnabled: Observable<Boolean> = microphoneEnabled.asObservable()
    override val observeCameraEnabled: Observable<Boolean> = cameraEnabled.asObservable()
    override val observeIceConnected: Observable<Boolean> = iceConnected.asObservable()
    override val observeCallParams: Observable<CallConnectionParameters> = callParams.asObservable()
    override val observeAudioOutputsCount: Observable<Int> = audioOutputsCount.asObservable()
    override val observeCurrentAudioDevice: Observable<Unit> = currentAudioDevice.asObservable()

    override val observeSharingScreenInFront: Observable<Boolean> = sharingScreenInFront.asObservable()

    override fun initCallParams(params: CallConnectionParameters) = callParams.onNext(params)

    override fun notifyCameraEnabled(enabled: Boolean) = cameraEnabled.onNext(enabled)

    override fun notifyMicrophoneEnabled(enabled: Boolean) = microphoneEnabled.onNext(enabled)

    override fun notifySpeakerEnabled(enabled: Boolean) = speakerEnabled.onNext(enabled)

    override fun notifyIceConnected(connected: Boolean) = iceConnected.onNext(connected)

    override fun notifyAudioOutputsCount(count: Int) = audioOutputsCount.onNext(count)

    override fun notifyCurrentAudioDevice() = currentAudioDevice.onNext(Unit)

    override fun notifySharingInFront(inFront: Boolean) = sharingScreenInFront.onNext(inFront)
}
