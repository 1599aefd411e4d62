package com.galrinex.sdk.fragments

import android.graphics.drawable.ColorDrawable
import android.os.Handler
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.graphics.ColorUtils
import androidx.fragment.app.Fragment
import com.galrinex.sdk.R
import com.galrinex.sdk.extensions.beGone
import com.galrinex.sdk.extensions.beVisible
import com.galrinex.sdk.extensions.beVisibleIf
import com.galrinex.sdk.extensions.fadeOut
import com.galrinex.sdk.extensions.isVisible
import com.galrinex.sdk.extensions.logCs
import com.galrinex.sdk.model.ChatMessage
import com.galrinex.sdk.model.SENDER
import com.galrinex.sdk.ui.CallContainerFragment
import com.galrinex.sdk.ui.CallLayout
import com.galrinex.sdk.ui.CallRecordingIndicator
import com.galrinex.sdk.ui.ChatView
import com.galrinex.sdk.ui.DragLayout
import com.galrinex.sdk.ui.StaticLayout
import com.galrinex.sdk.ui.WaitingView
import org.webrtc.RendererCommon

internal class CallFragment : Fragment() {

    companion object {
        // Shared by all instances of the fragment
        private var participantLayouts: MutableMap<String, CallLayout> = HashMap()
        private var stripeLayouts: MutableMap<String, CallLayout> = HashMap()
    }

    lateinit var parentFragment: CallContainerFragment
    private var participantColors = HashMap<String, Int>()
    private var participantChannels = ArrayList<String>()
    private var screenSharingChannels = ArrayList<String>()
    private var chatMessages = ArrayList<ChatMessage>()
    lateinit var dragLayout: DragLayout
    private var maximizedChannel = ""
    private var callCode = ""
    private var autoSwitchTalkingIsEnabled: Boolean = false
    private var maximizedLayout: StaticLayout? = null
    lateinit var chatView: ChatView
    private var waitingView: WaitingView? = null
    private var isRoomLocked = false
    private var isOurConnectionOK = false

    private fun toggleSelfie(newMaximizedChannel: String) {
        // In multiparty calls the sender cannot be swapped out of the maximized view, and a
        // maximized channel with no stripe layout cannot be put back.
        if (isSenderMaximized() && isMultiparty()) {
            return
        }
        if (isMultiparty() && stripeLayouts[maximizedChannel] == null) {
            return
        }

        logCs("Toggle selfie to $newMaximizedChannel from $maximizedChannel")

        releaseMaximizedRenderer()

        // The flags are read before the map is rewritten, because the same layout objects are
        // handed to other channels below and would otherwise report the wrong channel's state.
        val newMaximizedLayoutHasVideo = participantLayouts[newMaximizedChannel]?.hasVideo ?: false
        val currentMaximizedLayoutHasVideo = maximizedLayout!!.hasVideo
        val newMaximizedLayoutHasConnection = participantLayouts[newMaximizedChannel]?.hasConnection ?: false
        val currentMaximizedLayoutHasConnection = maximizedLayout!!.hasConnection

        if (!isMultiparty()) {
            // In a one-to-one call the outgoing maximized channel moves into the drag layout and
            // keeps the video and connection state it had while maximized.
            participantLayouts.put(maximizedChannel, dragLayout)
            participantLayouts[maximizedChannel]!!.hasVideo = currentMaximizedLayoutHasVideo
            participantLayouts[maximizedChannel]!!.hasConnection = currentMaximizedLayoutHasConnection
        } else {
            // Empty means no channel is maximized yet, so there is nothing to move back to the
            // stripe.
            if (!maximizedChannel.isEmpty()) {
                participantLayouts.put(maximizedChannel, stripeLayouts[maximizedChannel]!!)
                markMaximizedDraglayout(true)
            }
        }

        if (isMultiparty() && isOurConnectionOK) {
            view!!.findViewById<RelativeLayout>(R.id.call_reconnection_warning_holder).fadeOut()
        }

        maximizedChannel = newMaximizedChannel
        participantLayouts.put(newMaximizedChannel, maximizedLayout!!)
        participantLayouts[newMaximizedChannel]!!.hasVideo = newMaximizedLayoutHasVideo
        participantLayouts[newMaximizedChannel]!!.hasConnection = newMaximizedLayoutHasConnection

        // Only the SENDER entry is marked as holding the local stream after the swap.
        for ((key, value) in participantLayouts) {
            value.containsLocalStream = key == SENDER
        }

        if (!isMultiparty()) {
            if (isSenderMaximized()) {
                setDarkMaximizedBackground()
            } else {
                if (parentFragment.isCallEstablished()) {
                    if (maximizedLayout!!.hasVideo) {
                        setDarkMaximizedBackground()
                    } else {
                        val color = if (maximizedLayout!!.hasConnection) participantColors[newMaximizedChannel]!! else getDarkAvatarColor()
                        maximizedLayout!!.findViewById<FrameLayout>(R.id.static_video_percent_layout).background = ColorDrawable(color)
                    }
                }
            }
        }

        updatePreviews()

        // Force fit applies only to a screen-sharing remote channel, never to the sender's own
        // view.
        getMaximizedRenderer().toggleForceFit(
                if (isSenderMaximized()) false else screenSharingChannels.contains(maximizedChannel))
        getMaximizedRenderer().setFill()

        // The marker alpha is refreshed before hiding so it is correct when the marker is shown
        // again.
        for ((_, value) in stripeLayouts) {
            val markerView = value.findViewById<ImageView>(R.id.static_video_maximized_marker)
            updateActiveFrameForVideoMaximizedMarker(markerView)
            markerView.beGone()
        }
    }

    private fun tryShowAd() {
        if (checkShouldShowTopAd()) {
            setupAd()
        }
    }

    private fun updateActiveFrameForVideoMaximizedMarker(markerView: View) {
        if (autoSwitchTalkingIsEnabled) {
            markerView.alpha = 0.5f
        } else {
            markerView.alpha = 1f
        }
    }

    private fun updateChatVisibility() {
        // Before the chat view exists, toggling always opens the chat.
        if (this::chatView.isInitialized) {
            if (chatView.isVisible()) {
                returnFromChat()
            } else {
                goToChat()
            }
        } else {
            goToChat()
        }

        if (isTabletLandscape()) {
            dragLayout.checkBounds(false)
        }
    }

    private fun updateCodeText() {
        view!!.findViewById<TextView>(R.id.controlbar_code).text = String.format(getString(R.string.grv_call_code_placeholder), callCode)
    }

    private fun updateMaximizedRendererColor() {
        logCs("CallFragment update maximized renderer color. Channel $maximizedChannel, layout $maximizedLayout")
        if (maximizedLayout != null) {
            // The participant color shows only when the maximized layout has no video, its peer is
            // connected and our connection is OK; otherwise the dark avatar color is used.
            val color = if (maximizedLayout!!.hasVideo || !maximizedLayout!!.hasConnection || !isOurConnectionOK) {
                getDarkAvatarColor()
            } else {
                participantColors[maximizedChannel]
            }

            // A channel with no assigned color leaves the background unchanged.
            if (color != null) {
                maximizedLayout!!.findViewById<FrameLayout>(R.id.static_video_percent_layout).background = ColorDrawable(color)
            }
        }
    }

    private fun updateRecordingIndicatorY() {
        val y = getTopY() + resources.getDimension(R.dimen.grv_tiny_margin)
        view!!.findViewById<CallRecordingIndicator>(R.id.call_recording_indicator).animate().y(y)
        view!!.findViewById<TextView>(R.id.call_recording_indicator_description).animate().y(y)
    }

    private fun updateVideoButtons(enable: Boolean) {
        view!!.findViewById<ImageView>(R.id.button_disable_video_call).isEnabled = enable
        view!!.findViewById<RelativeLayout>(R.id.controlbar_recording_holder_wrapper).isEnabled = enable
        view!!.findViewById<ImageView>(R.id.controlbar_switch_camera).isEnabled = enable
    }

    fun updateVideoView() {
        // Places the drag renderer's surface above the maximized renderer's surface.
        getDragRenderer().setZOrderMediaOverlay(true)

        getDragRenderer().setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)

        handleMirrors()

        getMaximizedRenderer().requestLayout()
    }

    private fun waitReceived() {
        // Runs 500 ms later; the waiting view is created once and reused.
        Handler().postDelayed({
            waitingView = waitingView ?: getWaitingView()
            waitingView!!.socketConnected()
        }, 500)
    }

    internal fun assignUserColor(channel: String, partyColor: Int) {
        logCs("CallFragment assign user color channel $channel, partyColor $partyColor")
        // The first color assigned to a channel wins; later calls for the same channel are
        // ignored.
        if (!participantColors.containsKey(channel)) {
            // Hue steps 65 degrees per party color, wrapping at 360: party 3 gives 130, party 7
            // gives 390 % 360 = 30. Alpha 183 of 255 keeps the color semi-transparent.
            val color = ColorUtils.HSLToColor(floatArrayOf(((partyColor - 1) * 65 % 360).toFloat(), 0.5f, 0.5f))
            participantColors.put(channel, ColorUtils.setAlphaComponent(color, 183))
        }
    }

    internal fun callConnected() {
        // Nothing is updated once the container fragment is destroyed.
        if (parentFragment.isDestroyed) {
            return
        }

        checkKeepScreenOnState()

        updateVideoView()

        updateDuration(0)

        checkCallDurationVisibility()

        hideAd()

        if (parentFragment.isDirectCode() && isRoomLocked) {
            moveRoomLockLeft()
        }

        view!!.findViewById<RelativeLayout>(R.id.controlbar_recording_holder_wrapper).beVisibleIf(
                parentFragment.isUserPro() && !parentFragment.isShuffleCall())

        view!!.findViewById<RelativeLayout>(R.id.controlbar_left_holder).beVisibleIf(!parentFragment.isShuffleCall() && parentFragment.isOurApp())

        if (parentFragment.isShuffleCall()) {
            view!!.findViewById<ImageView>(R.id.controlbar_call_report).alpha = 1f
        }

        updateCodeText()
        setupInterstitialAd()

        if (waitingView != null) {
            waitingView!!.beGone()
        }

        view!!.findViewById<ImageView>(R.id.button_chat).alpha = 1f

        maximizedLayout!!.findViewById<ImageView>(R.id.static_video_placeholder).beVisible()

        // The stripe stays hidden while the transparent chat is shown or when there are no stripe
        // layouts.
        if (!isTransparentChatVisible() && !stripeLayouts.isEmpty()) {
            view!!.findViewById<HorizontalScrollView>(R.id.call_multiparty_stripe_holder).beVisible()
        }
    }

    internal fun callJoined(partyColor: Int, callCode: String, directCode: String) {
        // Stored first because updateCodeText reads callCode.
        this.callCode = callCode
        updateCodeText()
        assignUserColor(SENDER, partyColor)

        if (waitingView != null) {
            waitingView!!.beGone()
        }

        if (directCode.isNotEmpty()) {
            setupCalleeBranding(directCode)
        }
    }

    internal fun callerLeft(channel: String) {
        logCs("CallFragment caller left $channel, at ${participantChannels.size} participants")
        // The participant list never shrinks below two entries here.
        if (participantChannels.size <= 2) {
            return
        }
        participantChannels.remove(channel)

        // Dropping to exactly two switches back to one-to-one mode: the stripe is hidden and a
        // departed maximized channel is replaced by the remaining peer.
        if (participantChannels.size == 2) {
            toggleMultipartyStripeVisibility(false)

            if (channel == maximizedChannel) {
                toggleSelfie(getNonSenderChannel())
            }

            if (isSenderMaximized()) {
                dragLayout.findViewById<FrameLayout>(R.id.video_surface_renderer_frame).performClick()
            } else {
                parentFragment.peerController.updateStreamRenderer(SENDER, getDragRenderer())
                participantLayouts.put(SENDER, dragLayout)
            }
        }

        if (participantChannels.size > 2) {
            if (!isSenderMaximized()) {
                maximizeStaticLayout(getNonSenderChannel())
            }
        } else {
            markMaximizedDraglayout(false)
        }

        // The stripe view is removed and the layout released before the map entry is dropped, so
        // the renderer is not left holding a stale layout.
        view!!.findViewById<LinearLayout>(R.id.call_multiparty_stripe).removeView(stripeLayouts[channel])

        logCs("CallFragment removing participantLayout $channel")
        participantLayouts[channel]?.release()

        participantLayouts.remove(channel)
    }

    internal fun chatMessageReceived(chatMessage: ChatMessage) {
        // Messages are kept even while the chat is hidden; only then is the unread icon and pulse
        // shown.
        chatMessages.add(chatMessage)

        chatView.handleMessage(chatMessage)

        if (!isChatVisible()) {
            view!!.findViewById<ImageView>(R.id.button_chat).setImageResource(R.drawable.grv_ic_chat_unread)
            view!!.findViewById<ImageView>(R.id.button_chat_pulse).beVisible()
            view!!.findViewById<ImageView>(R.id.button_chat_pulse).startAnimation(AnimationUtils.loadAnimation(context,
                    R.anim.grv_chat_indicator_pulsing))
        }
    }
}
