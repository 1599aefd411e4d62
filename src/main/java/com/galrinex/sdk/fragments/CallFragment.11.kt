package com.galrinex.sdk.fragments

import android.content.Context
import android.os.Handler
import android.view.ViewStub
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.galrinex.sdk.R
import com.galrinex.sdk.dialogs.OutdatedProtocolVersionDialog
import com.galrinex.sdk.extensions.beGone
import com.galrinex.sdk.extensions.beGoneIf
import com.galrinex.sdk.extensions.beOpaqueIf
import com.galrinex.sdk.extensions.beVisible
import com.galrinex.sdk.extensions.formatTime
import com.galrinex.sdk.extensions.logCs
import com.galrinex.sdk.extensions.statusBarHeight
import com.galrinex.sdk.model.FOCUSING
import com.galrinex.sdk.model.SENDER
import com.galrinex.sdk.model.TILED
import com.galrinex.sdk.model.response.WebSocketMessage
import com.galrinex.sdk.ui.CallContainerFragment
import com.galrinex.sdk.ui.CallLayout
import com.galrinex.sdk.ui.DragLayout
import com.galrinex.sdk.ui.ShuffleWaitingView
import com.galrinex.sdk.ui.StaticLayout
import com.galrinex.sdk.ui.WaitingView
import com.galrinex.sdk.utils.hardwareUtils.AppRTCAudioManager
import org.webrtc.CameraVideoCapturer

class CallFragment : Fragment() {

    private lateinit var dragLayout: DragLayout
    private lateinit var mAppContext: Context
    private var maximizedLayout: StaticLayout? = null
    private lateinit var parentFragment: CallContainerFragment
    private var sidebarChatWidth: Int = 0
    private var waitingView: WaitingView? = null

    private val SHUFFLE_HINTS_HIDE_DELAY: Long  // In milliseconds
    private lateinit var callCode: String
    private var recordingButtonState: Recording
    private var recordingIds: Array<String>
    private val participantChannels: ArrayList<String>
    private val screenSharingChannels: ArrayList<String>
    private val muteStates: HashMap<String, Boolean>
    private var multipartyCountdownStatus: MultipartyCountdown
    private val shuffleHintsHandler: Handler

    internal fun showDragLayout() {
        dragLayout.beVisible()
        grabAvatar(SENDER)
    }

    internal fun showOutdatedVersionDialog() {
        OutdatedProtocolVersionDialog(mAppContext, { result ->
            when (result) {
                // Result 3 opens the store and then disconnects, and any other result goes to the
                // debug listener.
                3 -> {
                    goToPlaystore()
                    parentFragment.disconnectWithoutBackgrounding()
                }
                else -> CallContainerFragment.debugListener?.notifyOutdatedProtocol(result)
            }
        })
    }

    internal fun showShuffleHints() {
        logCs("CallFragment show shuffle hints")
        // A ViewStub can be inflated only once, so this runs at most once per view.
        requireView().findViewById<ViewStub>(R.id.shuffle_hints_stub).inflate()
        // The hint images move down by the status bar height so they clear it.
        val margin = context!!.statusBarHeight
        requireView().findViewById<ImageView>(R.id.shuffle_hints_report_user).apply { y += margin }
        requireView().findViewById<ImageView>(R.id.shuffle_hints_top_arrow).apply { y += margin }
        requireView().findViewById<ImageView>(R.id.shuffle_hints_top_text).apply { y += margin }
        requireView().findViewById<ShuffleWaitingView>(R.id.shuffle_waiting_view)?.beGone()
        requireView().findViewById<RelativeLayout>(R.id.shuffle_hints_holder)
                ?.setOnClickListener {
                    hideShuffleHints()
                }

        // The hints hide on a tap or after the delay, and both paths call hideShuffleHints.
        shuffleHintsHandler.postDelayed({ hideShuffleHints() }, SHUFFLE_HINTS_HIDE_DELAY)
    }

    internal fun toggleCameraState() {
        // Turning video on while audio plays through the earpiece switches to the speaker first.
        if (!parentFragment.peerController.videoCallEnabled && parentFragment.peerController.currentAudioDevice() == AppRTCAudioManager.AudioDevice.EARPIECE) {
            parentFragment.peerController.toggleSpeaker()
        }
        parentFragment.wasLocalCameraToggled = true

        parentFragment.resetTimer()
        parentFragment.onClickDisableVideo()
        checkKeepScreenOnState()
    }

    internal fun toggleDisableVideo() {
        val isEnabled = parentFragment.peerController.videoCallEnabled
        // When video is turned off while the sender is maximized in a one-to-one call, the views
        // swap so the remote peer is maximized.
        if (isEnabled && isSenderMaximized() && !isMultiparty()) {
            toggleSelfie(nonSenderChannel)
        }

        // The sender layout is created or released only while nothing is recording.
        if (!isRecording) {
            if (isEnabled) {
                releaseSenderLayout()
            } else {
                initSenderLayout()
            }
        }

        if (!isEnabled) {
            grabAvatar(SENDER)
        }
    }

    internal fun toggleFrontRearCamera() {
        parentFragment.peerController.switchCamera(object : CameraVideoCapturer.CameraSwitchHandler {
            override fun onCameraSwitchDone(isFrontCamera: Boolean) {
                parentFragment.isFrontCamera = isFrontCamera
            }

            override fun onCameraSwitchError(errorDescription: String?) {

            }
        })

        parentFragment.resetTimer()
    }

    internal fun toggleMute() {
        parentFragment.setMuteState(parentFragment.peerController.audioEnabled)
        parentFragment.peerController.enableAudio()

        parentFragment.resetTimer()
        muteStates[SENDER] = !parentFragment.peerController.audioEnabled
        checkDragLayoutMuteState()
    }

    fun toggleSDKRecording(enable: Boolean, recordingLayout: Int) {
        // A layout value of 0 selects FOCUSING, and any other value selects TILED.
        val layout = if (recordingLayout == 0) FOCUSING else TILED

        // Clicking toggles recording, so it only clicks when the request differs from the state.
        // Enable acts only from ENABLED and disable only from ACTIVE, and every other state
        // ignores the request.
        if (enable && recordingButtonState == Recording.ENABLED) {
            recordingClicked(layout)
        } else if (!enable && recordingButtonState == Recording.ACTIVE) {
            recordingClicked(layout)
        }
    }

    internal fun updateDuration(seconds: Int) {
        val timeString = seconds.formatTime()

        requireView().findViewById<TextView>(R.id.controlbar_call_duration)?.text = timeString

        // Once the countdown is SHOWN, it starts on the next duration tick.
        if (multipartyCountdownStatus == MultipartyCountdown.SHOWN) {
            startMultipartyCountdown()
        }
    }

    internal fun updateFitting(message: WebSocketMessage) {
        var channel = message.channel!!
        // In one-to-one calls the message channel is replaced by nonSenderChannel, so the single
        // remote peer always has the same key.
        if (!isMultiparty()) channel = nonSenderChannel

        if (message.mode == "fit") {
            screenSharingChannels.add(channel)
            getRendererForChannel(channel)?.toggleForceFit(true)
        } else {
            screenSharingChannels.remove(channel)
            dragRenderer.toggleForceFit(false)
            maximizedRenderer.toggleForceFit(false)
        }

        parentFragment.peerController.getPeerConnection(SENDER)?.sdpObserver?.streamChanged = true
    }

    internal fun updateMuteState(message: WebSocketMessage) {
        val channel = if (isMultiparty()) message.channel!! else nonSenderChannel
        val isMuted = message.muted!!
        muteStates[channel] = isMuted

        // Muted icons are only shown in multiparty
        participantLayouts[channel]?.toggleMutedIconVisibility(isMultiparty() && isMuted)
        stripeLayouts[channel]?.toggleMutedIconVisibility(isMultiparty() && isMuted)

        checkDragLayoutMuteState()
    }

    internal fun updatePreviews() {
        logCs("CallFragment updatePreviews")
        // First, update all the stream renderers.
        participantChannels.forEach { channel ->
            parentFragment.peerController.updateStreamRenderer(channel, getRendererForChannel(channel), isMultiparty())
        }

        // Then, update the muted icons.
        muteStates.forEach { (channel, isMuted) ->
            // Muted icons are only shown in multiparty
            participantLayouts[channel]?.toggleMutedIconVisibility(isMultiparty() && isMuted)
            stripeLayouts[channel]?.toggleMutedIconVisibility(isMultiparty() && isMuted)
        }

        checkDragLayoutMuteState()

        streamsChanged()

        // The waiting view hides once the call is established or the maximized layout has video.
        // maximizedLayout must be set by this point.
        waitingView?.beGoneIf(parentFragment.isCallEstablished()
                || (maximizedLayout!!.hasVideo))

        // Swap scale types and force fit between the drag and maximized renderers
        val isDragForceFit = dragRenderer.getForceFit()
        val isMaximizedForceFit = maximizedRenderer.getForceFit()

        val temp = dragRenderer.getStreamOrientation()
        dragRenderer.updateScaleType(maximizedRenderer.getStreamOrientation())
        maximizedRenderer.updateScaleType(temp)

        maximizedRenderer.toggleForceFit(isDragForceFit)
        dragRenderer.toggleForceFit(isMaximizedForceFit)
    }

    fun updateRecordingButtonState() {
        logCs("Updating recording button state to $recordingButtonState")
        requireView().findViewById<RelativeLayout>(R.id.controlbar_recording_holder_wrapper).beOpaqueIf(!isRecordingButtonDisabled())

        // ACTIVE shows the square, and every other state shows the circle.
        requireView().findViewById<ImageView>(R.id.controlbar_recording_content).background = resources.getDrawable(when (recordingButtonState) {
            Recording.ACTIVE -> R.drawable.grv_recording_content_square
            else -> R.drawable.grv_recording_content_circle
        })

        if (recordingButtonState == Recording.IN_PROGRESS) {
            val animation = AnimationUtils.loadAnimation(context, R.anim.grv_recording_pulsing)
            requireView().findViewById<ImageView>(R.id.controlbar_recording_content).startAnimation(animation)
        } else {
            requireView().findViewById<ImageView>(R.id.controlbar_recording_content).clearAnimation()
        }
    }

    fun updateRecordingIds(ids: Array<String>?) {
        // A null list leaves the recording state unchanged, while an empty array means nothing is
        // recording.
        if (ids == null) return

        isRecording = ids!!.isNotEmpty()

        // This compares against the previous ids before they are overwritten below, so it passes
        // true only when the count grew, for example from 1 to 2 ids.
        toggleRecordingIndicatorVisibility(ids!!.size > recordingIds.size)

        recordingIds = ids!!

        // This method only ever sets the split flag to true. It is not cleared here when recording
        // stops.
        if (isRecording) {
            areChannelsSplit = true
        }

        handleRecordingStateChange()
    }

    fun updateRecordingSpaceState(state: String?) {
        // Only "full" is handled, and other values leave the button state unchanged.
        if (state == "full") {
            recordingButtonState = Recording.OVER_QUOTA
            updateRecordingButtonState()
        }
    }

    internal fun updateSidebarChatWidth(width: Int) {
        dragLayout.sidebarChatWidth = width
        sidebarChatWidth = width
    }

    internal fun waitingReceived(partyColor: Int, callCode: String) {
        this.callCode = callCode
        assignUserColor(SENDER, partyColor)

        tryShowAd()
        waitReceived()
    }

    enum class MultipartyCountdown {
        HIDDEN,
        SHOWN,
        TICKING
    }

    enum class Recording {
        DISABLED,
        ENABLED,
        IN_PROGRESS,  // Button pulses
        ACTIVE,
        OVER_QUOTA  // Recording space is full
    }

    companion object {

        /**
         * Companion state is shared by every CallFragment instance.
         */
        internal var receiverPeerConnectionChannel = SENDER

        private var participantLayouts: MutableMap<String, CallLayout> = HashMap()
        private var stripeLayouts: MutableMap<String, CallLayout> = HashMap()

        internal var isRecording = false
        private var areChannelsSplit = false

        fun getReceiverPeerConnectionChannel(channel: String = SENDER): String {
            // Outside multiparty or split channels, every stream uses the SENDER connection
            // whatever channel is passed.
            return if (!isMultipartyOrRecording()) SENDER else channel
        }

        fun isMultiparty(): Boolean {
            // It takes at least three participant layouts to count as multiparty, so two layouts
            // still count as one-to-one.
            return participantLayouts.size > 2
        }

        fun isMultipartyOrRecording(): Boolean {
            return participantLayouts.size > 2 || areChannelsSplit
        }
    }
}
