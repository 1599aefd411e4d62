/*
 * Runs the in-call screen. It maps each signaling channel to the view that draws that channel's
 * video: the full-screen maximized StaticLayout, the draggable preview (dragLayout), or a
 * StaticLayout on the multiparty stripe. These mappings live in the companion maps
 * participantLayouts and stripeLayouts, and stream routing goes through
 * peerController.updateStreamRenderer. The parent CallContainerFragment forwards signaling and
 * socket events such as joins, leaves, media changes, talking, mute, fit and recording; each one
 * updates those maps and the matching UI (chat, corner indicators, recording button, countdown,
 * ads). The order of setup matters: onCreate resets the shared state, onCreateView binds
 * parentFragment, onViewCreated sets padding and the waiting view, and initFragment must run
 * before any method that dereferences dragLayout or maximizedLayout.
 */
package com.galrinex.sdk.fragments

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.view.ViewTreeObserver
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.graphics.ColorUtils
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.galrinex.sdk.R
import com.galrinex.sdk.dialogs.OutdatedProtocolVersionDialog
import com.galrinex.sdk.extensions.activityMargin
import com.galrinex.sdk.extensions.beGone
import com.galrinex.sdk.extensions.beGoneIf
import com.galrinex.sdk.extensions.beInvisible
import com.galrinex.sdk.extensions.beOpaqueIf
import com.galrinex.sdk.extensions.beVisible
import com.galrinex.sdk.extensions.beVisibleIf
import com.galrinex.sdk.extensions.biggerMargin
import com.galrinex.sdk.extensions.callStripeSize
import com.galrinex.sdk.extensions.controlbarHeight
import com.galrinex.sdk.extensions.fadeIn
import com.galrinex.sdk.extensions.fadeInIf
import com.galrinex.sdk.extensions.fadeOut
import com.galrinex.sdk.extensions.formatTime
import com.galrinex.sdk.extensions.hideKeyboard
import com.galrinex.sdk.extensions.isGone
import com.galrinex.sdk.extensions.isLTRLayout
import com.galrinex.sdk.extensions.isVisible
import com.galrinex.sdk.extensions.landscape
import com.galrinex.sdk.extensions.largerScreens
import com.galrinex.sdk.extensions.logCs
import com.galrinex.sdk.extensions.metrics
import com.galrinex.sdk.extensions.navigationBarBottom
import com.galrinex.sdk.extensions.navigationBarHeight
import com.galrinex.sdk.extensions.navigationBarRight
import com.galrinex.sdk.extensions.navigationBarSize
import com.galrinex.sdk.extensions.normalMargin
import com.galrinex.sdk.extensions.orientationInt
import com.galrinex.sdk.extensions.portrait
import com.galrinex.sdk.extensions.px
import com.galrinex.sdk.extensions.realScreenSize
import com.galrinex.sdk.extensions.smallMargin
import com.galrinex.sdk.extensions.smallScreen
import com.galrinex.sdk.extensions.smallerScreens
import com.galrinex.sdk.extensions.statusBarHeight
import com.galrinex.sdk.extensions.swWidth
import com.galrinex.sdk.extensions.tinyMargin
import com.galrinex.sdk.extensions.toast
import com.galrinex.sdk.extensions.usableScreenSize
import com.galrinex.sdk.model.ChatAvatar
import com.galrinex.sdk.model.ChatMessage
import com.galrinex.sdk.model.FOCUSING
import com.galrinex.sdk.model.SENDER
import com.galrinex.sdk.model.TILED
import com.galrinex.sdk.model.connection.SignalingParameters
import com.galrinex.sdk.model.response.ErrorResponse
import com.galrinex.sdk.model.response.GetStatusResult
import com.galrinex.sdk.model.response.UnavailabilityMessagingTokenResult
import com.galrinex.sdk.model.response.WebSocketMessage
import com.galrinex.sdk.ui.BasicCodeWaitingView
import com.galrinex.sdk.ui.BottomControlsView
import com.galrinex.sdk.ui.CallContainerFragment
import com.galrinex.sdk.ui.CallLayout
import com.galrinex.sdk.ui.CallRecordingIndicator
import com.galrinex.sdk.ui.ChatView
import com.galrinex.sdk.ui.DragLayout
import com.galrinex.sdk.ui.FitRatioVideoRenderer
import com.galrinex.sdk.ui.LeaveAMessageView
import com.galrinex.sdk.ui.ProgressDots
import com.galrinex.sdk.ui.RecyclerListView
import com.galrinex.sdk.ui.ShuffleWaitingView
import com.galrinex.sdk.ui.StaticLayout
import com.galrinex.sdk.ui.TopControlbar
import com.galrinex.sdk.ui.WaitingView
import com.galrinex.sdk.utils.hardwareUtils.AppRTCAudioManager
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.google.gson.Gson
import java.util.concurrent.TimeUnit
import org.webrtc.CameraVideoCapturer
import org.webrtc.RendererCommon
import rx.Observable
import rx.functions.Action1

/**
 * onCreate sets retainInstance, so instance fields survive a configuration change while the views
 * are rebuilt. The companion state is shared by every instance, and initVariables resets it each
 * time a new instance is created.
 */
class CallFragment : Fragment() {

    /**
     * State machine for the peer-to-peer time limit. onCallTimeoutChanged moves it from HIDDEN to
     * SHOWN when a message carries a time. The next updateDuration call moves SHOWN to TICKING by
     * starting the interval. A message without a time sets HIDDEN, which also ends that interval
     * through its takeUntil check.
     */
    enum class MultipartyCountdown { HIDDEN, SHOWN, TICKING }

    companion object {
        // this flag determines whether chat and content channels have their sound mixed
        var areChannelsSplit = false

        /**
         * Set by updateRecordingIds to whether the latest id array is non-empty. While it is true,
         * toggleDisableVideo leaves the sender layout alone, and
         * toggleRecordingIndicatorVisibility does not hide the indicator.
         */
        var isRecording = false

        /**
         * Held in the companion object, so the map is shared by every CallFragment instance and
         * outlives any single view. Keyed by channel.
         */
        // static layout is being used for stream maximization/minimization
        var participantLayouts: MutableMap<String, CallLayout> = HashMap() // Stores references to CallLayouts
        // static layouts are being used in multiparty stripe for show/hide
        var stripeLayouts: MutableMap<String, CallLayout> = HashMap()

        // which channel is currently on receiver
        internal var receiverPeerConnectionChannel: String = SENDER

        /**
         * In a one-to-one call without recording, every remote stream arrives on the SENDER peer
         * connection, so any channel collapses to SENDER; otherwise the channel names its own
         * connection. For example, with two layouts and areChannelsSplit false, "abc" yields
         * SENDER.
         */
        fun getReceiverPeerConnectionChannel(channel: String = SENDER): String {
            return if (!isMultipartyOrRecording()) SENDER else channel
        }

        /**
         * Counts layouts, not people. The sender's dragLayout plus the maximized layout (first
         * stored under the "" key, later under the remote channel) make two entries, so a third
         * entry, which only addLayoutToStripe creates, marks a multiparty call.
         */
        fun isMultiparty(): Boolean {
            return participantLayouts.size > 2
        }

        /**
         * Uses the same threshold as isMultiparty but also returns true once areChannelsSplit is
         * set, as happens when recording starts or a channel joins mid-call.
         */
        fun isMultipartyOrRecording(): Boolean {
            return participantLayouts.size > 2 || areChannelsSplit
        }
    }

    /**
     * Delay in milliseconds passed to the runnable posted after the recording description fades in
     * from a tap on the indicator.
     */
    private val RECORDING_INDICATOR_FADEOUT_DELAY: Long = 3000L

    /**
     * showShuffleHints posts hideShuffleHints with this delay, so the hints close on their own if
     * the user never taps them.
     */
    private val SHUFFLE_HINTS_HIDE_DELAY: Long = 10000L  // In milliseconds
    /**
     * grabAvatar waits this long before taking a renderer snapshot, so the stream has time to
     * deliver frames.
     */
    private val AVATAR_GRAB_DELAY: Long = 2000L

    /**
     * Application context captured in onAttach; goToPlaystore reads the package name from it.
     */
    private lateinit var mAppContext: Context

    /**
     * Set by a runnable that onCreateView posts once the view has been measured.
     * checkCallDurationVisibility hides the call duration while this is below 1500, which includes
     * its starting value of 0.
     */
    internal var containerWidth: Int = 0

    /**
     * The single full-screen StaticLayout built in initFragment. The view object stays the same
     * while the channel it shows changes. Many methods dereference it with !!, so they must not
     * run before initFragment.
     */
    private var maximizedLayout: StaticLayout? = null

    /**
     * Points to either the chat_sidebar or the chat_transparent view; handleOrientation chooses
     * which. Because it is lateinit, calls such as isChatVisible made before handleOrientation
     * throw.
     */
    lateinit var chatView: ChatView
    /**
     * Channels with a pending remote connection problem. RemoteProblemStartedTask checks this set
     * after its delay. remoteProblemStopped removes a channel and hides the warning only when the
     * set is empty.
     */
    internal var disconnectedIds = HashSet<String>()
    /**
     * Remembered so handleOrientation can reload the same image into the new views after a
     * rotation.
     */
    private var calleeBackgroundUrl: String? = null

    /**
     * recordingClicked moves ENABLED or ACTIVE to IN_PROGRESS; the start and stop callbacks then
     * set ACTIVE, ENABLED or an error state. isRecordingButtonDisabled treats DISABLED and
     * OVER_QUOTA alike, and updateRecordingButtonState then makes the button translucent.
     */
    enum class Recording {
        DISABLED,
        ENABLED,
        IN_PROGRESS,  // Button pulses
        ACTIVE,
        OVER_QUOTA  // Recording space is full
    }

    /**
     * Bundle key under which onSaveInstanceState stores whether chat was open;
     * onRestoreInstanceState reads it back.
     */
    private val CHAT_LAYOUT_VISIBILITY = "com.galrinex.sdk.fragments.CallFragment.CHAT_LAYOUT_VISIBILITY"

    /**
     * Set by setMenuVisibility. It is also true for one pass after a rotation (isAfterRotate), so
     * the rebuilt view gets initialized. Several layout and pause handlers skip their work while
     * it is false.
     */
    internal var isFragmentVisible = false

    /**
     * A dedicated Handler, so hideShuffleHints can cancel only its own pending auto-hide with
     * removeCallbacksAndMessages(null). It is bound to the looper of the thread that creates the
     * fragment.
     */
    private var shuffleHintsHandler = Handler()

    /**
     * Assigned in onCreateView from getParentFragment. The cast throws unless the fragment is
     * nested in a CallContainerFragment.
     */
    internal lateinit var parentFragment: CallContainerFragment

    /**
     * Inflated from a ViewStub in initDragLayout. It normally shows the SENDER stream, but in a
     * one-to-one call toggleSelfie can move the remote stream into it.
     */
    lateinit var dragLayout: DragLayout

    /**
     * Root view returned by onCreateView. setMenuVisibility uses a non-null value to tell that the
     * view exists, and createAd looks up the ad container inside it.
     */
    private var holder: View? = null

    /**
     * Starts empty. connectedToRoom sets it to the first remote channel while the call is not yet
     * established, and toggleSelfie or maximizeStaticLayout change it later.
     * notifySocketConnectionStatusChanged ignores events while it is still empty.
     */
    private var maximizedChannel = ""

    /**
     * Width in pixels taken by the tablet sidebar chat, 0 when closed. getRightSideWidth and
     * getStripeX subtract it, and updateSidebarChatWidth copies it into dragLayout.
     */
    private var sidebarChatWidth = 0

    private var topAdView: AdView? = null

    /**
     * Either loaded by setupInterstitialAd or injected by setInterstitialAd. Other classes can
     * read it, but only this class can assign it.
     */
    internal var interstitialAd: InterstitialAd? = null
        private set

    /**
     * Set from handleIsUserPro to the opposite of the pro flag. It stays false until that status
     * arrives, so no top ad is requested earlier.
     */
    private var shouldShowTopAd = false

    private var isAdLoading: Boolean = false

    /**
     * Holds the goToChat layout listener once it has fired, so returnFromChat can unregister it.
     */
    private var chatLayoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null

    /**
     * Set by fullscreenToggled. It changes getTopY, getRightSideWidth, getStripeX and getStripeY,
     * which reclaim the space of the hidden bars.
     */
    private var fullscreen = false

    /**
     * Set when onViewCreated receives saved state. The next setMenuVisibility call then treats the
     * fragment as visible and skips both initFragment and releaseRenderers once before clearing
     * it.
     */
    private var isAfterRotate = false

    /**
     * Set by disableChat; while it is set, grabAvatar takes no snapshots.
     */
    private var isChatDisabled = false

    /**
     * Flipped locally by toggleRoomLock and overwritten from the server by onRoomLockChanged and
     * setRoomLocked.
     */
    internal var isRoomLocked = false
        private set

    /**
     * Seconds left on the countdown: the message time in milliseconds divided by 1000, minus one
     * per tick. For example, 90000 becomes 90.
     */
    private var multipartyCountdownSeconds = 0

    /**
     * Records that the first remote participant's layout has been moved onto the stripe, which
     * remoteMediaStreamChanged does once per instance.
     */
    private var wasInitialAddedOnStripe = false

    /**
     * One of three stub-inflated views, chosen by call type. A ViewStub can be inflated only once,
     * so waitReceived reuses the existing view when there is one.
     */
    private var waitingView: WaitingView? = null

    /**
     * Set by setBottomChatMargin. Until then, goToChat does not show the chat directly but
     * requests a layout, so the margin is computed first.
     */
    private var wasChatBottomMarginSet = false

    /**
     * Full message history. handleOrientation replays it into chatView because the chat view can
     * change with orientation; setChatMessages replaces the list.
     */
    private var chatMessages = ArrayList<ChatMessage>()

    /**
     * Avatars per channel. grabAvatar skips channels whose avatar already reports isImage.
     */
    internal var participantAvatars = HashMap<String, ChatAvatar>()
        private set

    /**
     * ARGB colors per channel, written by assignUserColor or replaced by setParticipantColors.
     * Several readers use !!, so a channel needs a color before its layout is colored.
     */
    internal var participantColors = HashMap<String, Int>()
        private set

    /**
     * Call code shown in the control bar through updateCodeText.
     */
    private var callCode = ""

    /**
     * This client's own channel id, from the status callback or setOwnChannel. Recording checks
     * use it to tell our own recording from someone else's.
     */
    internal var ownChannel = ""
        private set

    /**
     * Starts at 50 and is replaced by the value in the get-status result or by
     * setReconnectionTimeout.
     */
    internal var reconnectionTimeout = 50
        private set

    private var recordingButtonState = Recording.ENABLED

    /**
     * The last id array received in updateRecordingIds. Its size is compared with the next array
     * to detect that a new participant started recording.
     */
    private var recordingIds = arrayOf<String>()

    /**
     * Channels in join order. initDragLayout adds SENDER first, nonSenderChannel returns the first
     * entry that is not SENDER, and callerLeft never shrinks the list below two.
     */
    private var participantChannels = ArrayList<String>()

    /**
     * Channels the server marked with mode "fit". A renderer showing one of them is forced to fit
     * the whole frame instead of filling and cropping.
     */
    private var screenSharingChannels = ArrayList<String>()

    /**
     * Mute flag per channel. A missing entry counts as unmuted, because every reader compares with
     * true.
     */
    private var muteStates = HashMap<String, Boolean>()

    private var multipartyCountdownStatus = MultipartyCountdown.HIDDEN

    /**
     * Health of our own socket. When false, getReconnectionText shows the local message, and
     * updateMaximizedRendererColor and notifySocketConnectionStatusChanged choose the dark color.
     */
    private var isOurConnectionOK = true

    private var autoSwitchTalkingIsEnabled = true // Turned off when the user picks the maximized stream manually

    /**
     * Publishes the banner's height in the shared topAdHeight, so the drag layout recalculates its
     * position and the control bar slides down by that height. hideAd later resets it to 0.
     */
    private fun adLoaded() {
        CallContainerFragment.topAdHeight = topAdView?.height ?: 0

        dragLayout.recalculatePosition()
        requireView().findViewById<RelativeLayout>(R.id.controlbar_layout).animate()
                .y(CallContainerFragment.topAdHeight.toFloat())
    }

    /**
     * Adds a StaticLayout for the channel to the stripe and registers it in both maps, replacing
     * any earlier participantLayouts entry for that channel. It initializes the renderer with the
     * shared EGL context (rootEglBase must be non-null) and colors the background by connection
     * state.
     */
    private fun addLayoutToStripe(channel: String) {
        logCs("CallFragment adding layout to stripe, channel $channel")

        activity?.let { fragmentActivity ->
            val view = fragmentActivity.layoutInflater.inflate(
                    R.layout.grv_static_renderer_layout,
                    requireView().findViewById(R.id.call_multiparty_stripe),
                    false)

            // The inflated view must be a StaticLayout for setIsOnStripe; any other class makes
            // this cast throw.
            val item = view as CallLayout
            (item as StaticLayout).setIsOnStripe()

            val holder = requireView().findViewById<HorizontalScrollView>(R.id.call_multiparty_stripe_holder)

            holder.findViewById<LinearLayout>(R.id.call_multiparty_stripe).addView(item)

            holder.findViewById<LinearLayout>(R.id.call_multiparty_stripe).viewTreeObserver
                    .addOnGlobalLayoutListener(CallFragmentAddLayoutToStripeLayoutListener(holder, item, this, channel))

            // add layout to participantLayouts
            logCs("CallFragment filling participantLayout $channel with $item")
            participantLayouts[channel] = item
            stripeLayouts[channel] = item
            item.initialize(fragmentActivity, parentFragment, parentFragment.rootEglBase!!.eglBaseContext, false)
            item.setOnClickListener(CallFragmentAddLayoutToStripeClickListener(fragmentActivity, this, channel))
            // The muted icon appears only in multiparty and only when muteStates holds true for
            // the channel.
            item.toggleMutedIconVisibility(isMultiparty() && (muteStates[channel] == true))
            item.findViewById<FrameLayout>(R.id.static_video_percent_layout)!!.let {
                // A connected layout takes the participant's color and a disconnected one the dark
                // color. The !! needs a color already assigned; connectedToRoom calls
                // assignUserColor before addLayoutToStripe.
                val backgroundColor = when (item.hasConnection) {
                    true -> participantColors[channel]!!
                    false -> getDarkAvatarColor()
                }

                item.findViewById<FrameLayout>(R.id.static_video_percent_layout).background = ColorDrawable(backgroundColor)
                // The fresh color drawable starts fully transparent while the progress dots run.
                item.findViewById<FrameLayout>(R.id.static_video_percent_layout).background.alpha = 0
                item.findViewById<ProgressDots>(R.id.static_video_progress_dots).startProgress()
            }
        }
    }

    /**
     * The duration is hidden if ICE is not connected, the container is narrower than 1500 pixels,
     * or a smaller screen is in portrait. For example, a containerWidth of 1080 always hides it.
     */
    internal fun checkCallDurationVisibility() {
        val hideCallDuration = containerWidth < 1500

        requireView().findViewById<TextView>(R.id.controlbar_call_duration)?.apply {
            beGoneIf(!CallContainerFragment.iceConnected || hideCallDuration
                    || (this@CallFragment.context!!.smallerScreens && this@CallFragment.context!!.portrait))
        }
    }

    /**
     * In multiparty, a muted SENDER forces the icon on. Otherwise the icon follows the mute state
     * of whichever channel maps to dragLayout, which may be remote after toggleSelfie. With no
     * match, the icon is cleared.
     */
    private fun checkDragLayoutMuteState() {
        var isCalled = false
        participantLayouts.forEach {
            (channel, layout) ->
            if (isMultiparty() && muteStates[SENDER] == true) {
                dragLayout.toggleMutedIconVisibility(true)
                isCalled = true
            }
            // isCalled lets the first decision stand, so once the multiparty branch has set the
            // icon, later entries cannot clear it.
            if (layout == dragLayout && !isCalled) {
                dragLayout.toggleMutedIconVisibility(muteStates[channel] == true)
                isCalled = true
            }
        }

        if (!isCalled) {
            dragLayout.toggleMutedIconVisibility(false)
        }
    }

    /**
     * All of these must hold: the ad flag, a live parent, ICE not yet connected, not a small
     * screen in landscape, not a direct code call, and no visible shuffle hints. If the hints
     * holder is absent, the safe call yields null, which is not false, so that test passes.
     */
    private fun checkShouldShowTopAd(): Boolean {
        if (shouldShowTopAd && !parentFragment.isDestroyed && !CallContainerFragment.iceConnected
                && !(!context!!.portrait && context!!.smallScreen) && !parentFragment.isDirectCode
                && !(requireView().findViewById<RelativeLayout>(R.id.shuffle_hints_holder)?.isGone == false)) {
            return true
        }
        return false
    }

    /**
     * Replaces any previous banner with a fresh smart banner placed below the status bar, with a
     * right margin when the navigation bar sits on the right. It returns early outside the app's
     * own builds, when checkShouldShowTopAd fails, or while a load is pending.
     */
    private fun createAd() {
        if (!parentFragment.isOurApp()) {
            return
        }

        val shouldShowTopAd = checkShouldShowTopAd()
        // isAdLoading stops repeated calls from starting a second load while one is pending; the
        // load's end, loaded or failed, clears it.
        if (!shouldShowTopAd || isAdLoading) {
            return
        }

        // The old AdView is destroyed and removed before a new one is added, so only one banner
        // occupies top_ad_holder.
        topAdView?.destroy()
        holder!!.findViewById<FrameLayout>(R.id.top_ad_holder).removeView(topAdView)

        isAdLoading = true

        val layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT)

        if (context!!.navigationBarRight) {
            layoutParams.rightMargin = context!!.navigationBarSize.x
        }

        val adView = AdView(context)
        adView.beVisible()
        adView.adSize = AdSize.SMART_BANNER
        // The ad unit id string resource depends on which app the SDK runs in.
        adView.adUnitId = getString(if (CallContainerFragment.isGalrinexApp()) R.string.grv_top_ad_unit_id else R.string.grv_top_ad_unit_id_shuffle)
        adView.y = adView.context.statusBarHeight.toFloat()
        adView.layoutParams = layoutParams

        holder!!.findViewById<FrameLayout>(R.id.top_ad_holder).addView(adView)

        adView.loadAd(AdRequest.Builder().build())
        topAdView = adView

        adView.adListener = object : AdListener() {
            override fun onAdLoaded() {
                super.onAdLoaded()
                isAdLoading = false

                // The load can finish after the fragment is detached or the ad replaced, so the
                // callback then does nothing more.
                if (parentFragment.isDestroyed || context == null || !isAdded || topAdView == null) {
                    return
                }

                // The conditions are checked again because the call may have connected or rotated
                // during the load; in that case the finished banner is hidden instead of shown.
                if (checkShouldShowTopAd()) {
                    adLoaded()
                } else {
                    hideAd()
                }
            }

            override fun onAdFailedToLoad(errorCode: Int) {
                isAdLoading = false
            }
        }
    }

    /**
     * Moves the maximized layout from the "" placeholder key set in initFragment to the first real
     * remote channel. keys.reversed() iterates a copy, so removing from the map inside the loop is
     * allowed. If there is no "" key, nothing changes.
     */
    private fun fillReceiverChannel(channel: String) {
        participantLayouts.keys.reversed().forEach {
            enteredChannel ->
            if (enteredChannel.isEmpty()) {
                logCs("CallFragment filling receiver participant channel $channel")
                val item = participantLayouts.remove("")
                participantLayouts[channel] = item!!
            }
        }
    }

    /**
     * In full fragment mode, the buttons sit above the navigation bar, so its height is added.
     */
    private fun getBottomButtonsHeight(): Float {
        return if (parentFragment.isFullFragmentMode) {
            requireView().findViewById<RelativeLayout>(R.id.buttons_call_layout).height.toFloat() + context!!.navigationBarHeight
        } else {
            requireView().findViewById<RelativeLayout>(R.id.buttons_call_layout).height.toFloat()
        }
    }

    /**
     * Full fragment mode with the keyboard up: navigation bar plus keyboard plus normal margin.
     * Without the keyboard: navigation bar plus button height and padding. Otherwise: the buttons
     * alone. For example, a 126 bar, an 800 keyboard and a 32 margin give 958.
     */
    private fun getChatBottomMargin(): Int {
        return if (parentFragment.isFullFragmentMode) {
            val navigationBarHeight = context!!.navigationBarHeight
            if (isKeyboardVisible) {
                navigationBarHeight + getKeyboardHeight() + (resources.getDimension(R.dimen.grv_normal_margin)).toInt()
            } else {
                val buttonsLayout = requireView().findViewById<RelativeLayout>(R.id.buttons_call_layout)
                navigationBarHeight + buttonsLayout.height + buttonsLayout.paddingBottom
            }
        } else {
            val buttonsLayout = requireView().findViewById<RelativeLayout>(R.id.buttons_call_layout)
            buttonsLayout.height + buttonsLayout.paddingBottom
        }
    }

    private fun getDarkAvatarColor(): Int {
        return resources.getColor(R.color.grv_transparent_black)
    }

    /**
     * Root height minus the bottom of the visible window frame minus the navigation bar. For
     * example, 2200 - 1300 - 126 = 774. It can be zero or negative when nothing covers the window,
     * and it is 0 when there is no view.
     */
    private fun getKeyboardHeight(): Int {
        var keyboardHeight = 0
        view?.run {
            val r = Rect()
            getWindowVisibleDisplayFrame(r)
            keyboardHeight = height - r.bottom - this@CallFragment.context!!.navigationBarHeight
        }
        return keyboardHeight
    }

    /**
     * Returns the first key whose layout equals the given one, or "" when there is none. An empty
     * result is indistinguishable from the placeholder key.
     */
    private fun getLayoutChannel(layout: CallLayout): String {
        participantLayouts.forEach {
            if (it.value == layout) {
                return it.key
            }
        }
        return ""
    }

    /**
     * Throws until initFragment has assigned maximizedLayout.
     */
    private fun getMaximizedRenderer(): FitRatioVideoRenderer = maximizedLayout!!.renderer

    /**
     * When the preview occupies the top-left corner, the countdown moves to the right edge;
     * otherwise it sits at the left activity margin.
     */
    private fun getMultipartyCountdownX(): Float {
        return if (DragLayout.position == DragLayout.Position.TOP_LEFT) {
            val view = requireView().findViewById<TextView>(R.id.multiparty_countdown)
            getNewX(view)
        } else {
            context!!.activityMargin
        }
    }

    /**
     * Right-aligns a view: screen width minus the width taken on the right minus the view's width
     * minus the margin. For example, 1080 - 0 - 200 - 48 = 832.
     */
    private fun getNewX(view: View): Float {
        return context!!.metrics.widthPixels.toFloat() - getRightSideWidth() - view.width - context!!.activityMargin
    }

    /**
     * Chooses the remote-issues text only for a remote problem in multiparty while our own socket
     * is fine; every other case shows local reconnecting.
     */
    private fun getReconnectionText(isLocalConnection: Boolean): String {
        return getString(if (!isLocalConnection && isOurConnectionOK && isMultiparty()) R.string.grv_remote_connection_issues else R.string.grv_local_reconnecting)
    }

    /**
     * With the preview at top-left, the description goes to the left of the right-aligned
     * indicator. Otherwise it goes just to the right of the indicator, which sits at the left
     * margin.
     */
    private fun getRecordingDescriptionX(): Float {
        return if (DragLayout.position == DragLayout.Position.TOP_LEFT) {
            val newX = getNewX(requireView().findViewById<CallRecordingIndicator>(R.id.call_recording_indicator))
            newX - requireView().findViewById<TextView>(R.id.call_recording_indicator_description).width - context!!.smallMargin
        } else {
            requireView().findViewById<CallRecordingIndicator>(R.id.call_recording_indicator).width + context!!.activityMargin + context!!.smallMargin
        }
    }

    /**
     * Two or more recording ids give the "both" text. Otherwise the text depends on whether our
     * own button state is ACTIVE.
     */
    private fun getRecordingIndicatorText(): String {
        return getString(if (recordingIds.size >= 2) R.string.grv_rec_by_both else {
            if (recordingButtonState == Recording.ACTIVE) R.string.grv_rec_by_me else R.string.grv_rec_by_other
        })
    }

    /**
     * In fullscreen landscape on screens that are not larger, the navigation bar width is
     * subtracted (a negative value), letting right-aligned items move into the freed space. The
     * sidebar chat width is then added. For example, a 126 bar with no sidebar gives -126.
     */
    private fun getRightSideWidth(): Int {
        var rightSideWidth = if (fullscreen) {
            if (context!!.landscape && !context!!.largerScreens) {
                -context!!.navigationBarSize.x
            } else {
                0
            }
        } else {
            0
        }
        rightSideWidth += sidebarChatWidth

        return rightSideWidth
    }

    // Crops the bitmap to a centered square, scales it to the chat avatar size and rounds it
    fun getRoundedAvatar(bitmap: Bitmap): Drawable {
        // Takes the largest centered square. For example, a 640x480 bitmap gives a dimension of
        // 480, an x offset of 80 and a y offset of 0.
        val dimension = Math.min(bitmap.width, bitmap.height)
        val cropped = Bitmap.createBitmap(bitmap, (bitmap.width - dimension) / 2, (bitmap.height - dimension) / 2, dimension, dimension, null, false)

        val size = resources.getDimension(R.dimen.grv_chat_avatar_size).toInt()
        val scaled = Bitmap.createScaledBitmap(cropped, size, size, false)

        return RoundedBitmapDrawableFactory.create(resources, scaled).apply {
            isCircular = true
        }
    }

    /**
     * Fullscreen uses only the activity margin. Otherwise the value is the status bar plus either
     * the normal margin (while the transparent chat hides the control bar) or the control bar
     * height.
     */
    private fun getTopY(): Float {
        return if (fullscreen) {
            context!!.activityMargin
        } else {
            context!!.statusBarHeight + if (isTransparentChatVisible) context!!.normalMargin else context!!.controlbarHeight
        }
    }

    /**
     * Inflates the waiting stub that matches the call type and hands it the parent fragment. A
     * stub is gone from the hierarchy after inflate, so this can succeed only once per view
     * hierarchy.
     */
    private fun getWaitingView(): WaitingView {
        val view: View = if (parentFragment.isDirectCode) {
            requireView()!!.findViewById<ViewStub>(R.id.direct_waiting).inflate()
        } else if (parentFragment.isShuffleCall) {
            requireView()!!.findViewById<ViewStub>(R.id.shuffle_waiting).inflate()
        } else {
            requireView()!!.findViewById<ViewStub>(R.id.basic_waiting).inflate().apply {
                (this as BasicCodeWaitingView).setParentFragment(this@CallFragment.parentFragment)
            }
        }

        return (view as WaitingView).apply {
            setFragment(this@CallFragment.parentFragment)
        }
    }

    /**
     * On a tablet in landscape, the sidebar takes a third of the width and both renderers are
     * forced to fit. On phones, the stripe and control bar hide and the overlay chat appears. Both
     * paths then mark the chat button active and register a listener that keeps resizing on each
     * layout pass.
     */
    private fun goToChat() {
        logCs("CallFragment goToChat")
        parentFragment.checkProximitySensor()

        if (isTabletLandscape()) {
            requireView()!!.findViewById<View>(R.id.chat_sidebar).layoutParams.apply {
                // For example, a 2560-pixel-wide screen gives an 853-pixel sidebar.
                width = context!!.metrics.widthPixels / 3
            }
            updateSidebarChatWidth(context!!.metrics.widthPixels / 3)
            dragRenderer.toggleForceFit(true)
            getMaximizedRenderer().toggleForceFit(true)
            getMaximizedRenderer().requestLayout()
        } else {
            toggleMultipartyStripeVisibility(false)

            requireView()!!.findViewById<RelativeLayout>(R.id.controlbar_layout).animate().alpha(0.0f)
            requireView()!!.findViewById<ImageView>(R.id.controlbar_gradient).fadeOut()

            if (wasChatBottomMarginSet) {
                chatView.beVisible()
            } else {
                // Nothing else may lay the screen out, so the listener would never run.
                chatView.requestLayout()
            }
        }

        parentFragment.shouldHideUINext( isTabletLandscape())

        recheckCornerItems()

        requireView()!!.findViewById<ImageView>(R.id.button_chat).setImageResource(R.drawable.grv_ic_chat_active)
        requireView()!!.findViewById<ImageView>(R.id.button_chat_pulse).clearAnimation()
        requireView()!!.findViewById<ImageView>(R.id.button_chat_pulse).beInvisible()

        requireView()!!.findViewById<ImageView>(R.id.button_chat).isActivated = true
        requireView()!!.findViewById<FrameLayout>(R.id.call_inner_frame).isClickable = true
        dragLayout.recalculatePosition()

        // Re-applies the chat layout each time the message list is laid out
        requireView()!!.findViewById<RecyclerListView>(R.id.chat_messages).viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                chatLayoutListener = this

                // Layout passes while the fragment is hidden are ignored, although the listener
                // stays registered.
                if (!isFragmentVisible)
                    return
                // While the keyboard is up, call_inner_frame becomes clickable, so a tap on the
                // video hides the keyboard through the listener set in initButtons; the overlay
                // path also hides call_actions.
                val isClickable = isKeyboardVisible

                if (chatView == requireView()!!.findViewById<View>(R.id.chat_transparent)) {
                    requireView()!!.findViewById<ImageView>(R.id.controlbar_call_report).fadeOut()
                    requireView()!!.findViewById<View>(R.id.call_actions).beGoneIf(isClickable)

                    parentFragment.checkProximitySensor()
                } else {
                    if (requireView()!!.findViewById<FrameLayout>(R.id.call_inner_frame) == null)
                        return

                    requireView()!!.findViewById<FrameLayout>(R.id.call_inner_frame).isClickable = isClickable

                    // The maximized video shrinks to the width left beside the sidebar. For
                    // example, 2560 - 853 = 1707.
                    maximizedLayout!!.layoutParams.apply {
                        val usableWidth = context!!.usableScreenSize.x
                        width = usableWidth - chatView.width
                    }

                    getMaximizedRenderer().recheckScaleType()
                    updateSidebarChatWidth(chatView.width)

                    if (requireView()!!.findViewById<HorizontalScrollView>(R.id.call_multiparty_stripe_holder).isVisible) {
                        requireView()!!.findViewById<HorizontalScrollView>(R.id.call_multiparty_stripe_holder).animate().x(getStripeX())
                    }
                }

                // The margin is recomputed on every pass so the chat follows the keyboard opening
                // and closing.
                setBottomChatMargin()

                chatView.beVisible()
            }
        })
    }

    /**
     * Opens the store listing for this app's own package name through an ACTION_VIEW intent.
     */
    private fun goToPlaystore() {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=${mAppContext.packageName}")))
    }

    /**
     * Only when chat is enabled and the channel has no image avatar yet. After AVATAR_GRAB_DELAY
     * it snapshots the renderer, provided the parent is alive and the channel still has a layout.
     */
    private fun grabAvatar(channel: String) {

        logCs("CallFragment grab avatar of channel $channel")

        if (!isChatDisabled && (
                        !participantAvatars.containsKey(channel) ||
                                !participantAvatars[channel]!!.isImage)) {

            Handler().postDelayed({

                if (!parentFragment.isDestroyed) {

                    if (participantLayouts.containsKey(channel)) {
                        takeRendererSnapshot(channel)
                    }

                }

            }, AVATAR_GRAB_DELAY)

        }
    }

    /**
     * Mirrors only the SENDER entry, and only with the front camera; remote layouts are never
     * mirrored. In multiparty, dragLayout always shows the local stream, so it follows the
     * front-camera flag as well.
     */
    internal fun handleMirrors() {
        for ((channel, item) in participantLayouts) {
            item.renderer.setMirror(if (channel == SENDER) parentFragment.peerController
                    .isFrontCamera else false)
        }
        if (isMultiparty()) {
            dragLayout.renderer.setMirror(parentFragment.peerController.isFrontCamera)
        }
    }

    /**
     * On screens at least 600dp wide that contain the sidebar, landscape uses the sidebar chat and
     * portrait uses the overlay. If the fragment is visible, the open chat is closed and reopened
     * in its new form. It then replays messages, resets padding and scale types, rebuilds the ad
     * and reloads the background.
     */
    private fun handleOrientation(firstInit: Boolean) {
        logCs("CallFragment orientation set to ${if (context!!.portrait) "portrait" else
            "landscape"}")
        if (context!!.swWidth >= 600 && view!!.findViewById<View?>(R.id.chat_sidebar) != null) {
            val chatSidebar = view!!.findViewById<View?>(R.id.chat_sidebar)!!
            chatSidebar.findViewById<Button>(R.id.chat_screen_send_btn)
                    .setTextColor(resources.getColor(R.color.grv_galrinex_green))
            // Read before chatView is reassigned, since afterwards it refers to the other chat
            // view.
            val chatWasShown = if (!firstInit && isFragmentVisible) chatView.isVisible else false
            chatView = if (context!!.landscape) view!!.findViewById<ChatView>(R.id.chat_sidebar) else view!!.findViewById<ChatView>(R.id.chat_transparent)
            if (isFragmentVisible) {
                view!!.findViewById<ChatView>(R.id.chat_sidebar).setTransparent(false)
                if (view!!.findViewById<View?>(R.id.chat_sidebar) != null) {
                    view!!.findViewById<View>(R.id.chat_sidebar)!!.beGone()
                }
                // Closing chat first restores the stripe and control bar; goToChat then reopens it
                // with the newly selected chat view.
                returnFromChat()
                view!!.findViewById<ChatView>(R.id.chat_transparent).beGone()
                maximizedLayout!!.layoutParams.width = context!!.usableScreenSize.x
                if (chatWasShown) {
                    // Leaving fullscreen first brings the bars back before chat reopens.
                    fullscreenToggled(false)
                    goToChat()
                }
                if (!firstInit) recheckCornerItems()
            }
        } else chatView = view!!.findViewById<ChatView>(R.id.chat_transparent)
        chatView.setCallFragment(this)
        chatView.addChatMessages(chatMessages)
        if (context!!.landscape && context!!.smallScreen) {
            hideAd(false)
        }
        // On smaller screens, the hints arrow's top margin is set to 100 (portrait) or 48
        // (landscape), passed through px.
        if (view!!.findViewById<View?>(R.id.shuffle_hints_bottom_arrow) != null) {
            if (context!!.smallerScreens) {
                (view!!.findViewById<View>(R.id.shuffle_hints_bottom_arrow).layoutParams as RelativeLayout.LayoutParams)
                        .topMargin = context!!.px(if (context!!.portrait) 100 else 48)
            }
        }
        setupPaddings()
        recheckScaleTypes()
        if (!firstInit && isFragmentVisible) {
            if (::dragLayout.isInitialized) {
                dragLayout.fullscreen = fullscreen
                refreshDragLayoutPosition()
            }
        }

        // Runs once after the first layout pass, then unregisters itself
        val layoutListener = object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                moveRecordingOrReportIndicatorX()

                // The listener unregisters itself after one pass, so later layouts do not move the
                // indicator again.
                view!!.findViewById<View?>(R.id.call_recording_indicator)?.viewTreeObserver?.removeOnGlobalLayoutListener(this)
            }
        }

        view!!.findViewById<View>(R.id.call_recording_indicator).viewTreeObserver
                .addOnGlobalLayoutListener(layoutListener)
        if (isFragmentVisible) refreshAppParticipants()
        // Clearing the pending flag lets createAd build a banner for the new layout even if an
        // earlier load never reported back.
        isAdLoading = false
        createAd()
        setupCalleeBackground(calleeBackgroundUrl)
    }

    /**
     * Reports two facts to the events listener: whether our own channel is recording, and whether
     * anyone else is.
     */
    private fun handleRecordingStateChange() {
        CallContainerFragment.eventsListener?.recordingStateChanged(
                recordingIds.contains(ownChannel), isOtherSideRecording())
    }

    /**
     * Maps the start error to a button state, and hides the button for non-pro and not-in-call
     * errors. An error matching none of these leaves the state as it was.
     */
    private fun handleStartRecordingError(error: ErrorResponse) {
        logCs("Received start recording error ${error.code}")
        when {
            error.isOverQuota -> {
                activity?.toast(R.string.grv_rec_quota_reached)
                recordingButtonState = Recording.OVER_QUOTA
            }
            error.isAlreadyRecording ->
                recordingButtonState = Recording.ACTIVE
            error.isNotPro -> {
                recordingButtonState = Recording.DISABLED
                view!!.findViewById<RelativeLayout>(R.id.controlbar_recording_holder_wrapper).beInvisible()
            }
            error.isNotInCall -> {
                recordingButtonState = Recording.DISABLED
                view!!.findViewById<RelativeLayout>(R.id.controlbar_recording_holder_wrapper).beInvisible()
            }
            error.isInternalError -> recordingButtonState = Recording.ENABLED
        }
    }

    /**
     * Cancels the pending auto-hide, hides the hints and shows the waiting view, then sends the
     * join and schedules pings. In shuffle calls, the join therefore waits until the hints are
     * dismissed by a tap or by the timer.
     */
    private fun hideShuffleHints() {
        logCs("CallFragment hide shuffle hints")

        if (parentFragment.isDestroyed) return

        shuffleHintsHandler.removeCallbacksAndMessages(null)

        view!!.findViewById<RelativeLayout?>(R.id.shuffle_hints_holder)?.beGone()

        view!!.findViewById<ShuffleWaitingView>(R.id.shuffle_waiting_view).beVisible()

        parentFragment.sendJoin()
        parentFragment.schedulePing()
        checkShouldShowTopAd()
    }

  /**
   * Every action button reacts only while actions_layout is fully opaque, so taps while the
   * controls are faded out or mid-animation do nothing.
   */
  private fun initButtons() {
    requireView().findViewById<ImageView>(R.id.button_chat).setOnClickListener {
      if (requireView().findViewById<RelativeLayout>(R.id.actions_layout).alpha == 1f) {
        toggleChat()
      }
    }

    requireView().findViewById<ImageView>(R.id.button_call_disconnect).setOnClickListener {
      if (requireView().findViewById<RelativeLayout>(R.id.actions_layout).alpha == 1f) {
        parentFragment.disconnectIfAppropriate()
      }
    }

    requireView().findViewById<ImageView>(R.id.controlbar_speaker).setOnClickListener {
      if (requireView().findViewById<RelativeLayout>(R.id.actions_layout).alpha == 1f) {
        parentFragment.peerController.toggleSpeaker()
        parentFragment.resetTimer()
      }
    }

    requireView().findViewById<ImageView>(R.id.button_disable_video_call).setOnClickListener {
      if (requireView().findViewById<RelativeLayout>(R.id.actions_layout).alpha == 1f) {
        toggleCameraState()
      }
    }

    requireView().findViewById<ImageView>(R.id.button_disable_microphone).setOnClickListener {
      if (requireView().findViewById<RelativeLayout>(R.id.actions_layout).alpha == 1f) {
        toggleMute()
      }
    }

    requireView().findViewById<ImageView>(R.id.controlbar_switch_camera).setOnClickListener {
      if (requireView().findViewById<RelativeLayout>(R.id.actions_layout).alpha == 1f) {
        toggleFrontRearCamera()
      }
    }

    requireView().findViewById<ImageView>(R.id.controlbar_lock).setOnClickListener {
      if (requireView().findViewById<RelativeLayout>(R.id.actions_layout).alpha == 1f) {
        toggleRoomLock()
      }
    }

    requireView().findViewById<RelativeLayout>(R.id.controlbar_recording_holder_wrapper)
        .setOnClickListener {
          if (requireView().findViewById<RelativeLayout>(R.id.actions_layout).alpha == 1f) {
            recordingClicked(FOCUSING)
          }
        }

    // The report button also checks its own alpha: shuffle calls show it at 0.25 until
    // callConnected raises it to 1.
    requireView().findViewById<ImageView>(R.id.controlbar_call_report)
        .setOnClickListener {
          if (requireView().findViewById<ImageView>(R.id.controlbar_call_report).alpha == 1f) {
            if (requireView().findViewById<RelativeLayout>(R.id.actions_layout).alpha == 1f) {
              parentFragment.reportCallClicked()
            }
          }
        }

    // Each tap refreshes the text and x position, then either fades the description in (scheduling
    // its fade-out) or fades it out if it is already showing.
    requireView().findViewById<CallRecordingIndicator>(R.id.call_recording_indicator)
        .setOnClickListener {
          val indicator = requireView().findViewById<TextView>(R.id.call_recording_indicator_description)
          indicator.text = getRecordingIndicatorText()
          indicator.x = getRecordingDescriptionX()

          if (indicator.alpha == 0f) {
            indicator.fadeIn()
            indicator.postDelayed(CallFragmentInitButtonsRunnable(indicator), RECORDING_INDICATOR_FADEOUT_DELAY)
          } else indicator.fadeOut()
        }

    // This frame starts non-clickable; the goToChat listener turns it on only while the keyboard
    // is up.
    requireView().findViewById<FrameLayout>(R.id.call_inner_frame).setOnClickListener {
      activity?.let { it.hideKeyboard() }
    }
    requireView().findViewById<FrameLayout>(R.id.call_inner_frame).isClickable = false
    requireView().findViewById<FrameLayout>(R.id.call_frame).setOnClickListener {
      parentFragment.toggleCallControlViewVisibility()
    }

    // The speaker toggle appears only when there is more than one audio output to switch between.
    requireView().findViewById<ImageView>(R.id.controlbar_speaker)
        .beVisibleIf(parentFragment.peerController.audioOutputsCount() > 1)
    if(parentFragment.isShuffleCall) {
      requireView().findViewById<ImageView>(R.id.controlbar_call_report).beVisible()
      requireView().findViewById<ImageView>(R.id.controlbar_call_report).alpha = 0.25f
    }
  }

  /**
   * Registers SENDER first in participantChannels and participantLayouts, which the two-entry
   * checks elsewhere rely on. A tap on the preview swaps it with the maximized stream, and preview
   * moves reposition the corner items.
   */
  private fun initDragLayout() {
    dragLayout = requireView().findViewById<ViewStub>(R.id.drag_layout_stub).inflate() as DragLayout
    markMaximizedDraglayout(false)
    participantChannels.add(SENDER)
    participantLayouts[SENDER] = dragLayout
    logCs("CallFragment filling sender participantLayouts with $dragLayout")
    dragLayout.findViewById<FrameLayout>(R.id.video_surface_renderer_frame).setOnClickListener {
      // The channel is looked up at tap time, because after a swap dragLayout may hold the remote
      // stream.
      toggleSelfie(getLayoutChannel(dragLayout))
    }

    parentFragment.bind(dragLayout.observePreviewPosition) {
      if (!parentFragment.isDestroyed) moveAllCornerItems()
    }
  }

  /**
   * The order matters: buttons and dragLayout first, then the maximized layout, then
   * handleOrientation and the corner items, which read both.
   */
  private fun initFragment() {
    requireView().findViewById<BottomControlsView>(R.id.call_actions).setParentFragment(parentFragment)
    initButtons()
    initDragLayout()

    // Hide the control bar gradient outside full fragment mode
    if (!parentFragment.isFullFragmentMode) {
      requireView().findViewById<ImageView>(R.id.controlbar_gradient).beInvisible()
    }

    // Maximized static layout
    val staticLayout = activity?.layoutInflater?.inflate(R.layout.grv_static_renderer_layout,
        requireView().findViewById(R.id.call_statics_holder),
        false) as StaticLayout

    // The avatar placeholder stays hidden until callConnected shows it.
    staticLayout.findViewById<ImageView>(R.id.static_video_placeholder).beGone()
    staticLayout.findViewById<ImageView>(R.id.static_video_placeholder).setImageDrawable(
        staticLayout.resources.getDrawable(R.drawable.grv_avatar_large))
    staticLayout.findViewById<FrameLayout>(R.id.static_video_progress_dots_holder).beGone()

    maximizedLayout = staticLayout
    setDarkMaximizedBackground()
    requireView().findViewById<RelativeLayout>(R.id.call_statics_holder).addView(maximizedLayout)

    maximizedLayout!!.setIsMaximized()
    // Stored under the "" key until connectedToRoom calls fillReceiverChannel with the real remote
    // channel.
    participantLayouts[""] = maximizedLayout!!
    logCs("CallFragment filling empty participantLayouts with $maximizedLayout")

    (waitingView as? ShuffleWaitingView)?.run { showProgress(); startDots() }
    parentFragment.fragmentCreated()

    // Runs after maximizedLayout exists, because handleOrientation dereferences it.
    handleOrientation(true)
    updateRecordingIndicatorY()
    refreshAppParticipants()
    requireView().findViewById<TextView>(R.id.multiparty_countdown).y = getTopY()
    checkKeepScreenOnState()

    requireView().findViewById<TopControlbar>(R.id.top_controlbar).setParentFragment(parentFragment)
  }

  /**
   * Does nothing while detached or before the EGL base exists.
   */
  private fun initSenderLayout() {
    val context = activity
    val eglBaseContext = parentFragment.rootEglBase?.eglBaseContext
    if (context == null || eglBaseContext == null) return

    participantLayouts[SENDER]?.initialize(context, parentFragment, eglBaseContext, true)
  }

  /**
   * The companion maps and flags are shared by every instance, so each new fragment starts with
   * empty maps, SENDER as the receiver channel, and recording and channel splitting off.
   */
  private fun initVariables() {
    logCs("CallFragment initVariables()")
    muteStates[SENDER] = false
    receiverPeerConnectionChannel = SENDER
    participantLayouts = HashMap()
    stripeLayouts = HashMap()
    isRecording = false
    areChannelsSplit = false
  }

  /**
   * Returns false only for an empty array, or for a single id equal to ownChannel. For example,
   * [own] gives false, [other] gives true and [own, other] gives true.
   */
  private fun isOtherSideRecording(): Boolean {
    return if (recordingIds.isEmpty() || (recordingIds.size < 2 && recordingIds.contains(ownChannel))) false
    else true
  }

  private fun isRecordingButtonDisabled(): Boolean {
    return recordingButtonState == Recording.DISABLED || recordingButtonState == Recording.OVER_QUOTA
  }

  private fun isSenderMaximized() = maximizedChannel == SENDER

  /**
   * True when chatView is the sidebar, which handleOrientation selects only on wide screens in
   * landscape.
   */
  private fun isTabletLandscape(): Boolean {
    chatView?.run {
      if (this == requireView().findViewById<View>(R.id.chat_sidebar)) return true
    }
    return false
  }

  /**
   * Alpha 255 shows the preview frame's background and alpha 0 hides it.
   */
  private fun markMaximizedDraglayout(mark: Boolean) {
    dragLayout.findViewById<FrameLayout>(R.id.video_surface_renderer_frame).background.alpha =
        if (mark) 255 else 0
  }

    /**
     * Moves the maximized view to a channel: it detaches the renderer from the old stream,
     * attaches it to the new one, copies the channel's video and connection flags, and points the
     * previous channel back to its own layout. onTalking calls this automatically; a click
     * disables that auto-switching.
     */
    internal fun maximizeStaticLayout(channel: String, isClickEvent: Boolean = false) {
        logCs("CallFragment maximize static layout $channel")

        // If isClickEvent & it's already maximized, then just toggle the switching mode
        if (channel == maximizedChannel) {
            if (isClickEvent) {
                autoSwitchTalkingIsEnabled = !autoSwitchTalkingIsEnabled
                setActiveMarkFrameInStripeLayout(channel)
            }
            return
        }

        // Stop autoswitchingByAudio if static has been clicked manually
        if (isClickEvent) {
            autoSwitchTalkingIsEnabled = false
        }

        // Check that the currently maximized channel still has a layout
        if (maximizedChannel != SENDER && !stripeLayouts.containsKey(maximizedChannel)) {
            return
        }

        // The warning follows the new channel's disconnected state, but only while our own socket
        // is fine.
        if (isOurConnectionOK) {
            requireView().findViewById<RelativeLayout>(R.id.call_reconnection_warning_holder)
                .fadeInIf(disconnectedIds.contains(channel))
        }

        // Resets SENDER to dragLayout in case an earlier swap had put another layout there.
        participantLayouts[SENDER] = dragLayout

        val prevChannel = maximizedChannel
        // Release must run while maximizedChannel still names the old channel, because it derives
        // the peer connection from that field.
        releaseMaximizedRenderer()

        parentFragment.peerController.updateStreamRenderer(channel, getMaximizedRenderer(), true)
        maximizedChannel = channel

        // Take the video and connection state from the stripe layout of that channel
        maximizedLayout?.let { layout ->
            participantLayouts[channel] = layout
            stripeLayouts[channel]?.apply {
                layout.hasVideo = hasVideo
                layout.hasConnection = hasConnection
            }
            layout.containsLocalStream = false
        }

        // Recolors the maximized background using the flags just copied from the stripe layout.
        updateMaximizedRendererColor()
        if (prevChannel.isNotEmpty()) {
            participantLayouts[prevChannel] =
                if (prevChannel == SENDER) dragLayout else stripeLayouts[prevChannel]!!
        }

        handleMirrors()

        // In order to highlight in static layout which stream is maximized
        setActiveMarkFrameInStripeLayout(channel)

        markMaximizedDraglayout(false)
        // The maximized renderer fits instead of cropping when the new channel is screen sharing.
        getMaximizedRenderer().toggleForceFit(screenSharingChannels.contains(maximizedChannel))
    }

    /**
     * Animates the countdown to the corner chosen by getMultipartyCountdownX and to the current
     * top offset.
     */
    private fun moveMultipartyCountdown() {
        view?.findViewById<TextView>(R.id.multiparty_countdown)?.run {
            animate()?.x(getMultipartyCountdownX())?.y(getTopY())
        }
    }

    /* Places the Recording Indicator horizontally:
    * next to the SENDER preview when it is in the top left corner,
    * otherwise at the activity margin
    * */
    private fun moveRecordingOrReportIndicatorX() {
        if (context == null) {
            return
        }

        val recordingIndicator = requireView().findViewById<CallRecordingIndicator>(R.id.call_recording_indicator)
        val newX = if (DragLayout.position != DragLayout.Position.TOP_LEFT) {
            context!!.activityMargin
        } else {
            // tinyMargin shifts the indicator a little further left of the right-aligned position.
            getNewX(recordingIndicator) - context!!.tinyMargin
        }

        recordingIndicator.animate().x(newX)
        requireView().findViewById<TextView>(R.id.call_recording_indicator_description)
            .animate().x(getRecordingDescriptionX())
    }

    /**
     * The lock hides, jumps to x 0 in a 1 ms animation and reappears at the end, so the move is
     * not seen.
     */
    private fun moveRoomLockLeft() {
        val controlbarLock = requireView().findViewById<ImageView>(R.id.controlbar_lock)
        controlbarLock.beInvisible()
        controlbarLock.animate()
            .setDuration(1)
            .x(0f)
            .withEndAction { requireView().findViewById<ImageView>(R.id.controlbar_lock).beVisible() }
    }

    /**
     * Reopens chat if it was open when the state was saved.
     */
    private fun onRestoreInstanceState(savedInstanceState: Bundle?) {
        if (savedInstanceState?.getBoolean(CHAT_LAYOUT_VISIBILITY, false) == true) {
            updateChatVisibility()
        }
    }

    /**
     * The one-second delay lets the layouts and animations settle before the corner items and the
     * preview are placed.
     */
    private fun recheckCornerItems() {
        Handler().postDelayed({
            // Make sure the app has not destroyed already
            if (parentFragment.isDestroyed) {
                return@postDelayed
            }

            moveAllCornerItems()
            dragLayout.recalculatePosition()
        }, 1000)
    }

    // Check all VideoRenderer and reset their scale types
    private fun recheckScaleTypes() {
        // Gives each renderer the current device orientation so its scale type matches the
        // rotation.
        for (callLayout in participantLayouts.values) {
            callLayout.renderer.let {
                it.deviceOrientation = it.context!!.orientationInt
                it.recheckScaleType()
            }
        }

        if (isMultiparty()) {
            getMaximizedRenderer().let {
                it.deviceOrientation = it.context!!.orientationInt
                it.recheckScaleType()
            }
        }
    }

    /**
     * The recordingLayout string is passed to the start request. Stop ignores it, and states other
     * than OVER_QUOTA, ENABLED and ACTIVE do nothing.
     */
    private fun recordingClicked(recordingLayout: String) {
        // Ignore clicks while not connected or while a recording request is pending
        if (!CallContainerFragment.iceConnected || recordingButtonState == Recording.IN_PROGRESS) return

        logCs("Recording button clicked in state $recordingButtonState")

        when (recordingButtonState) {
            Recording.OVER_QUOTA -> activity?.toast(R.string.grv_rec_quota_reached)
            Recording.ENABLED -> {
                recordingButtonState = Recording.IN_PROGRESS
                updateRecordingButtonState()

                parentFragment.sendStartRecording(recordingLayout)
            }
            Recording.ACTIVE -> {
                recordingButtonState = Recording.IN_PROGRESS
                updateRecordingButtonState()

                parentFragment.sendStopRecording()
            }
            else -> {
            }
        }
    }

    /* Waits for the next layout pass, so the corner items and the stripe
    are placed using the updated positions
    */
    private fun refreshAppParticipants() {
        // The listener removes itself first, so it acts on only one layout pass.
        dragRenderer.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                dragRenderer.viewTreeObserver.removeOnGlobalLayoutListener(this)
                moveAllCornerItems()

                val stripeHolder = requireView().findViewById<HorizontalScrollView>(R.id.call_multiparty_stripe_holder)
                if (stripeHolder.isVisible) {
                    stripeHolder.animate()
                        .x(getStripeX())
                        .y(getStripeY())
                }
            }
        })
    }

    /**
     * The peer connection is derived from the maximized channel: SENDER in a one-to-one call
     * without recording, otherwise the channel itself.
     */
    private fun releaseMaximizedRenderer() {
        logCs("CallFragment releasing maximized renderer")
        // Remove maximizedRenderer from its current stream
        parentFragment.peerController.releasePeerConnectionRenderer(
            getReceiverPeerConnectionChannel(maximizedChannel),
            getMaximizedRenderer()
        )
    }

    /**
     * In multiparty with the local stream maximized, a remote channel is maximized first, so the
     * big view does not keep the stream being released.
     */
    private fun releaseSenderLayout() {
        if (isMultiparty() && isSenderMaximized()) {
            maximizeStaticLayout(nonSenderChannel)
        }
        participantLayouts[SENDER]!!.release()
    }

    /**
     * Only the given channel's marker is visible. Its alpha is 0.5 while auto-switching by talker
     * is on and 1 after a manual pick.
     */
    private fun setActiveMarkFrameInStripeLayout(channel: String) {
        for ((activeChannel, activeLayout) in stripeLayouts) {
            val markerView = activeLayout.findViewById<ImageView>(R.id.static_video_maximized_marker)
            updateActiveFrameForVideoMaximizedMarker(markerView)
            markerView.beVisibleIf(activeChannel == channel)
        }
    }

    private fun setDarkMaximizedBackground() {
        maximizedLayout!!.findViewById<FrameLayout>(R.id.static_video_percent_layout).background =
            ColorDrawable(getDarkAvatarColor())
    }

    /**
     * The AdMob app id depends on which app hosts the SDK; any other host initializes no ads.
     */
    private fun setupAd() {
        val admobAppId: String = when {
            CallContainerFragment.isGalrinexApp() -> "YOUR_GALRINEX_ADMOB_APP_ID"
            CallContainerFragment.isShuffleApp() -> "YOUR_SHUFFLE_ADMOB_APP_ID"
            else -> ""
        }
        if (admobAppId.isNotEmpty()) {
            MobileAds.initialize(context, admobAppId)
            createAd()
        }
    }

    /**
     * Empty or null URLs are ignored and leave any earlier URL in place. Glide center-crops the
     * image to the real screen size.
     */
    internal fun setupCalleeBackground(url: String?) {
        if (url == null || url.isEmpty()) return
        this.calleeBackgroundUrl = url
        val calleeBackground = requireView().findViewById<ImageView>(R.id.direct_call_callee_background)
        calleeBackground.beVisible()
        Glide.with(context!!)
            .load(url)
            .apply(
                RequestOptions().centerCrop()
                    .override(context!!.realScreenSize.x, context!!.realScreenSize.y)
            )
            .into(calleeBackground)
    }

    /**
     * Empty or null URLs leave the avatar hidden.
     */
    internal fun setupCalleeLogo(url: String?) {
        if (url == null || url.isEmpty()) return
        val calleeAvatar = requireView().findViewById<ImageView>(R.id.direct_call_callee_avatar)
        calleeAvatar.beVisible()
        Glide.with(context!!)
            .load(url)
            .into(calleeAvatar)
    }

    /**
     * Skips outside the app's own builds, for pro users, and when an ad is already loaded or
     * loading. It proceeds only when the current time in milliseconds is a multiple of 10; for
     * example, a time ending in 0 loads an ad.
     */
    private fun setupInterstitialAd() {
        if (!parentFragment.isOurApp()) {
            return
        }

        if (parentFragment.isUserPro()) {
            return
        }

        if (interstitialAd?.isLoaded == true || interstitialAd?.isLoading == true) {
            return
        }

        // Load an ad only about once in ten times
        if (System.currentTimeMillis() % 10 != 0L) {
            return
        }

        interstitialAd = InterstitialAd(context)
        interstitialAd?.adUnitId = if (CallContainerFragment.isGalrinexApp()) getString(R.string.grv_interstitial_ad_unit_id)
        else getString(R.string.grv_interstitial_ad_unit_id_shuffle)

        interstitialAd?.adListener = object : AdListener() {
            override fun onAdClosed() {
                super.onAdClosed()
                // Closing the interstitial is reported to the parent.
                parentFragment.interstitialAdClosed()
            }
        }
        val adRequest = AdRequest.Builder().build()
        interstitialAd?.loadAd(adRequest)
    }

    //
    // INITIALIZATION FUNCTIONS
    //

    private fun setupPaddings() {
        // alter controlbar children layout. left is set by layout, top is set by status bar height, right and bottom are set by nav bar size
        // right padding is applied if there's nav bar on the right
        val paddingRight = if (requireContext().navigationBarRight) {
            // A right-side navigation bar adds right padding only in full fragment mode.
            if (parentFragment.isFullFragmentMode) {
                requireContext().navigationBarSize.x
            } else {
                0
            }
        } else {
            0
        }

        // In full fragment mode, the bottom padding is the navigation bar height; otherwise
        // call_actions keeps its current bottom padding.
        val controlbarBottomPadding =
                if (parentFragment.isFullFragmentMode) {
                    requireContext().navigationBarHeight
                } else {
                    requireView().findViewById<View>(R.id.call_actions).paddingBottom
                }

        with (requireView().findViewById<View>(R.id.call_actions)) {
            // The top padding is the status bar height, so the actions sit below it.
            setPadding(paddingLeft, context.statusBarHeight, paddingRight, controlbarBottomPadding)
        }

        with (requireView().findViewById<View>(R.id.top_controlbar)) {
            // Inside these with blocks, the local paddingRight overrides the view's property, so
            // each view gets the computed right padding while keeping its other sides.
            setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom)
        }

        with (requireView().findViewById<View>(R.id.chat_transparent)) {
            setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom)
        }

        // apply small margin if the phone is landscape and nav bar is not at the bottom,
        // otherwise activity margin
        val bottom = (if (requireContext().let { !it.portrait && !it.navigationBarBottom })
            requireContext().smallMargin else requireContext().activityMargin).toInt()

        // Uses the small margin in landscape with a side navigation bar, and the activity margin
        // otherwise.
        with (requireView().findViewById<RelativeLayout>(R.id.buttons_call_layout)) {
            setPadding(paddingLeft, paddingTop, paddingRight, bottom)
        }

        // shift controlbar gradient with status bar height
        val params = requireView().findViewById<ImageView>(R.id.controlbar_gradient).layoutParams as FrameLayout.LayoutParams
        // Moves the gradient down by the status bar height.
        params.topMargin = requireContext().statusBarHeight
    }

    private fun setupWaitingView() {
        waitingView = getWaitingView()
        waitingView!!.startDots()
    }

    //
    // PUBLIC / PROTECTED / INTERNAL FUNCTIONS
    //

    internal fun showRemoteProblems(channel: String) {
        // Ignored before attach or before ICE connects.
        if (!isAdded || !CallContainerFragment.iceConnected) return

        participantLayouts[channel]?.hasConnection = false
        stripeLayouts[channel]?.hasConnection = false
        stripeLayouts[channel]?.findViewById<FrameLayout>(R.id.static_video_percent_layout)?.background = ColorDrawable(getDarkAvatarColor())

        // show reconnection warning for small windows view
        if (!isMultiparty()) {
            dragLayout.hasConnection = false
            chatView.setConnectionStatus(false)
        }

        toggleReconnectionWarning(false, false)

        // show reconnection warning for fullscreen view
        if (maximizedChannel == channel) {
            maximizedLayout?.hasConnection = false
            maximizedLayout?.findViewById<FrameLayout>(R.id.static_video_percent_layout)?.background = ColorDrawable(getDarkAvatarColor())

            requireView().findViewById<RelativeLayout>(R.id.call_reconnection_warning_holder).fadeIn()
        }
    }

    /**
     * Starts an interval of ticks one second apart that ends once the status is HIDDEN. Each tick
     * shows the current value and then decrements it, so 90 is shown, then 89.
     */
    private fun startMultipartyCountdown() {
        multipartyCountdownStatus = MultipartyCountdown.TICKING

        // tick every second until the countdown is hidden
        parentFragment.bind(
                Observable.interval(1, TimeUnit.SECONDS).timeInterval().takeUntil { multipartyCountdownStatus == MultipartyCountdown.HIDDEN },
                Action1 {
                    requireView().findViewById<TextView>(R.id.multiparty_countdown)?.let {
                        it.text = Html.fromHtml(String.format(getString(R.string.grv_peer_to_peer_countdown), multipartyCountdownSeconds.formatTime()))
                    }
                    multipartyCountdownSeconds--
                }
        )
    }

    //
    // STREAM PARAMETERS HANDLING
    //

    private fun streamsChanged() {
        // Keeps the screen on, refreshes the preview's elements and mirrors on every stream
        // change.
        if (parentFragment.isDestroyed) return

        // call on every stream change
        checkKeepScreenOnState()

        dragLayout.setupElements()

        // show dots while the call is not established, there's no video and the sender is maximized
        dragLayout.findViewById<FrameLayout>(R.id.video_progress_dots_holder).beVisibleIf(
                if (!parentFragment.isCallEstablished) { !dragLayout.hasVideo && isSenderMaximized() }
                else false
        )

        handleMirrors()
    }

    //
    // UI FUNCTIONS
    //

    private fun takeRendererSnapshot(channel: String) {
        logCs("CallFragment take renderer snapshot of channel $channel")

        // The !! needs the channel to still have a layout; grabAvatar checks this before calling.
        val renderer = participantLayouts[channel]!!.renderer

        if (participantLayouts[channel]!!.hasVideo) {
            renderer.addFrameListener(
                    CallFragmentTakeRendererSnapshotListener(this, renderer, channel),
                    1.0f)
        }
    }

    //
    // UI CLICK FUNCTIONS
    //

    private fun toggleChat() {
        // Chat does nothing until ICE connects.
        if (!CallContainerFragment.iceConnected) {
            return
        } else {
            updateChatVisibility()
        }
    }

    /**
     * Hiding also moves the stripe to twice the screen height, so it leaves the screen.
     */
    private fun toggleMultipartyStripeVisibility(show: Boolean) {
        requireView().findViewById<HorizontalScrollView>(R.id.call_multiparty_stripe_holder).y = if (show) {
            getStripeY()
        } else {
            requireContext().realScreenSize.y * 2f
        }
        requireView().findViewById<HorizontalScrollView>(R.id.call_multiparty_stripe_holder).beVisibleIf(show)
    }

    /**
     * Only updates the warning text when the connection is bad; callers decide whether the holder
     * fades in or out.
     */
    private fun toggleReconnectionWarning(isConnectionOK: Boolean, isLocalConnection: Boolean) {
        if (!isConnectionOK) requireView().findViewById<TextView>(R.id.call_reconnection_warning).text = getReconnectionText(isLocalConnection)
    }

    /**
     * A new recorder plays a sound and restarts the pulses. The indicator hides only when
     * isRecording, already updated by updateRecordingIds, is false.
     */
    private fun toggleRecordingIndicatorVisibility(addNew: Boolean) {
        logCs("Toggle recording indicator visibility. addNew? $addNew")
        if (addNew) {
            parentFragment.playRecordingSound()
            requireView().findViewById<CallRecordingIndicator>(R.id.call_recording_indicator).resetPulses()
            requireView().findViewById<CallRecordingIndicator>(R.id.call_recording_indicator).fadeIn()
        } else { // no one is recording, hide indicator
            if (!isRecording) {
                requireView().findViewById<CallRecordingIndicator>(R.id.call_recording_indicator).fadeOut()
                requireView().findViewById<TextView>(R.id.call_recording_indicator_description).fadeOut()
            }
        }
    }

    /**
     * Flips the lock locally and sends the new value to the server.
     */
    private fun toggleRoomLock() {
        isRoomLocked = !isRoomLocked
        parentFragment.sendRoomLockChanged(isRoomLocked)
    }

    /**
     * Swaps the maximized stream with the one in the preview (one-to-one) or on the stripe
     * (multiparty). In multiparty it refuses when the local stream is maximized or the maximized
     * channel has no stripe layout.
     */
    private fun toggleSelfie(newMaximizedChannel: String) {
        if (isSenderMaximized() && isMultiparty()) {
            return
        }
        if (isMultiparty() && stripeLayouts[maximizedChannel] == null) {
            return
        }

        logCs("Toggle selfie to $newMaximizedChannel from $maximizedChannel")

        releaseMaximizedRenderer()

        // Flags are read before remapping, because the remap changes which layout sits under each
        // key.
        val newMaximizedLayoutHasVideo = participantLayouts[newMaximizedChannel]?.hasVideo ?: false
        val currentMaximizedLayoutHasVideo = maximizedLayout!!.hasVideo
        val newMaximizedLayoutHasConnection = participantLayouts[newMaximizedChannel]?.hasConnection ?: false
        val currentMaximizedLayoutHasConnection = maximizedLayout!!.hasConnection

        // In a one-to-one call, the old maximized channel moves into dragLayout along with its
        // video and connection flags.
        if (!isMultiparty()) {
            participantLayouts.put(maximizedChannel, dragLayout)
            participantLayouts[maximizedChannel]!!.hasVideo = currentMaximizedLayoutHasVideo
            participantLayouts[maximizedChannel]!!.hasConnection = currentMaximizedLayoutHasConnection
        } else {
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

        // Only the entry under SENDER is marked as holding the local stream.
        for ((key, value) in participantLayouts) {
            value.containsLocalStream = key == SENDER
        }

        // One-to-one background: a maximized local stream, or a remote with video, uses dark. A
        // remote without video uses its color when connected and dark otherwise; nothing changes
        // before the call is established.
        if (!isMultiparty()) {
            if (isSenderMaximized()) {
                setDarkMaximizedBackground()
            } else {
                if (parentFragment.isCallEstablished) {
                    if (maximizedLayout!!.hasVideo) {
                        setDarkMaximizedBackground()
                    } else {
                        val color = if (maximizedLayout!!.hasConnection) participantColors[newMaximizedChannel]!! else getDarkAvatarColor()
                        maximizedLayout!!.findViewById<FrameLayout>(R.id.static_video_percent_layout).background = ColorDrawable(color)
                    }
                }
            }
        }

        // Rebinds every channel's stream to its new layout and swaps scale types.
        updatePreviews()

        getMaximizedRenderer().toggleForceFit(
                if (isSenderMaximized()) false else screenSharingChannels.contains(maximizedChannel))
        getMaximizedRenderer().setFill()

        // After a manual swap, no stripe marker stays visible.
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

    /**
     * Toggles chat. An uninitialized chatView counts as closed, and on tablets the preview is kept
     * inside its bounds.
     */
    private fun updateChatVisibility() {
        if (this::chatView.isInitialized) {
            if (chatView.isVisible) {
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

    /**
     * Dark when the layout has video, has lost connection, or our socket is down; otherwise the
     * channel's color. No color for the channel leaves the background as it is.
     */
    private fun updateMaximizedRendererColor() {
        logCs("CallFragment update maximized renderer color. Channel $maximizedChannel, layout $maximizedLayout")
        if (maximizedLayout != null) {
            val color = if (maximizedLayout!!.hasVideo || !maximizedLayout!!.hasConnection || !isOurConnectionOK) {
                getDarkAvatarColor()
            } else {
                participantColors[maximizedChannel]
            }

            if (color != null) {
                maximizedLayout!!.findViewById<FrameLayout>(R.id.static_video_percent_layout).background = ColorDrawable(color)
            }
        }
    }

    /**
     * Places the indicator and its description a tiny margin below getTopY.
     */
    private fun updateRecordingIndicatorY() {
        val y = getTopY() + resources.getDimension(R.dimen.grv_tiny_margin)
        view!!.findViewById<CallRecordingIndicator>(R.id.call_recording_indicator).animate().y(y)
        view!!.findViewById<TextView>(R.id.call_recording_indicator_description).animate().y(y)
    }

    /**
     * Video, recording and camera-switch buttons are disabled during renegotiation.
     */
    private fun updateVideoButtons(enable: Boolean) {
        view!!.findViewById<ImageView>(R.id.button_disable_video_call).isEnabled = enable
        view!!.findViewById<RelativeLayout>(R.id.controlbar_recording_holder_wrapper).isEnabled = enable
        view!!.findViewById<ImageView>(R.id.controlbar_switch_camera).isEnabled = enable
    }

    fun updateVideoView() {
        // The preview draws as a media overlay above the maximized surface, filling and cropping
        // its box.
        dragRenderer.setZOrderMediaOverlay(true)

        dragRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)

        handleMirrors()

        getMaximizedRenderer().requestLayout()
    }

    private fun waitReceived() {
        // After 500 ms, the existing waiting view is used, or a new one is inflated, and told the
        // socket is connected.
        Handler().postDelayed({
            waitingView = waitingView ?: getWaitingView()
            waitingView!!.socketConnected()
        }, 500)
    }

    /**
     * Hue (partyColor - 1) * 65 mod 360 with 0.5 saturation and lightness, then alpha 183. For
     * example, party 3 gives hue 130 and party 7 gives hue 30. A channel keeps its first color.
     */
    internal fun assignUserColor(channel: String, partyColor: Int) {
        logCs("CallFragment assign user color channel $channel, partyColor $partyColor")
        if (!participantColors.containsKey(channel)) {
            val color = ColorUtils.HSLToColor(floatArrayOf(((partyColor - 1) * 65 % 360).toFloat(), 0.5f, 0.5f))
            participantColors.put(channel, ColorUtils.setAlphaComponent(color, 183))
        }
    }

    /**
     * Called once ICE connects. It starts the timer at 0, hides the top ad and the waiting view,
     * reveals the pro and report controls by call type, shows the avatar placeholder, and shows
     * the stripe if it has layouts and the overlay chat is closed.
     */
    internal fun callConnected() {
        if (parentFragment.isDestroyed) {
            return
        }

        checkKeepScreenOnState()

        updateVideoView()

        updateDuration(0)

        checkCallDurationVisibility()

        hideAd()

        if (parentFragment.isDirectCode && isRoomLocked) {
            moveRoomLockLeft()
        }

        view!!.findViewById<RelativeLayout>(R.id.controlbar_recording_holder_wrapper).beVisibleIf(
                parentFragment.isUserPro() && !parentFragment.isShuffleCall)

        view!!.findViewById<RelativeLayout>(R.id.controlbar_left_holder).beVisibleIf(!parentFragment.isShuffleCall && parentFragment.isOurApp())

        if (parentFragment.isShuffleCall) {
            view!!.findViewById<ImageView>(R.id.controlbar_call_report).alpha = 1f
        }

        updateCodeText()
        setupInterstitialAd()

        if (waitingView != null) {
            waitingView!!.beGone()
        }

        view!!.findViewById<ImageView>(R.id.button_chat).alpha = 1f

        maximizedLayout!!.findViewById<ImageView>(R.id.static_video_placeholder).beVisible()

        if (!isTransparentChatVisible && !stripeLayouts.isEmpty()) {
            view!!.findViewById<HorizontalScrollView>(R.id.call_multiparty_stripe_holder).beVisible()
        }
    }

    /**
     * Stores the code, colors the local party and, for direct codes, starts loading the callee
     * branding.
     */
    internal fun callJoined(partyColor: Int, callCode: String, directCode: String) {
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

    /**
     * Calls with two or fewer participants are left alone. A drop to two hides the stripe and puts
     * the remaining remote into the big view; above two, a remote channel is maximized unless the
     * local stream is.
     */
    internal fun callerLeft(channel: String) {
        logCs("CallFragment caller left $channel, at ${participantChannels.size} participants")
        if (participantChannels.size <= 2) {
            return
        }
        participantChannels.remove(channel)

        if (participantChannels.size == 2) {
            toggleMultipartyStripeVisibility(false)

            if (channel == maximizedChannel) {
                toggleSelfie(nonSenderChannel)
            }

            if (isSenderMaximized()) {
                // performClick goes through the preview's click listener into toggleSelfie, moving
                // the remote stream into the big view.
                dragLayout.findViewById<FrameLayout>(R.id.video_surface_renderer_frame).performClick()
            } else {
                parentFragment.peerController.updateStreamRenderer(SENDER, dragRenderer)
                participantLayouts.put(SENDER, dragLayout)
            }
        }

        if (participantChannels.size > 2) {
            if (!isSenderMaximized()) {
                maximizeStaticLayout(nonSenderChannel)
            }
        } else {
            markMaximizedDraglayout(false)
        }

        view!!.findViewById<LinearLayout>(R.id.call_multiparty_stripe).removeView(stripeLayouts[channel])

        logCs("CallFragment removing participantLayout $channel")
        participantLayouts[channel]?.release()

        participantLayouts.remove(channel)
    }

    internal fun chatMessageReceived(chatMessage: ChatMessage) {
        chatMessages.add(chatMessage)

        chatView.handleMessage(chatMessage)

        if (!isChatVisible()) {
            view!!.findViewById<ImageView>(R.id.button_chat).setImageResource(R.drawable.grv_ic_chat_unread)
            view!!.findViewById<ImageView>(R.id.button_chat_pulse).beVisible()
            view!!.findViewById<ImageView>(R.id.button_chat_pulse).startAnimation(AnimationUtils.loadAnimation(context,
                    R.anim.grv_chat_indicator_pulsing))
        }
    }

    /**
     * The first joined channel that is not SENDER, or "" if none.
     */
    internal val nonSenderChannel: String
        get() = participantChannels.firstOrNull { it != SENDER } ?: ""

    internal val dragRenderer: FitRatioVideoRenderer
        get() = dragLayout.renderer

    internal val localRenderer: FitRatioVideoRenderer?
        get() = getRendererForChannel(SENDER)

    /**
     * A rejoining channel's old layout and renderer are released first. An empty channel then
     * returns. In a one-to-one call with the local stream maximized, the remote is swapped in
     * before the third party arrives.
     */
    internal fun connectedToRoom(params: SignalingParameters) {
        waitingView?.connectedToRoom()

        val channel = params.channel

        participantChannels.remove(channel)
        participantLayouts[channel]?.release()
        participantLayouts.remove(channel)?.let {
            parentFragment.peerController.releasePeerConnectionRenderer(channel, it.renderer)
        }

        "CallFragment connectedToRoom $channel, participants count before ${participantChannels.size}".logCs()

        if (channel.isEmpty()) {
            return
        }

        if (participantChannels.size == 2 && isSenderMaximized()) {
            toggleSelfie(nonSenderChannel)
        }

        participantChannels.add(channel)
        assignUserColor(channel, params.partyOrder)

        // After establishment, the newcomer gets a stripe layout and channels split. Before that,
        // it takes over the "" placeholder.
        if (parentFragment.isCallEstablished) {
            addLayoutToStripe(channel)
            areChannelsSplit = true
        } else {
            fillReceiverChannel(channel)
        }

        // The first remote channel becomes the maximized one before the call is established.
        if (!parentFragment.isCallEstablished && maximizedChannel.isEmpty()) {
            maximizedChannel = channel
            updateMaximizedRendererColor()
        }
    }

    internal fun connectionBroke(id: String) = remoteProblemStarted(id)

    internal fun isChatVisible() = chatView.isVisible

    internal val isKeyboardVisible: Boolean
        get() = getKeyboardHeight() > 0

    /**
     * Hides the preview when video calling is off, then initializes every layout's renderer with
     * the shared EGL context.
     */
    internal fun createFragmentVideoRenderers() {
        if (!parentFragment.peerController.videoCallEnabled) {
            dragLayout.beInvisible()
        }

        participantLayouts.values.forEach {
            it.initialize(requireActivity(), parentFragment, parentFragment.rootEglBase!!.eglBaseContext, parentFragment.peerController.videoCallEnabled)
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
        // && binds tighter than ||, so the waiting view counts only in shuffle calls, and only
        // then is waitingView dereferenced.
        val videoEnabled = participantLayouts.values.any { it.hasVideo } || stripeLayouts.values.any { it.hasVideo }
        val callFrame: FrameLayout? = requireView().findViewById(R.id.call_frame)

        callFrame?.keepScreenOn = videoEnabled || parentFragment.peerController.videoCallEnabled || parentFragment.isShuffleCall && waitingView!!.isVisible
    }

    /**
     * Right-aligns the stripe left of any sidebar. For example, 1080 - 600 - 0 = 480, plus the
     * navigation bar width when fullscreen with the bar on the right.
     */
    fun getStripeX(): Float {
        val context: Context = requireContext()

        val displayWidth: Int = context.metrics.widthPixels
        val stripe: HorizontalScrollView = requireView().findViewById(R.id.call_multiparty_stripe_holder)
        val stripeWidth: Int = stripe.width

        return (displayWidth - stripeWidth).toFloat() - sidebarChatWidth + if (fullscreen && context.navigationBarRight) context.navigationBarSize.x else 0
    }

    /**
     * For example, a screen 2340 tall, a 300 stripe and a 48 margin with 200-pixel buttons give
     * 2340 - 300 - 248 = 1792.
     */
    fun getStripeY(): Float {
        val context: Context = requireContext()

        val displayHeight: Int = context.realScreenSize.y
        val stripeHeight = context.callStripeSize
        // Bottom padding depends on fullscreen mode and chat visibility
        val padding: Float = if (fullscreen && isTabletLandscapeChatVisible) {
            context.navigationBarSize.y.toFloat()
        } else if (!fullscreen) {
            // Height of the bottom buttons plus a margin
            context.biggerMargin + getBottomButtonsHeight()
        } else 0F

        return displayHeight - stripeHeight - padding
    }

    internal val isTabletLandscapeChatVisible: Boolean
        get() {
            return isTabletLandscape() && isChatVisible()
        }

    /**
     * Entering fullscreen fades out the actions, control bar and gradient. Leaving fades them back
     * in unless chat is open; the gradient returns only in full fragment mode. The preview,
     * indicators, countdown and stripe are then repositioned.
     */
    internal fun fullscreenToggled(isFullscreen: Boolean) {
        if (parentFragment.isDestroyed) return

        fullscreen = isFullscreen

        if (isFullscreen) {
            val actionButtonsLayout: RelativeLayout = requireView().findViewById(R.id.actions_layout)
            actionButtonsLayout.fadeOut()
            val controlbarLayout: RelativeLayout = requireView().findViewById(R.id.controlbar_layout)
            controlbarLayout.fadeOut()
            val controlbarGradientView: ImageView = requireView().findViewById(R.id.controlbar_gradient)
            controlbarGradientView.fadeOut()
        } else if (!chatView.isVisible) {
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
        if (stripeHolder.isVisible) {
            stripeHolder.animate()
                    .x(getStripeX())
                    .y(getStripeY())
        }
    }

    /**
     * Parses the result with Gson to store our channel id and the reconnection timeout.
     */
    fun handleGetStatusCallback(message: WebSocketMessage) {
        if (message.error == null && message.result != null) {
            val gson = Gson()
            val getStatusResult = gson.fromJson(message.result.toString(), GetStatusResult::class.java)
            ownChannel = getStatusResult.id
            reconnectionTimeout = getStatusResult.reconnectionTimeout
        } else {
            RuntimeException("CallFragment get status callback ${message.error}").logCs()
        }
    }

    /**
     * On success, the filename is the result followed by ".mp4". On error, the state is derived
     * from the error and listeners are told; the button is redrawn either way.
     */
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
        // A "not recording" error counts as a successful stop and returns to ENABLED; other errors
        // keep ACTIVE.
        if (message.error != null && !message.error.isNotRecording) {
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
    internal fun hideAd(animate: Boolean = true) {
        topAdView?.run {
            if (this.isVisible) {
                pause()

                if (animate) {
                    fadeOut()
                } else {
                    beInvisible()
                }

                // Reverses adLoaded: the shared ad height goes to 0 and the control bar slides
                // back to the top.
                CallContainerFragment.topAdHeight = 0
                dragLayout.recalculatePosition()
                requireView().findViewById<RelativeLayout>(R.id.controlbar_layout).animate().y(0F)
            }
        }
    }

    internal fun handleIsUserPro(isPro: Boolean) {
        // Non-pro users get a top ad attempt. The recording button appears once connected, except
        // in shuffle calls.
        shouldShowTopAd = !isPro

        if (!isPro) {
            tryShowAd()
        }

        if (CallContainerFragment.iceConnected && !parentFragment.isShuffleCall) {
            val recordingIndicatorWrapper: RelativeLayout = requireView().findViewById(R.id.controlbar_recording_holder_wrapper)
            recordingIndicatorWrapper.beVisible()
        }
    }

    fun handleHangupCallback(message: WebSocketMessage) {
        if (message.error == null && message.result != null) {
            // Opens the leave-a-message view with the token from the result, not as an
            // unavailability case.
            setupLeaveAMessage(Gson().fromJson(message.result.toString(), UnavailabilityMessagingTokenResult::class.java).unavailabilityMessagingToken, false)
        } else {
            RuntimeException("CallFragment hangup callback ${message.error}").logCs()
        }
    }

    fun getOlderProtocolVersion(oldest: String, protocolVersion: String): String {
        // An empty oldest value means nothing has been recorded yet, so the given version is
        // returned.
        if (oldest.isEmpty()) {
            return protocolVersion
        }

        val oldestParts = oldest.split(".")
        val versionParts = protocolVersion.split(".")

        // The first differing component decides which version is older
        oldestParts.forEachIndexed { index, part ->
            if (versionParts.size > index) {
                // Components are compared as Strings, and the first unequal pair decides. For
                // example, "1.2" against "1.3" returns "1.2"; equal inputs return protocolVersion.
                if (part < versionParts[index]) {
                    return oldest
                }
                if (part > versionParts[index]) {
                    return protocolVersion
                }
            }
        }

        return protocolVersion
    }

    internal fun getRendererForChannel(channel: String): FitRatioVideoRenderer? {
        return participantLayouts[channel]?.renderer
    }

    fun localCameraToggled(enabled: Boolean) {
        // Turning the camera off hides the whole preview and shows its progress dots instead of
        // the renderer.
        if (!enabled) dragLayout.beInvisible()
        dragRenderer.beVisibleIf(enabled)
        val videoProgressDotsHolder = dragLayout.findViewById<FrameLayout>(R.id.video_progress_dots_holder)
        videoProgressDotsHolder.beGoneIf(enabled)
        updateVideoView()
    }

    /**
     * True only when the overlay chat is the current chat view and it is showing.
     */
    internal val isTransparentChatVisible: Boolean
        get() = chatView == requireView().findViewById<View>(R.id.chat_transparent) && chatView.isVisible

    // region Lifecycle

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The retained instance keeps call state across rotations.
        retainInstance = true
        initVariables()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mAppContext = context.applicationContext
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The root view is stored in holder, which setMenuVisibility uses to tell that views
        // exist.
        holder = inflater.inflate(R.layout.grv_fragment_call, container, false)!!
        parentFragment = getParentFragment() as CallContainerFragment
        // Posting runs handleOrientation after onViewCreated has finished.
        holder?.let { it.post { handleOrientation(true) } }
        // Stores the container width once the view is laid out, for checkCallDurationVisibility.
        holder?.post(CallFragmentOnCreateViewRunnable(holder!!, this))
        return holder!!
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupPaddings()
        setupWaitingView()
        // Saved state signals a rebuild after rotation, which setMenuVisibility handles on its
        // next call.
        if (savedInstanceState != null) isAfterRotate = true
        // Initializes here only if already visible; otherwise setMenuVisibility does it later.
        if (isFragmentVisible) initFragment()
        onRestoreInstanceState(savedInstanceState)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Rebuilds orientation-dependent layout without recreating the fragment.
        handleOrientation(false)
    }

    override fun onDestroy() {
        super.onDestroy()
        waitingView?.stopDots()
    }

    override fun onPause() {
        super.onPause()
        // The preview's progress dots stop while paused.
        if (isFragmentVisible) {
            if (this::dragLayout.isInitialized) {
                dragLayout.findViewById<ProgressDots>(R.id.video_progress_dots).stopProgress()
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saved only once chatView exists.
        if (this::chatView.isInitialized) outState.putBoolean(CHAT_LAYOUT_VISIBILITY, chatView.isVisible)
    }

    // endregion

    fun moveAllCornerItems() {
        // Corner items depend on the preview corner, fullscreen and the sidebar, so all three are
        // moved together.
        moveRecordingOrReportIndicatorX()
        moveMultipartyCountdown()
        updateRecordingIndicatorY()
    }

    internal fun refreshDragLayoutPosition() {
        // If the preview has video, it is shown after the refresh.
        dragLayout.refreshPreviewPosition(dragLayout.isVisible)
        if (dragLayout.hasVideo) {
            dragLayout.beVisible()
        }
    }

    /**
     * The local renderer is released whenever SENDER has a layout. Remote layouts are released
     * only when requested with an empty channel; a non-empty channel releases no remote layout.
     */
    internal fun releaseRenderers(releaseRemoteRenderer: Boolean, channel: String = "") {
        if (participantLayouts[SENDER] != null) {
            "CallFragment releasing local renderer".logCs()
            localRenderer?.release()
        }
        // An empty channel releases every remote renderer
        if (releaseRemoteRenderer && channel.isEmpty()) {
            "CallFragment releasing renderer $channel".logCs()
            for (layout in participantLayouts.values) {
                layout.release()
            }
        }
    }

    // region Socket stuff

    internal fun notifySocketConnectionStatusChanged(isConnectionOK: Boolean) {
        // Runs on the UI thread, and only once a channel has been maximized. It sets every
        // layout's connection flag, colors stripe and maximized backgrounds by state, and updates
        // the chat and warning.
        activity?.runOnUiThread {
            if (isAdded && maximizedChannel.isNotEmpty()) {
                isOurConnectionOK = isConnectionOK
                for (layout in participantLayouts.values) {
                    layout.hasConnection = isConnectionOK
                }
                for ((key, layout) in stripeLayouts) {
                    layout.hasConnection = isConnectionOK
                    val color = if (isConnectionOK) participantColors[key]!! else getDarkAvatarColor()
                    layout.findViewById<FrameLayout>(R.id.static_video_percent_layout).background = ColorDrawable(color)
                }
                // The maximized layout uses the participant color only when connected and it has
                // no video; otherwise dark.
                val maximizedColor = if (isConnectionOK && maximizedLayout?.hasVideo == false) participantColors[maximizedChannel]!! else getDarkAvatarColor()
                maximizedLayout?.findViewById<FrameLayout>(R.id.static_video_percent_layout)?.background = ColorDrawable(maximizedColor)
                maximizedLayout?.hasConnection = isConnectionOK
                // dragLayout is updated unless the local stream is maximized in a one-to-one call.
                if (!isSenderMaximized() || isMultiparty()) dragLayout.hasConnection = isConnectionOK
                chatView.setConnectionStatus(isConnectionOK)
                toggleReconnectionWarning(isConnectionOK, true)
                requireView().findViewById<RelativeLayout>(R.id.call_reconnection_warning_holder).fadeInIf(!isConnectionOK)
            }
        }
    }

    internal fun onMedia(message: WebSocketMessage) {
        // receiving true ends the problem; anything else, including null, starts one.
        if (message.receiving == true) remoteProblemStopped(message.id!!) else remoteProblemStarted(message.id!!)
    }

    internal fun onRenegotiationStarted(channel: String) {
        updateVideoButtons(false)
    }

    internal fun onRenegotiationEnded(channel: String) {
        updateVideoButtons(true)
    }

    internal fun onTalking(id: String) {
        // Follows the active talker only while auto-switching is enabled.
        if (autoSwitchTalkingIsEnabled) maximizeStaticLayout(id)
    }

    internal fun reconnected(id: String) {
        remoteProblemStopped(id)
    }

    /**
     * A missing time hides the countdown. A time arriving while one is already shown or ticking is
     * ignored; otherwise it shows the starting value, and updateDuration starts the ticks.
     */
    internal fun onCallTimeoutChanged(message: WebSocketMessage) {
        if (message.time == null) {
            requireView().findViewById<TextView>(R.id.multiparty_countdown).fadeOut()
            multipartyCountdownStatus = MultipartyCountdown.HIDDEN
        } else {
            if (multipartyCountdownStatus != MultipartyCountdown.HIDDEN) return
            multipartyCountdownStatus = MultipartyCountdown.SHOWN
            multipartyCountdownSeconds = message.time!! / 1000

            requireView().findViewById<TextView>(R.id.multiparty_countdown).text = Html.fromHtml(String.format(getString(R.string.grv_peer_to_peer_countdown), multipartyCountdownSeconds.formatTime()))
            requireView().findViewById<TextView>(R.id.multiparty_countdown).x = getMultipartyCountdownX()
            requireView().findViewById<TextView>(R.id.multiparty_countdown).fadeIn()
        }
    }

    /**
     * Locked: the code fades out and the lock slides to where the share button was once share has
     * faded. Unlocked: code and share return and the lock moves to share's right edge in
     * left-to-right layouts, or to 0 otherwise.
     */
    internal fun onRoomLockChanged(locked: Boolean) {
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
                val xPos = if (it.context.isLTRLayout) {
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
        if (!participantChannels.contains(channel)) return
        // Without multiparty or recording, every remote update goes to the single remote channel's
        // layout.
        val layoutChannel = if (isMultipartyOrRecording()) channel else nonSenderChannel
        participantLayouts[layoutChannel]?.hasVideo = hasVideo
        stripeLayouts[layoutChannel]?.hasVideo = hasVideo
        streamsChanged()
        // A stream that gains video triggers an avatar snapshot for that layout.
        if (hasVideo) grabAvatar(layoutChannel)
        if (channel == maximizedChannel && !isSenderMaximized()) {
            maximizedLayout!!.hasVideo = hasVideo
        }
        if (isMultiparty()) {
            // wasInitialAddedOnStripe is never reset here, so this runs at most once per fragment
            // instance.
            if (!wasInitialAddedOnStripe) {
                // The first remote participant is moved onto the stripe once
                val nonSender = nonSenderChannel
                val hadVideo = participantLayouts[nonSender]?.hasVideo ?: false
                addLayoutToStripe(nonSender)
                stripeLayouts[nonSender]!!.hasVideo = hadVideo
                parentFragment.peerController.updateStreamRenderer(nonSender, stripeLayouts[nonSender]!!.renderer, true)
                stripeLayouts[nonSender]!!.toggleMutedIconVisibility(isMultiparty() && muteStates[nonSender] == true)
                val markerView = stripeLayouts[nonSender]!!.findViewById<ImageView>(R.id.static_video_maximized_marker)
                updateActiveFrameForVideoMaximizedMarker(markerView)
                markerView.beVisible()
                (stripeLayouts[nonSender] as StaticLayout).stopProgressDots()
                wasInitialAddedOnStripe = true
                getMaximizedRenderer().toggleForceFit(screenSharingChannels.contains(nonSender))
            } else if (layoutChannel == maximizedChannel) {
                // If the channel's stripe layout is the one registered in participantLayouts, the
                // maximized layout gets the stream; otherwise the stripe layout does.
                val layout: CallLayout? = if (stripeLayouts[channel] == participantLayouts[channel]) maximizedLayout else stripeLayouts[channel]
                parentFragment.peerController.updateStreamRenderer(channel, layout!!.renderer, true)
            }
        }
        if (isMultiparty() && stripeLayouts[layoutChannel] is StaticLayout) {
            (stripeLayouts[layoutChannel] as StaticLayout).stopProgressDots()
        }
        // Keeps the maximized background consistent with the new video flag.
        if (layoutChannel == maximizedChannel) updateMaximizedRendererColor()
    }

    // endregion

    internal fun setInterstitialAd(interstitialAd: InterstitialAd?) {
        this.interstitialAd = interstitialAd
    }

    /**
     * Reverses goToChat: the keyboard and chat hide, sidebar width goes to 0, the tablet renderers
     * return to fill unless screen sharing, the phone stripe reappears in multiparty, and the
     * control bar, gradient and buttons are restored.
     */
    internal fun returnFromChat() {
        logCs("CallFragment returnFromChat")
        parentFragment.showSystemUi()
        activity?.hideKeyboard()
        chatView.beGone()
        parentFragment.checkProximitySensor()
        updateSidebarChatWidth(0)

        if (isTabletLandscape()) {
            view!!.findViewById<View>(R.id.chat_sidebar).layoutParams.width = 0
            maximizedLayout!!.layoutParams.width = context!!.usableScreenSize.x
            dragLayout.requestLayout()
            if (!screenSharingChannels.contains(maximizedChannel)) {
                dragRenderer.toggleForceFit(false)
                getMaximizedRenderer().toggleForceFit(false)
            }
            getMaximizedRenderer().requestLayout()

            if (view!!.findViewById<HorizontalScrollView>(R.id.call_multiparty_stripe_holder).isVisible) {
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

        // Removes the last layout listener registered by goToChat, so it stops resizing.
        view!!.findViewById<RecyclerListView>(R.id.chat_messages).viewTreeObserver.removeOnGlobalLayoutListener(chatLayoutListener)

        // The inner frame stops catching taps once the keyboard is gone.
        view!!.findViewById<FrameLayout>(R.id.call_inner_frame).setClickable(false)

        // The report button returns only for visible, connected shuffle calls.
        if (parentFragment.isShuffleCall && isFragmentVisible && CallContainerFragment.iceConnected) {
            view!!.findViewById<ImageView>(R.id.controlbar_call_report).fadeIn()
        }
    }

    internal inner class RemoteProblemStartedTask(val id: String) : Runnable {
        override fun run() {
            // Runs after a delay, so a remote drop that has already recovered shows no warning.
            if (!isAdded || !disconnectedIds.contains(id)) {
                return
            }

            // The warning appears only if the id is still in disconnectedIds after the delay;
            // recovered ids were removed by remoteProblemStopped.
            participantLayouts[id]?.hasConnection = false
            stripeLayouts[id]?.hasConnection = false

            toggleReconnectionWarning(false, false)
            view?.findViewById<RelativeLayout>(R.id.call_reconnection_warning_holder)?.fadeIn()

            dragLayout.hasConnection = false

            if (!isMultiparty()) {
                chatView.setConnectionStatus(false)
            }
        }
    }

    internal fun remoteProblemStarted(id: String) {
        if (isAdded && CallContainerFragment.iceConnected) {
            // The id is recorded only while attached and ICE is connected. The delayed task is
            // posted regardless, but it does nothing unless the id is in the set.
            disconnectedIds.add(id)
        }

        // Callers include the peer connection's thread, which has no looper, so the task is posted
        // to the main one.
        Handler(Looper.getMainLooper()).postDelayed(RemoteProblemStartedTask(id), 1000)
    }

    /**
     * Runs on the UI thread: clears the id, marks its layouts connected and restores their colors
     * when they have no video. The warning and preview connection return only when no disconnected
     * ids remain.
     */
    internal fun remoteProblemStopped(id: String) {
        activity?.runOnUiThread {
            if (isAdded && CallContainerFragment.iceConnected) {
                disconnectedIds.remove(id)

                participantLayouts[id]?.hasConnection = true
                val color = participantColors[id]

                if (participantLayouts[id] == maximizedLayout) {
                    if (maximizedLayout != null && !maximizedLayout!!.hasVideo) {
                        color?.let { ColorDrawable(it) }?.let { participantLayouts[id]?.findViewById<FrameLayout>(R.id.static_video_percent_layout)?.background = it }
                    }
                }

                stripeLayouts[id]?.hasConnection = true

                participantColors[id]?.let { ColorDrawable(it) }?.let { stripeLayouts[id]?.findViewById<FrameLayout>(R.id.static_video_percent_layout)?.background = it }

                if (disconnectedIds.isEmpty()) {
                    toggleReconnectionWarning(true, false)
                    view!!.findViewById<RelativeLayout>(R.id.call_reconnection_warning_holder)?.fadeOut()
                    dragLayout?.hasConnection = true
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

    /**
     * Branding is loaded off the main thread by a runnable.
     */
    internal fun setupCalleeBranding(username: String) {
        logCs("CallFragment setup callee branding")
        Thread(CallFragmentSetupCalleeBrandingRunnable(this, username)).start()
    }

    /**
     * Without a usable token, a live parent or the stub, the call disconnects. Otherwise the stub
     * is inflated once, the local renderer is released and the preview hidden.
     */
    internal fun setupLeaveAMessage(token: String?, isUnavailable: Boolean) {
        logCs("CallFragment setupLeaveAMessage")
        if (token == null || token.isEmpty() || parentFragment.isDestroyed || view!!.findViewById<ViewStub>(R.id.leave_message_stub) == null) {
            parentFragment.disconnectWithoutBackgrounding()
            return
        }

        parentFragment.removeUiFlags()
        view!!.findViewById<ViewStub>(R.id.leave_message_stub).inflate()
        view!!.findViewById<LeaveAMessageView>(R.id.leave_message).setParentFragment(parentFragment)
        view!!.findViewById<LeaveAMessageView>(R.id.leave_message).updateCalleeName(parentFragment.getCallConnectionParameters()?.directCode, isUnavailable)
        view!!.findViewById<LeaveAMessageView>(R.id.leave_message).token = token
        parentFragment.scheduleEndSound()
        localRenderer?.release()

        dragLayout.beInvisible()
    }

    internal fun setReconnectionTimeout(reconnectionTimeout: Int) {
        this.reconnectionTimeout = reconnectionTimeout
    }

    internal fun ringingReceived() {
        // Tells the waiting view that ringing started and plays the parent's media player if it
        // has one.
        waitingView!!.ringingStarted()

        parentFragment.getMediaPlayer()?.start()
    }

    internal fun sendChatMessage(chatMessage: ChatMessage) {
        // Sent messages join the local history so replays after rotation include them.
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
     * The overlay uses FrameLayout params and the sidebar RelativeLayout params. A layout is
     * requested only when the margin changes, so the goToChat listener that calls this does not
     * trigger endless passes.
     */
    internal fun setBottomChatMargin() {
        if (chatView == view!!.findViewById<View>(R.id.chat_transparent)) {
            val previousMargin = (chatView.layoutParams as FrameLayout.LayoutParams).bottomMargin
            (chatView.layoutParams as FrameLayout.LayoutParams).bottomMargin = getChatBottomMargin()
            // Skipping an unchanged margin avoids another layout request.
            if (previousMargin != (chatView.layoutParams as FrameLayout.LayoutParams).bottomMargin) {
                chatView.requestLayout()
            }
        } else {
            val previousMargin = (chatView.layoutParams as RelativeLayout.LayoutParams).bottomMargin
            (chatView.layoutParams as RelativeLayout.LayoutParams).bottomMargin = if (isKeyboardVisible) {
                getChatBottomMargin()
            } else {
                // The sidebar without a keyboard keeps just the navigation bar height at the
                // bottom.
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

        // A rebuilt view after rotation counts as visible even before this call reports it.
        isFragmentVisible = menuVisible || isAfterRotate

        // Views must exist; otherwise onViewCreated handles initialization. Becoming hidden
        // releases every renderer.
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

    internal fun showDragLayout() {
        dragLayout.beVisible()
        // Showing the preview also queues a snapshot for the local avatar.
        grabAvatar(SENDER)
    }

    internal fun showOutdatedVersionDialog() {
        // The dialog needs the activity's window, so it is built from the activity context.
        OutdatedProtocolVersionDialog(requireActivity(), { result ->
            when (result) {
                // BUTTON_POSITIVE (update) opens the store and then disconnects, and any other
                // result goes to the debug listener.
                DialogInterface.BUTTON_POSITIVE -> {
                    // Opens the store listing and then disconnects without backgrounding.
                    goToPlaystore()
                    parentFragment.disconnectWithoutBackgrounding()
                }
                else -> CallContainerFragment.debugListener?.notifyOutdatedProtocol(result)
            }
        })
    }

    /**
     * Inflates the hints once, shifts three hint views down by the status bar height, hides the
     * waiting view, and closes the hints on tap or after SHUFFLE_HINTS_HIDE_DELAY.
     */
    internal fun showShuffleHints() {
        logCs("CallFragment show shuffle hints")
        requireView().findViewById<ViewStub>(R.id.shuffle_hints_stub).inflate()
        val margin = context!!.statusBarHeight
        requireView().findViewById<ImageView>(R.id.shuffle_hints_report_user).apply { y += margin }
        requireView().findViewById<ImageView>(R.id.shuffle_hints_top_arrow).apply { y += margin }
        requireView().findViewById<ImageView>(R.id.shuffle_hints_top_text).apply { y += margin }
        requireView().findViewById<ShuffleWaitingView>(R.id.shuffle_waiting_view)?.beGone()
        requireView().findViewById<RelativeLayout>(R.id.shuffle_hints_holder)
                ?.setOnClickListener {
                    hideShuffleHints()
                }

        shuffleHintsHandler.postDelayed({ hideShuffleHints() }, SHUFFLE_HINTS_HIDE_DELAY)
    }

    internal fun toggleCameraState() {
        // While video is off and audio goes to the earpiece, the speaker is toggled before the
        // camera change.
        if (!parentFragment.peerController.videoCallEnabled && parentFragment.peerController.currentAudioDevice() == AppRTCAudioManager.AudioDevice.EARPIECE) {
            parentFragment.peerController.toggleSpeaker()
        }
        parentFragment.wasLocalCameraToggled = true

        parentFragment.resetTimer()
        parentFragment.onClickDisableVideo()
        checkKeepScreenOnState()
    }

    internal fun toggleDisableVideo() {
        // Turning video off in a one-to-one call with the local stream maximized first puts the
        // remote stream in the big view. Unless recording, the sender layout is then released or
        // initialized, and turning video on queues an avatar grab.
        val isEnabled = parentFragment.peerController.videoCallEnabled
        if (isEnabled && isSenderMaximized() && !isMultiparty()) {
            toggleSelfie(nonSenderChannel)
        }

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
                // The camera flag is stored before mirrors are updated.
                parentFragment.isFrontCamera = isFrontCamera
                // The mirrors follow the new camera; the lambda moves this to the UI thread.
                CallFragmentToggleFrontRearCameraLambda(this@CallFragment)()
            }

            override fun onCameraSwitchError(errorDescription: String?) {

            }
        })

        parentFragment.resetTimer()
    }

    internal fun toggleMute() {
        // The parent receives the audio state from before the toggle; muteStates then stores the
        // state after it.
        parentFragment.setMuteState(parentFragment.peerController.audioEnabled)
        parentFragment.peerController.toggleAudio()

        parentFragment.resetTimer()
        muteStates[SENDER] = !parentFragment.peerController.audioEnabled
        checkDragLayoutMuteState()
    }

    fun toggleSDKRecording(enable: Boolean, recordingLayout: Int) {
        // A recordingLayout of 0 selects FOCUSING and any other value TILED. A request acts only
        // when the current state allows it.
        val layout = if (recordingLayout == 0) FOCUSING else TILED

        if (enable && recordingButtonState == Recording.ENABLED) {
            recordingClicked(layout)
        } else if (!enable && recordingButtonState == Recording.ACTIVE) {
            recordingClicked(layout)
        }
    }

    internal fun updateDuration(seconds: Int) {
        val timeString = seconds.formatTime()

        requireView().findViewById<TextView>(R.id.controlbar_call_duration)?.text = timeString

        // The first duration update after the countdown is shown starts its ticking.
        if (multipartyCountdownStatus == MultipartyCountdown.SHOWN) {
            startMultipartyCountdown()
        }
    }

    internal fun updateFitting(message: WebSocketMessage) {
        var channel = message.channel!!
        // In a one-to-one call, the message's channel maps to the remote channel.
        if (!isMultiparty()) channel = nonSenderChannel

        // "fit" forces the channel's renderer to fit; any other mode removes the channel and
        // resets both renderers to fill.
        if (message.mode == "fit") {
            screenSharingChannels.add(channel)
            getRendererForChannel(channel)?.toggleForceFit(true)
        } else {
            screenSharingChannels.remove(channel)
            dragRenderer.toggleForceFit(false)
            getMaximizedRenderer().toggleForceFit(false)
        }

        // The SENDER peer connection's SDP observer is flagged that the stream changed.
        parentFragment.peerController.getPeerConnection(SENDER)?.sdpObserver?.streamChanged = true
    }

    internal fun updateMuteState(message: WebSocketMessage) {
        // In a one-to-one call, the message's channel is replaced with the remote channel; the !!
        // fields must be present.
        val channel = if (isMultiparty()) message.channel!! else nonSenderChannel
        val isMuted = message.muted!!
        muteStates[channel] = isMuted

        // Muted icons are only shown in multiparty
        participantLayouts[channel]?.toggleMutedIconVisibility(isMultiparty() && isMuted)
        stripeLayouts[channel]?.toggleMutedIconVisibility(isMultiparty() && isMuted)

        checkDragLayoutMuteState()
    }

    /**
     * Rebinds every channel's stream to its current renderer, refreshes mute icons, and swaps
     * orientation and force fit between the preview and maximized renderers, since their streams
     * have just been exchanged.
     */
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
        waitingView?.beGoneIf(parentFragment.isCallEstablished
                || (maximizedLayout!!.hasVideo))

        // Swap scale types and force fit between the drag and maximized renderers
        val isDragForceFit = dragRenderer.forceFit
        val isMaximizedForceFit = getMaximizedRenderer().forceFit

        val temp = dragRenderer.streamOrientation
        dragRenderer.updateScaleType(getMaximizedRenderer().streamOrientation)
        getMaximizedRenderer().updateScaleType(temp)

        getMaximizedRenderer().toggleForceFit(isDragForceFit)
        dragRenderer.toggleForceFit(isMaximizedForceFit)
    }

    /**
     * Redraws the button: opaque unless disabled or over quota, a square while ACTIVE and a circle
     * otherwise, pulsing while IN_PROGRESS.
     */
    fun updateRecordingButtonState() {
        logCs("Updating recording button state to $recordingButtonState")
        requireView().findViewById<RelativeLayout>(R.id.controlbar_recording_holder_wrapper).beOpaqueIf(!isRecordingButtonDisabled())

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

    /**
     * Null is ignored. A longer array than before counts as a new recorder, so [] followed by [a]
     * plays the sound; any active recording sets channel splitting.
     */
    fun updateRecordingIds(ids: Array<String>?) {
        if (ids == null) return

        isRecording = ids!!.isNotEmpty()

        toggleRecordingIndicatorVisibility(ids!!.size > recordingIds.size)

        recordingIds = ids!!

        if (isRecording) {
            areChannelsSplit = true
        }

        handleRecordingStateChange()
    }

    fun updateRecordingSpaceState(state: String?) {
        if (state == "full") {
            // A "full" state puts the button in over-quota mode.
            recordingButtonState = Recording.OVER_QUOTA
            updateRecordingButtonState()
        }
    }

    internal fun updateSidebarChatWidth(width: Int) {
        // The drag layout and this fragment keep the same sidebar width.
        dragLayout.sidebarChatWidth = width
        sidebarChatWidth = width
    }

    /**
     * Stores the code, colors the local party, tries the top ad and marks the socket connected on
     * the waiting view.
     */
    internal fun waitingReceived(partyColor: Int, callCode: String) {
        this.callCode = callCode
        assignUserColor(SENDER, partyColor)

        tryShowAd()
        waitReceived()
    }
}
