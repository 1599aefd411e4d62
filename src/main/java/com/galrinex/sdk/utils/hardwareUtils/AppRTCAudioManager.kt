/*
 * Routes call audio among speaker, earpiece, wired headset and Bluetooth headset through Android's
 * AudioManager. init() saves the current mode, speakerphone and mute state, takes audio focus,
 * switches to communication mode and registers a receiver for headset-plug and Bluetooth ACL
 * broadcasts; close() unregisters it and releases focus. Each event or call ends in
 * updateAudioDeviceState, which rebuilds the available device set and picks a device: wired first,
 * then Bluetooth, then the default. setAudioDevice applies that choice and notifies the listener.
 * The receiver and the public methods share the flags hasWiredHeadset and isBtHeadsetConnected and
 * the fields selectedAudioDevice and defaultAudioDevice.
 */
package com.galrinex.sdk.utils.hardwareUtils

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.media.AudioManager
import android.os.Handler
import com.galrinex.sdk.extensions.logCs
import com.galrinex.sdk.extensions.logDebug
import com.galrinex.sdk.extensions.logError
import com.galrinex.sdk.utils.AppRTCUtils

class AppRTCAudioManager(
    private val apprtcContext: Context,
    private val onStateChangeListener: Runnable?,
    enableSpeaker: Boolean
) {
    enum class AudioDevice {
        SPEAKER_PHONE, WIRED_HEADSET, EARPIECE, BLUETOOTH_HEADSET
    }

    private val audioManager = apprtcContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    /**
     * Fallback used when no headset is chosen; it is rewritten after init with the last speaker or
     * earpiece selection, and a wired unplug resets it.
     */
    internal var defaultAudioDevice = if (enableSpeaker) AudioDevice.SPEAKER_PHONE else AudioDevice.EARPIECE
    var selectedAudioDevice: AudioDevice? = null

    private val audioDevices = HashSet<AudioDevice>()
    /**
     * Seeded from the adapter's HEADSET profile state, then updated by ACL connect and disconnect
     * broadcasts.
     */
    internal var isBtHeadsetConnected: Boolean
    private var headsetReceiver: BroadcastReceiver? = null
    private var initialized = false
    /**
     * Captured in init(); savedIsSpeakerPhoneOn is also rewritten by setAudioDevice and
     * releaseAudioFocus, so it holds the latest speaker state rather than the state before the
     * call.
     */
    private var savedAudioMode = AudioManager.MODE_INVALID
    private var savedIsSpeakerPhoneOn = false
    private var savedIsMicrophoneMute = false
    internal var hasWiredHeadset = false

    companion object {
        private const val TAG = "AppRTCAudioManager"

        fun create(context: Context, enableSpeaker: Boolean, deviceStateChangeListener: Runnable): AppRTCAudioManager {
            return AppRTCAudioManager(context, deviceStateChangeListener, enableSpeaker)
        }
    }

    /**
     * Runs on construction, before init(), so the speakerphone flag changes even if init() is
     * never called.
     */
    init {
        setSpeakerphoneOn(enableSpeaker)
        AppRTCUtils.logDeviceInfo(TAG)
        isBtHeadsetConnected = initialBluetoothState()
    }

    private fun hasEarpiece(): Boolean {
        return apprtcContext.packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)
    }

    private fun initialBluetoothState(): Boolean {
        val btAdapter = BluetoothAdapter.getDefaultAdapter()
        // Returns false on devices with no Bluetooth adapter.
        return btAdapter != null && btAdapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED
    }

    private fun onAudioManagerChangedState() {
        /** Simple logging of device state.  */
        "onAudioManagerChangedState: devices=$audioDevices, selected=$selectedAudioDevice".logDebug()
        onStateChangeListener?.run()
    }

    private fun registerForHeadsetIntentBroadcast() {
        headsetReceiver = object : BroadcastReceiver() {
            private val STATE_UNPLUGGED = 0

            private val STATE_PLUGGED = 1

            private val HAS_NO_MIC = 0

            private val HAS_MIC = 1

            override fun onReceive(context: Context, intent: Intent) {
                // Missing extras read as unplugged with no microphone.
                val state = intent.getIntExtra("state", STATE_UNPLUGGED)
                val microphone = intent.getIntExtra("microphone", HAS_NO_MIC)
                val action = intent.action
                val name = intent.getStringExtra("name")
                (
                    "BroadcastReceiver.onReceive" + AppRTCUtils.threadInfo +
                        ": " +
                        "a=" + action +
                        ", s=" +
                        (if (state == STATE_UNPLUGGED) "unplugged" else "plugged") +
                        ", m=" +
                        (if (microphone == HAS_MIC) "mic" else "no mic") +
                        ", n=" +
                        name +
                        ", sb=" +
                        isInitialStickyBroadcast
                ).logDebug()
                // Any other action is one of the two ACL actions in the filter.
                if (action == Intent.ACTION_HEADSET_PLUG) {
                    hasWiredHeadset = state == STATE_PLUGGED
                    if (state == STATE_UNPLUGGED) {
                        // On unplug the default becomes earpiece unless speaker was selected; a
                        // true argument makes updateAudioDeviceState skip both headsets. It is
                        // false for the sticky broadcast delivered on registration, or when the
                        // wired headset was selected. Example: speaker selected and no sticky
                        // broadcast gives true, so the default device is used even if Bluetooth is
                        // connected.
                        defaultAudioDevice =
                            if (selectedAudioDevice == AudioDevice.SPEAKER_PHONE) AudioDevice.SPEAKER_PHONE else AudioDevice.EARPIECE
                        updateAudioDeviceState(!(isInitialStickyBroadcast || selectedAudioDevice == AudioDevice.WIRED_HEADSET))
                    } else if (state == STATE_PLUGGED) {
                        // A plug event re-evaluates only when the wired headset is not already
                        // selected.
                        if (selectedAudioDevice != AudioDevice.WIRED_HEADSET) updateAudioDeviceState()
                    } else {
                        ("Invalid headset state " + state).logError()
                    }
                } else {
                    // Set from the ACL action, which fires for any remote Bluetooth device, not
                    // only headsets; re-evaluation waits one second on this thread's looper.
                    isBtHeadsetConnected = action == BluetoothDevice.ACTION_ACL_CONNECTED
                    Handler().postDelayed({ updateAudioDeviceState() }, 1000)
                }
            }
        }
        val filter = IntentFilter()
        filter.addAction(Intent.ACTION_HEADSET_PLUG)
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED)
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED)
        apprtcContext.registerReceiver(headsetReceiver, filter)
    }

    private fun setMicrophoneMute(on: Boolean) {
        // Skips the write when the mute state already matches.
        if (audioManager.isMicrophoneMute == on) return
        audioManager.isMicrophoneMute = on
    }

    private fun setSpeakerphoneOn(on: Boolean) {
        audioManager.isSpeakerphoneOn = on
    }

    private fun unregisterForHeadsetIntentBroadcast() {
        if (headsetReceiver != null) {
            apprtcContext.unregisterReceiver(headsetReceiver)
            headsetReceiver = null
        }
    }

    /**
     * The wired headset replaces the earpiece in the set, and the speaker is always present.
     * Example: wired plugged and Bluetooth connected gives {WIRED_HEADSET, SPEAKER_PHONE,
     * BLUETOOTH_HEADSET}, a count of 3, and the wired headset is chosen unless forceSpeakerphone
     * is true.
     */
    internal fun updateAudioDeviceState(forceSpeakerphone: Boolean = false) {
        audioDevices.clear()
        if (hasWiredHeadset) {
            this.audioDevices.add(AudioDevice.WIRED_HEADSET)
        } else if (hasEarpiece()) {
            audioDevices.add(AudioDevice.EARPIECE)
        }
        this.audioDevices.add(AudioDevice.SPEAKER_PHONE)
        if (isBtHeadsetConnected) {
            this.audioDevices.add(AudioDevice.BLUETOOTH_HEADSET)
        }
        if (hasWiredHeadset && !forceSpeakerphone) {
            setAudioDevice(AudioDevice.WIRED_HEADSET)
        } else if (isBtHeadsetConnected && !forceSpeakerphone) setAudioDevice(AudioDevice.BLUETOOTH_HEADSET)
        else {
            // Only after init() completes does a manual speaker or earpiece choice become the new
            // default; during init() the constructor's default still applies.
            if (initialized) {
                selectedAudioDevice?.let { device ->
                    if (device == AudioDevice.SPEAKER_PHONE || device == AudioDevice.EARPIECE) {
                        defaultAudioDevice = device
                    }
                }
            }
            setAudioDevice(defaultAudioDevice)
        }
    }

    /**
     * Does nothing unless init() ran; it unregisters the receiver before releasing focus.
     */
    fun close() {
        if (!initialized) {
            return
        }
        "AppRTCAudioManager close".logDebug()
        unregisterForHeadsetIntentBroadcast()
        releaseAudioFocus()
        initialized = false
    }

    fun getAudioOutputsCount() = audioDevices.size

    /**
     * Reads the wired state live from AudioManager, not from the hasWiredHeadset field that the
     * receiver maintains.
     */
    fun hasHeadset(): Boolean {
        return hasWiredHeadset() || isBtHeadsetConnected
    }

    fun hasWiredHeadset(): Boolean {
        return audioManager.isWiredHeadsetOn
    }

    /**
     * The order matters: state is saved before the mode changes. requestAudioFocus already routes
     * audio once with the old flags. The field is then refreshed, the receiver registered, and
     * routing runs again. initialized is set last, so the default-override step is skipped
     * throughout.
     */
    fun init() {
        if (initialized) {
            return
        }
        "AppRTCAudioManager init".logDebug()
        savedAudioMode = audioManager.mode
        savedIsSpeakerPhoneOn = audioManager.isSpeakerphoneOn
        savedIsMicrophoneMute = audioManager.isMicrophoneMute
        requestAudioFocus()
        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
        setMicrophoneMute(false)
        hasWiredHeadset = hasWiredHeadset()
        registerForHeadsetIntentBroadcast()
        updateAudioDeviceState()
        initialized = true
    }

    /**
     * Restores the saved mute state and records the current speaker state, so a later
     * requestAudioFocus can reapply it; a SecurityException from the mode or focus calls is only
     * logged.
     */
    fun releaseAudioFocus() {
        "AppRTCAudioManager release audio focus".logDebug()
        setMicrophoneMute(savedIsMicrophoneMute)
        savedIsSpeakerPhoneOn = audioManager.isSpeakerphoneOn
        try {
            audioManager.mode = AudioManager.MODE_NORMAL
            audioManager.isSpeakerphoneOn = selectedAudioDevice == AudioDevice.SPEAKER_PHONE
            audioManager.abandonAudioFocus(null)
        } catch (e: SecurityException) {
            e.logCs()
        }
    }

    /**
     * Requests transient focus on the voice-call stream with no focus listener. The saved speaker
     * flag is passed as forceSpeakerphone, so headsets are skipped when the speaker was on. After
     * one second the speaker flag is applied again.
     */
    fun requestAudioFocus() {
        "AppRTCAudioManager request audio focus".logDebug()
        audioManager.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
        setSpeakerphoneOn(savedIsSpeakerPhoneOn)
        updateAudioDeviceState(savedIsSpeakerPhoneOn)
        Handler().postDelayed(object : Runnable {
            override fun run() {
                setSpeakerphoneOn(savedIsSpeakerPhoneOn || selectedAudioDevice == AudioDevice.SPEAKER_PHONE)
            }
        }, 1000)
    }

    /**
     * Null falls through to the error log, and the listener is still notified.
     */
    fun setAudioDevice(device: AudioDevice?) {
        "AppRTCAudioManager setAudioDevice $device".logDebug()
        when (device) {
            AudioDevice.SPEAKER_PHONE -> {
                setSpeakerphoneOn(true)
                selectedAudioDevice = AudioDevice.SPEAKER_PHONE
            }

            AudioDevice.EARPIECE -> {
                setSpeakerphoneOn(false)
                // On devices without the telephony feature, the selection is recorded as
                // SPEAKER_PHONE even though the speakerphone is switched off.
                selectedAudioDevice = if (hasEarpiece()) AudioDevice.EARPIECE else AudioDevice.SPEAKER_PHONE
            }

            AudioDevice.WIRED_HEADSET -> {
                setSpeakerphoneOn(false)
                selectedAudioDevice = AudioDevice.WIRED_HEADSET
            }

            AudioDevice.BLUETOOTH_HEADSET -> {
                setSpeakerphoneOn(false)
                selectedAudioDevice = AudioDevice.BLUETOOTH_HEADSET
                audioManager.startBluetoothSco()
                audioManager.isBluetoothScoOn = true
            }

            else -> "Invalid audio device selection $device".logError()
        }

        // SCO is stopped for every non-Bluetooth choice, including null.
        if (device != AudioDevice.BLUETOOTH_HEADSET) {
            audioManager.stopBluetoothSco()
            audioManager.isBluetoothScoOn = false
        }

        // Keeps the saved speaker flag in step with the selection, so requestAudioFocus restores
        // it.
        savedIsSpeakerPhoneOn = selectedAudioDevice == AudioDevice.SPEAKER_PHONE
        onAudioManagerChangedState()

    }
}
