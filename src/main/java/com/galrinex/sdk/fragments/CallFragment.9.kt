package com.galrinex.sdk.fragments

import android.content.Context
import android.content.res.Configuration
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.galrinex.sdk.R
import com.galrinex.sdk.extensions.formatTime
import com.galrinex.sdk.extensions.isLTRLayout
import com.galrinex.sdk.extensions.logCs
import com.galrinex.sdk.extensions.beGoneIf
import com.galrinex.sdk.extensions.beInvisible
import com.galrinex.sdk.extensions.beVisible
import com.galrinex.sdk.extensions.beVisibleIf
import com.galrinex.sdk.extensions.fadeIn
import com.galrinex.sdk.extensions.fadeInIf
import com.galrinex.sdk.extensions.fadeOut
import com.galrinex.sdk.extensions.isVisible
import com.galrinex.sdk.model.SENDER
import com.galrinex.sdk.model.response.WebSocketMessage
import com.galrinex.sdk.ui.CallContainerFragment
import com.galrinex.sdk.ui.CallLayout
import com.galrinex.sdk.ui.ChatView
import com.galrinex.sdk.ui.DragLayout
import com.galrinex.sdk.ui.ProgressDots
import com.galrinex.sdk.ui.StaticLayout
import com.galrinex.sdk.ui.WaitingView

class CallFragment : Fragment() {

    internal var isFragmentVisible = false

    fun localCameraToggled(enabled: Boolean) {
        if (!enabled) dragLayout.beInvisible()
        getDragRenderer().beVisibleIf(enabled)
        val videoProgressDotsHolder = dragLayout.findViewById<FrameLayout>(R.id.video_progress_dots_holder)
        // The dots show only while the local camera is off.
        videoProgressDotsHolder.beGoneIf(enabled)
        updateVideoView()
    }

    companion object {

        /**
         * Companion members are shared by every CallFragment instance. The layouts, keyed by
         * channel, outlive any one fragment.
         */
        private var participantLayouts: MutableMap<String, CallLayout> = HashMap()
        private var stripeLayouts: MutableMap<String, CallLayout> = HashMap()

    }

    private lateinit var dragLayout: DragLayout
    private lateinit var chatView: ChatView
    private lateinit var mAppContext: Context
    private var maximizedLayout: StaticLayout? = null
    /**
     * An empty value means no channel is maximized.
     */
    private var maximizedChannel = ""

    private val CHAT_LAYOUT_VISIBILITY = "CHAT_LAYOUT_VISIBILITY"

    enum class MultipartyCountdown {
        HIDDEN, SHOWN, TICKING
    }

    private var isAfterRotate = false
    private var holder: View? = null

    private lateinit var parentFragment: CallContainerFragment

    private var isRoomLocked = false

    private var waitingView: WaitingView? = null
    private var multipartyCountdownSeconds = 0
    private var multipartyCountdownStatus = MultipartyCountdown.HIDDEN
    private var waInitialAddedOnStripe = false
    private var participantChannels = ArrayList<String>()
    private var screenSharingChannels = ArrayList<String>()
    private var muteStates = HashMap<String, Boolean>()
    private var isOurConnectionOK = true
    private var autoSwitchTalkingIsEnabled = true

    /**
     * True only when chatView is the transparent chat and is visible.
     */
    internal val isTransparentChatVisible: Boolean
        get() = chatView == requireView().findViewById<View>(R.id.chat_transparent) && chatView.isVisible()

    // region Lifecycle

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The retained instance keeps these fields when the activity is recreated. The view is
        // rebuilt, but the state is not.
        retainInstance = true
        initVariables()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mAppContext = context.applicationContext
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        holder = inflater.inflate(R.layout.grv_fragment_call, container, false)!!
        parentFragment = getParentFragment() as CallContainerFragment
        // The post defers handleOrientation(true) to a later turn of the UI thread, after this
        // view has been returned and attached.
        holder?.let { it.post { handleOrientation(true) } }
        return holder!!
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupPaddings()
        setupWaitingView()
        // A non-null bundle means the view is being recreated, not created for the first time.
        if (savedInstanceState != null) isAfterRotate = true
        if (isFragmentVisible) initFragment()
        onRestoreInstantState(savedInstanceState)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        handleOrientation(false)
    }

    override fun onDestroy() {
        super.onDestroy()
        waitingView?.stopDots()
    }

    override fun onPause() {
        super.onPause()
        if (isFragmentVisible) {
            // dragLayout is lateinit. onPause can run before it is assigned, and reading it then
            // would throw.
            if (this::dragLayout.isInitialized) {
                dragLayout.findViewById<ProgressDots>(R.id.video_progress_dots).stopProgress()
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // chatView may not be assigned yet. In that case no visibility flag is saved.
        if (this::chatView.isInitialized) outState.putBoolean(CHAT_LAYOUT_VISIBILITY, chatView.isVisible())
    }

    // endregion

    fun moveAllCornerItems() {
        moveRecordingOrReportIndicatorX()
        moveMultipartyCountdown()
        updateRecordingIndicatorY()
    }

    internal fun refreshDragLayoutPosition() {
        dragLayout.refreshPreviewPosition(dragLayout.isVisible())
        // This can show dragLayout but never hides it.
        if (dragLayout.hasVideo) {
            dragLayout.beVisible()
        }
    }

    internal fun releaseRenderers(releaseRemoteRenderer: Boolean, channel: String) {
        // The local renderer is released whenever a SENDER layout exists, whatever the arguments.
        if (participantLayouts[SENDER] != null) {
            "CallFragment releasing local renderer".logCs()
            getLocalRenderer()?.release()
        }
        // An empty channel releases every remote renderer
        if (releaseRemoteRenderer && channel.isEmpty()) {
            "CallFragment releasing renderer $channel".logCs()
            // A non-empty channel releases no remote renderer here.
            for (layout in participantLayouts.values) {
                layout.release()
            }
        }
    }

    // region Socket stuff

    internal fun notifySocketConnectionStatusChanged(isConnectionOK: Boolean) {
        // Views are touched only on the UI thread. Without an activity, the update is dropped.
        activity?.runOnUiThread {
            // The fragment may have been detached before this ran. While no channel is maximized,
            // status changes are ignored.
            if (isAdded && maximizedChannel.isNotEmpty()) {
                isOurConnectionOK = isConnectionOK
                for (layout in participantLayouts.values) {
                    layout.hasConnection = isConnectionOK
                }
                for ((key, layout) in stripeLayouts) {
                    layout.hasConnection = isConnectionOK
                    // Every stripe key must have a colour in participantColors, or the !! throws.
                    val color = if (isConnectionOK) participantColors[key]!! else getDarkAvatarColor()
                    layout.findViewById<StaticLayout>(R.id.static_video_percent_layout).background = ColorDrawable(color)
                }
                // The participant colour shows only when connected and the maximized layout has no
                // video. A null maximizedLayout also gets the dark colour.
                val maximizedColor = if (isConnectionOK && maximizedLayout?.hasVideo == false) participantColors[maximizedChannel]!! else getDarkAvatarColor()
                maximizedLayout?.findViewById<StaticLayout>(R.id.static_video_percent_layout)?.background = ColorDrawable(maximizedColor)
                maximizedLayout?.hasConnection = isConnectionOK
                // In a one-to-one call with the sender maximized, dragLayout keeps its previous
                // connection state.
                if (!isSenderMaximized() || isMultiparty) dragLayout.hasConnection = isConnectionOK
                chatView.setConnectionStatus(isConnectionOK)
                toggleReconnectionWarning(isConnectionOK, true)
                requireView().findViewById<RelativeLayout>(R.id.call_reconnection_warning_holder).fadeInIf(!isConnectionOK)
            }
        }
    }

    internal fun onMedia(message: WebSocketMessage) {
        // receiving == true ends the remote problem, and false or null starts it. A null id
        // throws.
        if (message.receiving == true) remoteProblemStopped(message.id!!) else remoteProblemStarted(message.id!!)
    }

    internal fun onRenegotiationStarted(channel: String) {
        updateVideoButtons(false)
    }

    internal fun onRenegotiationEnded(channel: String) {
        updateVideoButtons(true)
    }

    internal fun onTalking(id: String) {
        if (autoSwitchTalkingIsEnabled) maximizeStaticLayout(id)
    }

    internal fun reconnected(id: String) {
        remoteProblemStopped(id)
    }

    internal fun onCallTimeoutChanged(message: WebSocketMessage) {
        if (message.time == null) {
            requireView().findViewById<TextView>(R.id.multiparty_countdown).fadeOut()
            multipartyCountdownStatus = MultipartyCountdown.HIDDEN
        } else {
            // Only the first time after a hide is applied. Later values are ignored while SHOWN or
            // TICKING.
            if (multipartyCountdownStatus != MultipartyCountdown.HIDDEN) return
            multipartyCountdownStatus = MultipartyCountdown.SHOWN
            // Milliseconds become whole seconds, truncated: 90500 gives 90.
            multipartyCountdownSeconds = message.time!! / 1000

            requireView().findViewById<TextView>(R.id.multiparty_countdown).text = Html.fromHtml(String.format(getString(R.string.grv_peer_to_peer_countdown), multipartyCountdownSeconds.formatTime()))
            requireView().findViewById<TextView>(R.id.multiparty_countdown).x = multipartyCountdownX
            requireView().findViewById<TextView>(R.id.multiparty_countdown).fadeIn()
        }
    }

    internal fun onRoomLockChanged(locked: Boolean) {
        // When not added, isRoomLocked also stays unchanged.
        if (!isAdded) return
        isRoomLocked = locked;
        if (locked) {
            requireView().findViewById<ImageView>(R.id.controlbar_lock)?.let {
                it.setImageResource(R.drawable.grv_ic_locked)
            }

            requireView().findViewById<TextView>(R.id.controlbar_code)?.fadeOut()
            requireView().findViewById<ImageView>(R.id.controlbar_share)?.let { share ->
                share.animate()
                        .alpha(0f)
                        .withEndAction {
                            // Slide the lock icon into the place of the hidden share button
                            requireView().findViewById<ImageView>(R.id.controlbar_lock)?.animate()?.setDuration(300L)?.x(share.x)
                        }
            }
        } else {
            requireView().findViewById<ImageView>(R.id.controlbar_lock)?.let {
                it.setImageResource(R.drawable.grv_ic_unlocked)
                // In LTR the lock moves to the right edge of the share button, or to 0 if that
                // button is missing. In RTL it moves to 0.
                val xPos = if (it.context.isLTRLayout()) {
                    requireView().findViewById<ImageView>(R.id.controlbar_share)?.let {
                        it.right.toFloat()
                    } ?: 0f
                } else {
                    0f
                }
                it.animate()
                        .setDuration(300L)
                        .x(xPos)
                requireView().findViewById<TextView>(R.id.controlbar_code)?.fadeIn()
                requireView().findViewById<ImageView>(R.id.controlbar_share)?.fadeIn()
            }
        }
    }

    internal fun remoteMediaStreamChanged(hasVideo: Boolean, channel: String) {
        // Channels that are not participants are ignored.
        if (!participantChannels.contains(channel)) return
        // Outside multiparty or recording, layouts are keyed by nonSenderChannel, whatever channel
        // arrives.
        val layoutChannel = if (isMultipartyOrRecording) channel else nonSenderChannel
        participantLayouts[layoutChannel]?.hasVideo = hasVideo
        stripeLayouts[layoutChannel]?.hasVideo = hasVideo
        streamsChanged()
        if (hasVideo) grabAvatar(layoutChannel)
        // maximizedLayout must be non-null whenever a non-sender channel is maximized, or the !!
        // throws.
        if (channel == maximizedChannel && !isSenderMaximized()) {
            maximizedLayout!!.hasVideo = hasVideo
        }
        if (isMultiparty) {
            // waInitialAddedOnStripe is never reset here, so this runs at most once per fragment
            // instance.
            if (!waInitialAddedOnStripe) {
                // The first remote participant is moved onto the stripe once
                val nonSender = nonSenderChannel
                addLayoutToStripe(nonSender)
                parentFragment.peerController.updateStreamRenderer(nonSender, stripeLayouts[nonSender]!!.renderer, true)
                stripeLayouts[nonSender]!!.toggleMutedIconVisibility(isMultiparty && muteStates[nonSender] == true)
                val markerView = stripeLayouts[nonSender]!!.findViewById<ImageView>(R.id.static_video_maximized_marker)
                updateActiveFrameForVideoMaximizedMarker(markerView)
                markerView.beVisible()
                (stripeLayouts[nonSender] as StaticLayout).stopProgressDots()
                waInitialAddedOnStripe = true
                getMaximizedRenderer().toggleForceFit(screenSharingChannels.contains(nonSender))
            } else if (layoutChannel == maximizedChannel) {
                // When the stripe and participant maps hold the same layout, the stream renders
                // into the maximized layout instead.
                val layout: CallLayout? = if (stripeLayouts[channel] == participantLayouts[channel]) maximizedLayout else stripeLayouts[channel]
                parentFragment.peerController.updateStreamRenderer(channel, layout!!.renderer, true)
            }
        }
        if (isMultiparty && stripeLayouts[layoutChannel] is StaticLayout) {
            (stripeLayouts[layoutChannel] as StaticLayout).stopProgressDots()
        }
        // The colour is refreshed last, after hasVideo has been updated on every layout.
        if (layoutChannel == maximizedChannel) updateMaximizedRendererColor()
    }

    // endregion
}
