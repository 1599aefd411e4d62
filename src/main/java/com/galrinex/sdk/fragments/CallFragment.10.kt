package com.galrinex.sdk.fragments

import android.graphics.drawable.ColorDrawable
import android.os.Handler
import android.view.View
import android.view.ViewStub
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.fragment.app.Fragment
import com.google.android.gms.ads.InterstitialAd
import com.galrinex.sdk.R
import com.galrinex.sdk.extensions.beGone
import com.galrinex.sdk.extensions.beInvisible
import com.galrinex.sdk.extensions.beVisible
import com.galrinex.sdk.extensions.fadeIn
import com.galrinex.sdk.extensions.fadeOut
import com.galrinex.sdk.extensions.hideKeyboard
import com.galrinex.sdk.extensions.isVisible
import com.galrinex.sdk.extensions.logCs
import com.galrinex.sdk.extensions.navigationBarSize
import com.galrinex.sdk.extensions.usableScreenSize
import com.galrinex.sdk.model.ChatAvatar
import com.galrinex.sdk.model.ChatMessage
import com.galrinex.sdk.ui.CallContainerFragment
import com.galrinex.sdk.ui.CallLayout
import com.galrinex.sdk.ui.ChatView
import com.galrinex.sdk.ui.DragLayout
import com.galrinex.sdk.ui.LeaveAMessageView
import com.galrinex.sdk.ui.RecyclerListView
import com.galrinex.sdk.ui.StaticLayout
import com.galrinex.sdk.ui.WaitingView

/**
 * Video call screen that handles the chat panel, per-participant connection warnings, the
 * leave-a-message view and renderer setup as the fragment's visibility changes.
 */
class CallFragment : Fragment() {
    private lateinit var parentFragment: CallContainerFragment

    private var isFragmentVisible = false

    private var wasChatBottomMarginSet = false

    private var holder: View? = null
    private lateinit var dragLayout: DragLayout
    private lateinit var chatView: ChatView

    private lateinit var chatMessages: ArrayList<ChatMessage>
    private var chatLayoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null

    private var isRoomLocked = false

    private var callCode: String? = null
    private lateinit var participantColors: HashMap<String, Int>
    private lateinit var participantAvatars: HashMap<String, ChatAvatar>

    private var ownChannel = ""
    private var reconnectionTimeout = 0

    private var maximizedLayout: StaticLayout? = null
    private var maximizedChannel = ""

    private var waitingView: WaitingView? = null
    private var screenSharingChannels = ArrayList<String>()

    private var isAfterRotate = false

    private var interstitialAd: InterstitialAd? = null

    private var disconnectedIds = HashSet<String>()

    internal fun setInterstitialAd(interstitialAd: InterstitialAd?) {
        this.interstitialAd = interstitialAd
    }

    internal fun returnFromChat() {
        logCs("CallFragment returnFromChat")
        parentFragment.showSystemUi()
        activity?.hideKeyboard()
        chatView.beGone()
        parentFragment.checkProximitySensor()
        updateSidebarChatWidth(0)

        // On tablet landscape the chat takes a sidebar, so closing it gives the maximized video
        // the full usable screen width again.
        if (isTabletLandscape()) {
            view!!.findViewById<View>(R.id.chat_sidebar).layoutParams.width = 0
            maximizedLayout!!.layoutParams.width = context!!.usableScreenSize.x
            dragLayout.requestLayout()
            // Force-fit is switched off only for camera video; a maximized screen-sharing channel
            // keeps its current fit.
            if (!screenSharingChannels.contains(maximizedChannel)) {
                getDragRenderer().toggleForceFit(false)
                getMaximizedRenderer().toggleForceFit(false)
            }
            getMaximizedRenderer().requestLayout()

            // The stripe's x position depends on the width just restored, so a visible stripe is
            // moved to match.
            if (view!!.findViewById<HorizontalScrollView>(R.id.call_multiparty_stripe_holder).isVisible()) {
                view!!.findViewById<HorizontalScrollView>(R.id.call_multiparty_stripe_holder).animate().x(getStripeX())
            }
        } else if (isMultiparty()) {
            toggleMultipartyStripeVisibility(true)
        }

        dragLayout.recalculatePosition()
        recheckCornerItems()
        parentFragment.shouldHideUINext(true)

        view!!.findViewById<ImageView>(R.id.button_chat).setImageResource(R.drawable.grv_ic_chat)
        view!!.findViewById<ImageView>(R.id.button_chat).isActivated = false

        view!!.findViewById<ImageView>(R.id.button_chat_pulse).clearAnimation()
        view!!.findViewById<ImageView>(R.id.button_chat_pulse).beInvisible()

        view!!.findViewById<RelativeLayout>(R.id.controlbar_layout).animate().alpha(1f)
        view!!.findViewById<ImageView>(R.id.controlbar_gradient).fadeIn()
        view!!.findViewById<View>(R.id.call_actions).beVisible()

        // The listener is added while chat is open; leaving it attached would keep reacting to
        // layout passes of the hidden list.
        view!!.findViewById<RecyclerListView>(R.id.chat_messages).viewTreeObserver.removeOnGlobalLayoutListener(chatLayoutListener)

        view!!.findViewById<FrameLayout>(R.id.call_inner_frame).setClickable(false)

        // The report button is shown only in a shuffle call while this page is visible and ICE is
        // connected.
        if (parentFragment.isShuffleCall() && isFragmentVisible && CallContainerFragment.iceConnected) {
            view!!.findViewById<ImageView>(R.id.controlbar_call_report).fadeIn()
        }
    }

    /**
     * Shows the no-connection state for one participant after the delay posted by
     * remoteProblemStarted.
     */
    private inner class RemoteProblemStartedTask(val id: String) : Runnable {
        override fun run() {
            // Runs after a delay, so a remote drop that has already recovered shows no warning.
            if (!isAdded || !disconnectedIds.contains(id)) {
                return
            }

            participantLayouts[id]?.setHasConnection(false)
            stripeLayouts[id]?.setHasConnection(false)

            toggleReconnectionWarning(false, false)
            view?.findViewById<RelativeLayout>(R.id.call_reconnection_warning_holder)?.fadeIn()

            dragLayout.setHasConnection(false)

            // Connection status is shown in chat only for one-to-one calls.
            if (!isMultiparty()) {
                chatView.setConnectionStatus(false)
            }
        }
    }

    internal fun remoteProblemStarted(id: String) {
        // An id is recorded only while added and ICE-connected; otherwise the delayed task finds
        // nothing and does nothing.
        if (isAdded && CallContainerFragment.iceConnected) {
            disconnectedIds.add(id)
        }

        // The no-argument Handler posts to the calling thread's looper, so this must run on a
        // thread that has one.
        Handler().postDelayed(RemoteProblemStartedTask(id), 1000)
    }

    internal fun remoteProblemStopped(id: String) {
        // May be called off the main thread, so view changes are moved to the UI thread.
        activity?.runOnUiThread {
            if (isAdded && CallContainerFragment.iceConnected) {
                disconnectedIds.remove(id)

                participantLayouts[id]?.setHasConnection(true)
                val color = getParticipantColors()[id]

                // The color background is restored on the maximized layout only when it shows no
                // video.
                if (participantLayouts[id] == maximizedLayout) {
                    if (maximizedLayout != null && !maximizedLayout!!.getHasVideo()) {
                        color?.let { ColorDrawable(it) }?.let { participantLayouts[id]?.findViewById<StaticLayout>(R.id.static_video_percent_layout)?.background = it }
                    }
                }

                stripeLayouts[id]?.setHasConnection(true)

                getParticipantColors()[id]?.let { ColorDrawable(it) }?.let { stripeLayouts[id]?.findViewById<StaticLayout>(R.id.static_video_percent_layout)?.background = it }

                // The shared warning is hidden only once every participant has recovered; with two
                // peers down, one recovering keeps it up.
                if (disconnectedIds.isEmpty()) {
                    toggleReconnectionWarning(true, false)
                    view!!.findViewById<RelativeLayout>(R.id.call_reconnection_warning_holder)?.fadeOut()
                    dragLayout?.setHasConnection(true)
                }

                if (!isMultiparty()) {
                    chatView?.setConnectionStatus(true)
                }
            }
        }
    }

    internal fun setParticipantColors(participantColors: HashMap<String, Int>) {
        this.participantColors = participantColors
    }

    internal fun setupCalleeBranding(username: String) {
        logCs("CallFragment setup callee branding")
        Thread(CalleeBrandingTask(username)).start()
    }

    internal fun setupLeaveAMessage(token: String?, isUnavailable: Boolean) {
        logCs("CallFragment setupLeaveAMessage")
        // After inflate() the stub is replaced in the hierarchy, so a second call finds null and
        // disconnects instead of inflating twice.
        if (token == null || token.isEmpty() || parentFragment.isDestroyed() || view!!.findViewById<ViewStub>(R.id.leave_message_stub) == null) {
            parentFragment.disconnectWithoutBackgrounding()
            return
        }

        parentFragment.removeUiFlags()
        view!!.findViewById<ViewStub>(R.id.leave_message_stub).inflate()
        view!!.findViewById<LeaveAMessageView>(R.id.leave_message).setParentFragment(parentFragment)
        view!!.findViewById<LeaveAMessageView>(R.id.leave_message).updateCalleeName(parentFragment.getCallConnectionParameters()?.directCode, isUnavailable)
        view!!.findViewById<LeaveAMessageView>(R.id.leave_message).setToken(token)
        parentFragment.scheduleEndSound()
        getLocalRenderer()?.release()

        dragLayout.beInvisible()
    }

    internal fun setReconnectionTimeout(reconnectionTimeout: Int) {
        this.reconnectionTimeout = reconnectionTimeout
    }

    internal fun ringingReceived() {
        waitingView!!.ringingStarted()

        parentFragment.getMediaPlayer()?.start()
    }

    internal fun sendChatMessage(chatMessage: ChatMessage) {
        chatMessages.add(chatMessage)
        parentFragment.sendChatMessage(chatMessage)
    }

    internal fun setChatMessages(chatMessages: ArrayList<ChatMessage>) {
        this.chatMessages = chatMessages
    }

    internal fun setRoomLocked(isLocked: Boolean) {
        isRoomLocked = isLocked
    }

    /**
     * The two chat views sit in different parents, so the margin is set through different
     * LayoutParams types.
     */
    internal fun setBottomChatMargin() {
        if (chatView == view!!.findViewById<View>(R.id.chat_transparent)) {
            val previousMargin = (chatView.layoutParams as FrameLayout.LayoutParams).bottomMargin
            (chatView.layoutParams as FrameLayout.LayoutParams).bottomMargin = getChatBottomMargin()
            // A layout is requested only when the margin changed, so repeated calls cost no extra
            // pass.
            if (previousMargin != (chatView.layoutParams as FrameLayout.LayoutParams).bottomMargin) {
                chatView.requestLayout()
            }
        } else {
            val previousMargin = (chatView.layoutParams as RelativeLayout.LayoutParams).bottomMargin
            (chatView.layoutParams as RelativeLayout.LayoutParams).bottomMargin = if (isKeyboardVisible()) {
                getChatBottomMargin()
            } else {
                // Without the keyboard, the non-transparent chat keeps clear of the navigation bar
                // only.
                context!!.navigationBarSize.y
            }
            if (previousMargin != (chatView.layoutParams as RelativeLayout.LayoutParams).bottomMargin) {
                chatView.requestLayout()
            }
        }

        wasChatBottomMarginSet = true
    }

    override fun setMenuVisibility(menuVisible: Boolean) {
        super.setMenuVisibility(menuVisible)
        logCs("CallFragment set menu visibility " + menuVisible)

        // Right after a rotation the fragment counts as visible whatever menuVisible says, and
        // renderers are neither reinitialised nor released; the flag is then cleared.
        isFragmentVisible = menuVisible || isAfterRotate

        // holder is null until the view exists, so early calls only record visibility.
        if (holder != null && !isAfterRotate) {
            if (isFragmentVisible) {
                initFragment()
            } else {
                releaseRenderers(true)
            }
        }

        isAfterRotate = false
    }

    internal fun setCallCode(code: String) {
        callCode = code
    }

    internal fun setParticipantAvatars(participantAvatars: HashMap<String, ChatAvatar>) {
        this.participantAvatars = participantAvatars
    }

    internal fun setOwnChannel(channel: String) {
        ownChannel = channel
    }

    companion object {
        /**
         * Companion maps are shared by every instance and keyed by participant id.
         */
        private var participantLayouts: MutableMap<String, CallLayout> = HashMap()
        private var stripeLayouts: MutableMap<String, CallLayout> = HashMap()
    }
}
