package com.galrinex.sdk.fragments

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.os.Handler
import android.view.View
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.galrinex.sdk.R
import com.galrinex.sdk.extensions.beGoneIf
import com.galrinex.sdk.extensions.beVisible
import com.galrinex.sdk.extensions.isGone
import com.galrinex.sdk.extensions.logCs
import com.galrinex.sdk.extensions.navigationBarHeight
import com.galrinex.sdk.extensions.navigationBarRight
import com.galrinex.sdk.extensions.navigationBarSize
import com.galrinex.sdk.extensions.portrait
import com.galrinex.sdk.extensions.smallScreen
import com.galrinex.sdk.extensions.smallerScreens
import com.galrinex.sdk.extensions.statusBarHeight
import com.galrinex.sdk.model.ChatAvatar
import com.galrinex.sdk.model.ChatMessage
import com.galrinex.sdk.model.SENDER
import com.galrinex.sdk.ui.CallContainerFragment
import com.galrinex.sdk.ui.CallLayout
import com.galrinex.sdk.ui.ChatView
import com.galrinex.sdk.ui.DragLayout
import com.galrinex.sdk.ui.ProgressDots
import com.galrinex.sdk.ui.StaticLayout
import com.galrinex.sdk.ui.WaitingView

class CallFragment : Fragment() {

    enum class MultipartyCountdown { HIDDEN, SHOWN, TICKING }

    companion object {
        // this flag determines whether chat and content channels have their sound mixed
        var areChannelsSplit = false

        var isRecording = false

        var participantLayouts: MutableMap<String, CallLayout> = HashMap()
        var stripeLayouts: MutableMap<String, CallLayout> = HashMap()

        // which channel is currently on receiver
        var receiverPeerConnectionChannel: String = SENDER

        /**
         * Counts every key, including an empty-string placeholder, so two entries (such as sender
         * plus one peer) is not multiparty and three or more is.
         */
        val isMultiparty: Boolean
            get() = (participantLayouts.keys.size > 2)
    }

    private val RECORDING_INDICATOR_FADEOUT_DELAY: Long = 3000L

    private val SHUFFLE_HINTS_HIDE_DELAY: Long = 10000L
    private val AVATAR_GRAB_DELAY: Long = 2000L

    private var mAppContext: Context? = null

    internal var containerWidth: Int = 0

    private var maximizedLayout: StaticLayout? = null

    internal lateinit var chatView: ChatView
    internal var disconnectedIds = HashSet<String>()
    private var calleeBackgroundUrl = ""

    enum class Recording { DISABLED, ENABLED, IN_PROGRESS, ACTIVE, OVER_QUOTA }

    private val CHAT_LAYOUT_VISIBILITY = "com.galrinex.sdk.fragments.CallFragment.CHAT_LAYOUT_VISIBILITY"

    internal var isFragmentVisible = false

    private var shuffleHintsHandler = Handler()

    internal lateinit var parentFragment: CallContainerFragment

    internal lateinit var dragLayout: DragLayout

    private var holder: View? = null

    private var maximizedChannel = ""

    private var sidebarChatWidth = 0

    private var topAdView: AdView? = null

    private var interstitialAd: InterstitialAd? = null

    private var shouldShowTopAd = false

    private var isAdLoading: Boolean = false

    private var chatLayoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null

    private var fullscreen = false

    private var isAfterRotate = false

    private var isChatDisabled = false

    private var isRoomLocked = false

    private var multipartyCountdownSeconds = 0

    private var waInitialAddedOnStripe = false

    private var waitingView: WaitingView? = null

    private var wasChatBottomMarginSet = false

    private var chatMessages = ArrayList<ChatMessage>()

    private var participantAvatars = HashMap<String, ChatAvatar>()

    private var participantColors = HashMap<String, Int>()

    private var callCode = ""

    private var ownChannel = ""

    private var reconnectionTimeout = 50

    private var recordingButtonState = Recording.ENABLED

    private var recordingIds = arrayOf<String>()

    private var participantChannels = ArrayList<String>()

    private var screenSharingChannels = ArrayList<String>()

    private var muteStates = HashMap<String, Boolean>()

    private var multipartyCountdownStatus = MultipartyCountdown.HIDDEN

    private var isOurConnectionOK = true

    private var autoSwitchTalkingIsEnabled = true

    private fun adLoaded() {
        // Height is 0 when there is no ad view; the control bar is then moved back to the top.
        CallContainerFragment.topAdHeight = topAdView?.height ?: 0

        dragLayout.recalculatePosition()
        requireView().findViewById<RelativeLayout>(R.id.controlbar_layout).animate()
                .y(CallContainerFragment.topAdHeight.toFloat())
    }

    private fun addLayoutToStripe(channel: String) {
        logCs("CallFragment adding layout to stripe, channel $channel")

        activity?.let { fragmentActivity ->
            val view = fragmentActivity.layoutInflater.inflate(
                    R.layout.grv_static_renderer_layout,
                    requireView().findViewById(R.id.call_multiparty_stripe),
                    false)

            val item = view as CallLayout
            (item as StaticLayout).setIsOnStripe()

            val holder = requireView().findViewById<HorizontalScrollView>(R.id.call_multiparty_stripe_holder)

            holder.findViewById<LinearLayout>(R.id.call_multiparty_stripe).addView(item)

            holder.findViewById<LinearLayout>(R.id.call_multiparty_stripe).viewTreeObserver
                    .addOnGlobalLayoutListener(StripeLayoutListener(holder, item, this, channel))

            // add layout to participantLayouts
            logCs("CallFragment filling participantLayout $channel with $item")
            // Stripe layouts are registered in both maps, so stripeLayouts stays a subset of
            // participantLayouts.
            participantLayouts[channel] = item
            stripeLayouts[channel] = item
            item.initialize(fragmentActivity, parentFragment, parentFragment.rootEglBase!!.eglBaseContext, false)
            item.setOnClickListener(StripeClickListener(fragmentActivity, this, channel))
            // The muted icon is shown only in multiparty.
            item.toggleMutedIconVisibility(isMultiparty && (muteStates[channel] == true))
            item.findViewById<StaticLayout>(R.id.static_video_percent_layout)!!.let {
                val backgroundColor = when (it.hasConnection) {
                    // A connected layout needs an entry in participantColors for this channel,
                    // otherwise !! throws.
                    true -> participantColors[channel]!!
                    false -> darkAvatarColor
                }

                item.findViewById<FrameLayout>(R.id.static_video_percent_layout).background = ColorDrawable(backgroundColor)
                // The colour starts fully transparent.
                item.findViewById<FrameLayout>(R.id.static_video_percent_layout).background.alpha = 0
                item.findViewById<ProgressDots>(R.id.static_video_progress_dots).startProgress()
            }
        }
    }

    internal fun checkCallDurationVisibility() {
        // Below 1500 px of container width the call duration is hidden.
        val hideCallDuration = containerWidth < 1500

        requireView().findViewById<TextView>(R.id.controlbar_call_duration)?.apply {
            beGoneIf(!CallContainerFragment.iceConnected || hideCallDuration
                    || (this@CallFragment.context!!.smallerScreens && this@CallFragment.context!!.portrait))
        }
    }

    private fun checkDragLayoutMuteState() {
        var isCalled = false
        participantLayouts.forEach {
            (channel, layout) ->
            if (isMultiparty && muteStates[SENDER] == true) {
                dragLayout.toggleMutedIconVisibility(true)
                isCalled = true
            }
            // Otherwise it mirrors the mute state of the channel whose layout it is; isCalled
            // makes only the first decision apply.
            if (layout == dragLayout && !isCalled) {
                dragLayout.toggleMutedIconVisibility(muteStates[channel] == true)
                isCalled = true
            }
        }

        // No matching channel means the drag layout shows no muted icon.
        if (!isCalled) {
            dragLayout.toggleMutedIconVisibility(false)
        }
    }

    private fun checkShouldShowTopAd(): Boolean {
        // A top ad is shown only before ICE connects, outside small-screen landscape, outside
        // direct-code calls, and while the shuffle hints holder is gone or absent.
        if (shouldShowTopAd && !parentFragment.isDestroyed && !CallContainerFragment.iceConnected
                && !(!context!!.portrait && context!!.smallScreen) && !parentFragment.isDirectCode
                && !(requireView().findViewById<RelativeLayout>(R.id.shuffle_hints_holder)?.isGone == false)) {
            return true
        }
        return false
    }

    private fun createAd() {
        if (!parentFragment.isOurApp) {
            return
        }

        // This local shadows the field of the same name.
        val shouldShowTopAd = checkShouldShowTopAd()
        // isAdLoading stops repeated calls from starting a second load while one is pending; only
        // onAdLoaded clears it.
        if (!shouldShowTopAd || isAdLoading) {
            return
        }

        // The previous banner is destroyed and detached before a new one is added, so at most one
        // sits in top_ad_holder.
        topAdView?.destroy()
        holder!!.findViewById<FrameLayout>(R.id.top_ad_holder).removeView(topAdView)

        isAdLoading = true

        val layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT)

        // With the navigation bar on the right, the margin keeps the banner clear of it.
        if (context!!.navigationBarRight) {
            layoutParams.rightMargin = context!!.navigationBarSize.x
        }

        val adView = AdView(context)
        adView.beVisible()
        adView.adSize = AdSize.SMART_BANNER
        adView.adUnitId = getString(if (CallContainerFragment.isGalrinexApp) R.string.grv_top_ad_unit_id else R.string.grv_top_ad_unit_id_shuffle)
        // Places the banner just below the status bar.
        adView.y = adView.context.statusBarHeight.toFloat()
        adView.layoutParams = layoutParams

        holder!!.findViewById<FrameLayout>(R.id.top_ad_holder).addView(adView)

        adView.loadAd(AdRequest.Builder().build())
        topAdView = adView

        adView.adListener = object : AdListener() {
            override fun onAdLoaded() {
                super.onAdLoaded()

                // The load can finish after the fragment is detached or the ad replaced, so the
                // callback then does nothing.
                if (parentFragment.isDestroyed || context == null || !isAdded || topAdView == null) {
                    return
                }

                isAdLoading = false
                // Conditions are checked again because they may have changed while the ad was
                // loading.
                if (checkShouldShowTopAd()) {
                    adLoaded()
                } else {
                    hideAd()
                }
            }
        }
    }

    private fun fillReceiverChannel(channel: String) {
        // reversed() iterates over a copy of the keys, so removing and inserting entries inside
        // the loop does not disturb the iteration.
        participantLayouts.keys.reversed().forEach {
            enteredChannel ->
            if (enteredChannel.isEmpty()) {
                logCs("CallFragment filling receiver participant channel $channel")
                val item = participantLayouts.remove("")
                participantLayouts[channel] = item!!
            }
        }
    }

    private fun getBottomButtonsHeight(): Float {
        return if (parentFragment.isFullFragmentMode) {
            // In full fragment mode the buttons sit above the navigation bar, so its height is
            // added.
            requireView().findViewById<RelativeLayout>(R.id.buttons_call_layout).height.toFloat() + context!!.navigationBarHeight
        } else {
            requireView().findViewById<RelativeLayout>(R.id.buttons_call_layout).height.toFloat()
        }
    }

}
