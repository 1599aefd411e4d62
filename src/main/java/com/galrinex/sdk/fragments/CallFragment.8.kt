package com.galrinex.sdk.fragments

import android.content.Context
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.fragment.app.Fragment
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.google.gson.Gson
import com.galrinex.sdk.R
import com.galrinex.sdk.extensions.beGone
import com.galrinex.sdk.extensions.beInvisible
import com.galrinex.sdk.extensions.beVisible
import com.galrinex.sdk.extensions.fadeIn
import com.galrinex.sdk.extensions.fadeOut
import com.galrinex.sdk.extensions.getBiggerMargin
import com.galrinex.sdk.extensions.getCallStripeSize
import com.galrinex.sdk.extensions.getMetrics
import com.galrinex.sdk.extensions.getNavigationBarRight
import com.galrinex.sdk.extensions.getNavigationBarSize
import com.galrinex.sdk.extensions.getRealScreenSize
import com.galrinex.sdk.extensions.isVisible
import com.galrinex.sdk.extensions.logCs
import com.galrinex.sdk.model.ChatAvatar
import com.galrinex.sdk.model.ChatMessage
import com.galrinex.sdk.model.SENDER
import com.galrinex.sdk.model.connection.SignalingParameters
import com.galrinex.sdk.model.response.GetStatusResult
import com.galrinex.sdk.model.response.UnavailabilityMessagingTokenResult
import com.galrinex.sdk.model.response.WebSocketMessage
import com.galrinex.sdk.ui.CallContainerFragment
import com.galrinex.sdk.ui.CallLayout
import com.galrinex.sdk.ui.ChatView
import com.galrinex.sdk.ui.DragLayout
import com.galrinex.sdk.ui.FitRatioVideoRenderer
import com.galrinex.sdk.ui.WaitingView

class CallFragment : Fragment() {
    companion object {
        /**
         * These maps and the flag below live in the companion object, so every CallFragment
         * instance shares them and they outlast any single instance.
         */
        private var participantLayouts: MutableMap<String, CallLayout> = HashMap()
        private var stripeLayouts: MutableMap<String, CallLayout> = HashMap()
        private var areChannelsSplit = false
    }

    enum class Recording {
        DISABLED,
        ENABLED,
        IN_PROGRESS,
        ACTIVE,
        OVER_QUOTA
    }

    internal var reconnectionTimeout = 0
    private var fullscreen = false
    private var isChatDisabled = false
    private var topAdView: AdView? = null
    private var shouldShowTopAd = false
    internal var interstitialAd: InterstitialAd? = null
    private var waitingView: WaitingView? = null
    private var sidebarChatWidth = 0
    internal var chatMessages = ArrayList<ChatMessage>()
    internal var participantAvatars: HashMap<String, ChatAvatar> = HashMap()
    internal var participantColors: HashMap<String, Int> = HashMap()

    internal var callCode = ""
    internal var ownChannel = ""
    private lateinit var parentFragment: CallContainerFragment
    private lateinit var dragLayout: DragLayout
    private lateinit var chatView: ChatView
    private var participantChannels = ArrayList<String>()
    private var maximizedChannel = ""
    private lateinit var recordingButtonState: Recording
    internal var isRoomLocked = false

    /**
     * This is the first participant channel other than SENDER. It is empty when no such channel is
     * listed.
     */
    internal val nonSenderChannel: String
        get() = participantChannels.firstOrNull { it != SENDER } ?: ""

    internal val dragRenderer: FitRatioVideoRenderer
        get() = dragLayout.renderer

    internal val localRenderer: FitRatioVideoRenderer?
        get() = getRendererForChannel(SENDER)

    internal fun connectedToRoom(params: SignalingParameters) {
        waitingView?.connectedToRoom()

        val channel = params.channel

        // A reconnecting channel is removed first, and its layout and renderer are released, so it
        // is never listed twice or left with a stale renderer.
        participantChannels.remove(channel)
        participantLayouts[channel]?.release()
        participantLayouts.remove(channel)?.let {
            parentFragment.peerController.releasePeerConnectionRenderer(channel, it.renderer)
        }

        "CallFragment connectedToRoom $channel, participants count before ${participantChannels.size}".logCs()

        // An empty channel only triggers the cleanup above and is never added.
        if (channel.isEmpty()) {
            return
        }

        // When a third participant is about to join while the sender is maximized, the main view
        // is handed to the other party first.
        if (participantChannels.size == 2 && isSenderMaximized()) {
            toggleSelfie(nonSenderChannel)
        }

        participantChannels.add(channel)
        assignUserColor(channel, params.partyOrder)

        // Once the call is established, new channels go to the stripe and the split flag is set.
        // Before that, a channel fills the receiver view.
        if (parentFragment.isCallEstablished) {
            addLayoutToStripe(channel)
            areChannelsSplit = true
        } else {
            fillReceiverChannel(channel)
        }

        // Only the first channel to join before the call is established becomes maximized.
        if (!parentFragment.isCallEstablished && maximizedChannel.isEmpty()) {
            maximizedChannel = channel
            updateMaximizedRendererColor()
        }
    }

    internal fun connectionBroke(id: String) = remoteProblemStarted(id)

    internal fun isChatVisible() = chatView.isVisible()

    internal fun isKeyboardVisible() = getKeyboardHeight() > 0

    internal fun createFragmentVideoRenderers() {
        if (!parentFragment.peerController.videoCallEnabled) {
            dragLayout.beInvisible()
        }

        participantLayouts.values.forEach {
            // This requires rootEglBase to be set before renderers are created.
            it.initialize(activity, parentFragment, parentFragment.rootEglBase!!.eglBaseContext, parentFragment.peerController.videoCallEnabled)
        }

        updateVideoView()
    }

    internal fun disableChat() {
        val buttonChat: ImageView = requireView().findViewById(R.id.button_chat)
        buttonChat.beGone()
        isChatDisabled = true
    }

    /**
     * Keeps the screen on while any video is shown, video calling is enabled,
     * or a shuffle call is still waiting for a partner.
     */
    fun checkKeepScreenOnState() {
        val videoEnabled = participantLayouts.values.any { it.hasVideo } || stripeLayouts.values.any { it.hasVideo }
        val callFrame: FrameLayout? = requireView().findViewById(R.id.call_frame)

        // `&&` binds tighter than `||`, so waitingView is only read for shuffle calls. For those
        // calls it must be non-null.
        callFrame?.keepScreenOn = videoEnabled || parentFragment.peerController.videoCallEnabled || parentFragment.isShuffleCall && waitingView!!.isVisible()
    }

    fun getStripeX(): Float {
        val context: Context = requireContext()

        val displayWidth: Int = context.getMetrics().widthPixels
        val stripe: HorizontalScrollView = requireView().findViewById(R.id.call_multiparty_stripe_holder)
        val stripeWidth: Int = stripe.width

        // This right-aligns the stripe, left of any sidebar chat. In fullscreen with a right-hand
        // navigation bar, the bar width is added. For example, 1920 - 600 - 400 + 120 = 1040.
        return (displayWidth - stripeWidth).toFloat() - sidebarChatWidth + if (fullscreen && context.getNavigationBarRight()) context.getNavigationBarSize().x else 0
    }

    fun getStripeY(): Float {
        val context: Context = requireContext()

        val displayHeight: Int = context.getRealScreenSize().y
        val stripeHeight = context.getCallStripeSize()
        // Bottom padding depends on fullscreen mode and chat visibility
        val padding: Float = if (fullscreen && isTabletLandscapeChatVisible()) {
            context.getNavigationBarSize().y.toFloat()
        } else if (!fullscreen) {
            // Height of the bottom buttons plus a margin
            context.getBiggerMargin() + getBottomButtonsHeight()
        } else 0F

        // For example, a real height of 1920, a stripe of 200, and a non-fullscreen padding of 32
        // + 150 gives 1538.
        return displayHeight - stripeHeight - padding
    }

    internal fun isTabletLandscapeChatVisible(): Boolean {
        return isTabletLandscape() && isChatVisible()
    }

    internal fun fullscreenToggled(isFullscreen: Boolean) {
        // Returns before requireView() is called, because requireView() throws once the view is
        // gone.
        if (parentFragment.isDestroyed) return

        // This must be set before getStripeX() and getStripeY() run below, because both read it.
        fullscreen = isFullscreen

        if (isFullscreen) {
            val actionButtonsLayout: RelativeLayout = requireView().findViewById(R.id.actions_layout)
            actionButtonsLayout.fadeOut()
            val controlbarLayout: RelativeLayout = requireView().findViewById(R.id.controlbar_layout)
            controlbarLayout.fadeOut()
            val controlbarGradientView: ImageView = requireView().findViewById(R.id.controlbar_gradient)
            controlbarGradientView.fadeOut()
        } else if (!chatView.isVisible()) {
            // The gradient is only restored in full fragment mode
            if (parentFragment.isFullFragmentMode) {
                val controlbarGradientView: ImageView = requireView().findViewById(R.id.controlbar_gradient)
                controlbarGradientView.fadeIn()
            }
            val controlbarLayout: RelativeLayout = requireView().findViewById(R.id.controlbar_layout)
            controlbarLayout.fadeIn()
            val actionButtonsLayout: RelativeLayout = requireView().findViewById(R.id.actions_layout)
            actionButtonsLayout.fadeIn()
        }

        dragLayout.toggleFullscreen(isFullscreen)
        updateRecordingIndicatorY()
        moveMultipartyCountdown()

        val stripeHolder: HorizontalScrollView = requireView().findViewById(R.id.call_multiparty_stripe_holder)
        // A hidden stripe is not moved. Its position is recomputed for the new mode only while it
        // is visible.
        if (stripeHolder.isVisible()) {
            stripeHolder.animate()
                    .x(getStripeX())
                    .y(getStripeY())
        }
    }

    fun handleGetStatusCallback(message: WebSocketMessage) {
        if (message.error == null && message.result != null) {
            val gson = Gson()
            val getStatusResult = gson.fromJson(message.result.toString(), GetStatusResult::class.java)
            // On error only a log is written, and ownChannel and reconnectionTimeout keep their
            // previous values.
            ownChannel = getStatusResult.id
            reconnectionTimeout = getStatusResult.reconnectionTimeout
        } else {
            RuntimeException("CallFragment get status callback ${message.error}").logCs()
        }
    }

    fun handleStartRecordingCallback(message: WebSocketMessage) {
        if (message.error == null) {
            recordingButtonState = Recording.ACTIVE
            val recordingFilename = "${message.result}.mp4"
            CallContainerFragment.eventsListener?.recordingFilename(recordingFilename)
        } else {
            RuntimeException("CallFragment start recording callback ${message.error}").logCs()
            handleStartRecordingError(message.error)
            handleRecordingStateChange()
        }

        updateRecordingButtonState()
    }

    fun handleStopRecordingCallback(message: WebSocketMessage) {
        // A "not recording" error counts as a successful stop, so the state becomes ENABLED. Any
        // other error keeps the recording ACTIVE.
        if (message.error != null && !message.error.isNotRecording()) {
            RuntimeException("CallFragment stop recording callback ${message.error}").logCs()
            recordingButtonState = Recording.ACTIVE
            handleRecordingStateChange()
        } else {
            recordingButtonState = Recording.ENABLED
        }

        updateRecordingButtonState()
    }

    /**
     * Hides the top ad, if it is shown.
     */
    internal fun hideAd(animate: Boolean) {
        topAdView?.run {
            if (isVisible()) {
                pause()

                if (animate) {
                    fadeOut()
                } else {
                    beInvisible()
                }

                // The height is cleared before recalculatePosition(), so the drag layout no longer
                // reserves room for the ad. The control bar then returns to the top.
                CallContainerFragment.topAdHeight = 0
                dragLayout.recalculatePosition()
                requireView().findViewById<RelativeLayout>(R.id.controlbar_layout).animate().y(0F)
            }
        }
    }

    internal fun handleIsUserPro(isPro: Boolean) {
        shouldShowTopAd = !isPro

        if (!isPro) {
            tryShowAd()
        }

        // The recording indicator is shown only after ICE has connected, and never for shuffle
        // calls.
        if (CallContainerFragment.iceConnected && !parentFragment.isShuffleCall) {
            val recordingIndicatorWrapper: RelativeLayout = requireView().findViewById(R.id.controlbar_recording_holder_wrapper)
            recordingIndicatorWrapper.beVisible()
        }
    }

    fun handleHangupCallback(message: WebSocketMessage) {
        if (message.error == null && message.result != null) {
            setupLeaveAMessage(Gson().fromJson(message.result.toString(), UnavailabilityMessagingTokenResult::class.java).unavailabilityMessagingToken, false)
        } else {
            RuntimeException("CallFragment hangup callback ${message.error}").logCs()
        }
    }

    fun getOlderProtocolVersion(oldest: String, protocolVersion: String): String {
        // An empty oldest means nothing is known yet, so the given version is taken as is.
        if (oldest.isEmpty()) {
            return protocolVersion
        }

        val oldestParts = oldest.split(".")
        val versionParts = protocolVersion.split(".")

        // The first differing component decides which version is older
        oldestParts.forEachIndexed { index, part ->
            if (versionParts.size > index) {
                // Parts are compared as strings. For example, oldest "1.2" and version "1.3"
                // returns "1.2".
                if (part < versionParts[index]) {
                    return oldest
                }
                if (part > versionParts[index]) {
                    return protocolVersion
                }
            }
        }

        // This is reached when all shared parts match, including when one version has extra parts.
        // For example, "1.2" vs "1.2.1" returns "1.2.1".
        return protocolVersion
    }

    internal fun getRendererForChannel(channel: String): FitRatioVideoRenderer? {
        return participantLayouts[channel]?.renderer
    }
}
