package com.galrinex.sdk.fragments

import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.galrinex.sdk.R
import com.galrinex.sdk.extensions.activityMargin
import com.galrinex.sdk.extensions.beInvisible
import com.galrinex.sdk.extensions.beVisible
import com.galrinex.sdk.extensions.beVisibleIf
import com.galrinex.sdk.extensions.fadeInIf
import com.galrinex.sdk.extensions.isVisible
import com.galrinex.sdk.extensions.logCs
import com.galrinex.sdk.extensions.orientationInt
import com.galrinex.sdk.extensions.realScreenSize
import com.galrinex.sdk.extensions.tinyMargin
import com.galrinex.sdk.extensions.toast
import com.galrinex.sdk.model.SENDER
import com.galrinex.sdk.ui.CallContainerFragment
import com.galrinex.sdk.ui.CallLayout
import com.galrinex.sdk.ui.CallRecordingIndicator
import com.galrinex.sdk.ui.DragLayout
import com.galrinex.sdk.ui.StaticLayout

class CallFragment : Fragment() {

    companion object {
        /**
         * These maps live in the companion object, so all CallFragment instances share them and
         * they outlive any single instance.
         */
        private var participantLayouts: MutableMap<String, CallLayout> = HashMap() // Stores references to CallLayouts
        private var stripeLayouts: MutableMap<String, CallLayout> = HashMap()
    }

    private lateinit var dragLayout: DragLayout
    private lateinit var parentFragment: CallContainerFragment
    private var maximizedLayout: StaticLayout? = null
    private var maximizedChannel = ""
    private var interstitialAd: InterstitialAd? = null
    private var calleeBackgroundUrl: String? = null
    private var isOurConnectionOK = false
    private val CHAT_LAYOUT_VISIBILITY = "chat_layout_visibility"
    private var disconnectedIds = HashSet<String>()

    private var autoSwitchTalkingIsEnabled = false // Turned off when the user picks the maximized stream manually
    private var recordingButtonState = Recording.DISABLED
    private var screenSharingChannels = ArrayList<String>()

    private fun maximizeStaticLayout(channel: String, isClickEvent: Boolean = false) {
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

        // The warning is changed only while our own connection is OK. Otherwise it is left as it
        // was.
        if (isOurConnectionOK) {
            requireView().findViewById<RelativeLayout>(R.id.call_reconnection_warning_holder)
                .fadeInIf(disconnectedIds.contains(channel))
        }

        // SENDER is reset to its drag layout first. If channel is SENDER, the maximized layout
        // below replaces this entry.
        participantLayouts[SENDER] = dragLayout

        // prevChannel must be captured here: releaseMaximizedRenderer() detaches the renderer from
        // the channel in maximizedChannel, so maximizedChannel may only be reassigned after that
        // call.
        val prevChannel = maximizedChannel
        releaseMaximizedRenderer()

        parentFragment.peerController.updateStreamRenderer(channel, getMaximizedRenderer(), true)
        maximizedChannel = channel

        // Take the video and connection state from the stripe layout of that channel
        maximizedLayout?.let { layout ->
            participantLayouts[channel] = layout
            // SENDER normally has no stripe entry, so nothing is copied for it and the maximized
            // layout keeps its previous video and connection flags.
            stripeLayouts[channel]?.apply {
                layout.setHasVideo(hasVideo)
                layout.hasConnection = hasConnection
            }
            layout.setContainsLocalStream(false)
        }

        updateMaximizedRendererColor()
        // The previous channel gets its own small layout back, so each channel maps to exactly one
        // CallLayout.
        if (prevChannel.isNotEmpty()) {
            participantLayouts[prevChannel] =
                if (prevChannel == SENDER) dragLayout else stripeLayouts[prevChannel]!!
        }

        handleMirrors()

        // In order to highlight in static layout which stream is maximized
        setActiveMarkFrameInStripeLayout(channel)

        markMaximizedDraglayout(false)
        // Screen-sharing streams are forced to fit, so the shared content is not cropped.
        getMaximizedRenderer().toggleForceFit(screenSharingChannels.contains(maximizedChannel))
    }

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
        // A detached fragment has no context. The context!! calls below depend on this early
        // return.
        if (context == null) {
            return
        }

        val recordingIndicator = requireView().findViewById<CallRecordingIndicator>(R.id.call_recording_indicator)
        val newX = if (DragLayout.position != DragLayout.Position.TOP_LEFT) {
            context!!.activityMargin
        } else {
            getNewX(recordingIndicator) - context!!.tinyMargin
        }

        recordingIndicator.animate().x(newX)
        requireView().findViewById<TextView>(R.id.call_recording_indicator_description)
            .animate().x(getRecordingDescriptionX())
    }

    private fun moveRoomLockLeft() {
        val controlbarLock = requireView().findViewById<ImageView>(R.id.controlbar_lock)
        controlbarLock.beInvisible()
        // The 1 ms move runs while the lock is invisible, so the jump to x = 0 is not seen. It
        // shows again in the end action.
        controlbarLock.animate()
            .setDuration(1)
            .x(0f)
            .withEndAction { requireView().findViewById<ImageView>(R.id.controlbar_lock).beVisible() }
    }

    private fun onRestoreInstantState(savedInstanceState: Bundle?) {
        if (savedInstanceState?.getBoolean(CHAT_LAYOUT_VISIBILITY, false) == true) {
            updateChatVisibility()
        }
    }

    private fun recheckCornerItems() {
        // Handler() posts to the calling thread's looper. After the 1000 ms delay the parent may
        // already be gone, hence the check.
        Handler().postDelayed({
            // Make sure the app has not destroyed already
            if (parentFragment.isDestroyed()) {
                return@postDelayed
            }

            moveAllCornerItems()
            dragLayout.recalculatePosition()
        }, 1000)
    }

    // Check all VideoRenderer and reset their scale types
    private fun recheckScaleTypes() {
        for (callLayout in participantLayouts.values) {
            callLayout.renderer.let {
                it.setDeviceOrientation(it.context!!.orientationInt)
                it.recheckScaleType()
            }
        }

        // The maximized renderer is not among participantLayouts, so it is handled separately.
        // Only multiparty calls use it.
        if (isMultiparty()) {
            getMaximizedRenderer().let {
                it.setDeviceOrientation(it.context!!.orientationInt)
                it.recheckScaleType()
            }
        }
    }

    private fun recordingClicked(recordingLayout: String) {
        // Ignore clicks while not connected or while a recording request is pending
        if (!CallContainerFragment.iceConnected || recordingButtonState == Recording.IN_PROGRESS) return

        logCs("Recording button clicked in state $recordingButtonState")

        when (recordingButtonState) {
            Recording.OVER_QUOTA -> activity?.toast(R.string.grv_rec_quota_reached)
            Recording.ENABLED -> {
                // The state goes to IN_PROGRESS before the request is sent, so a second click is
                // ignored until another path changes the state.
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
        dragRenderer.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // The listener is removed on its first call, so the repositioning runs once per
                // refresh.
                dragRenderer.viewTreeObserver.removeOnGlobalLayoutListener(this)
                moveAllCornerItems()

                val stripeHolder = requireView().findViewById<HorizontalScrollView>(R.id.call_multiparty_stripe_holder)
                // A hidden stripe is left where it is and only the corner items move.
                if (stripeHolder.isVisible) {
                    stripeHolder.animate()
                        .x(getStripeX())
                        .y(getStripeY())
                }
            }
        })
    }

    private fun releaseMaximizedRenderer() {
        logCs("CallFragment releasing maximized renderer")
        // Remove maximizedRenderer from its current stream
        parentFragment.peerController.releasePeerConnectionRenderer(
            getReceiverPeerConnectionChannel(maximizedChannel),
            getMaximizedRenderer()
        )
    }

    private fun releaseSenderLayout() {
        // In multiparty, another channel is maximized first so the maximized view does not keep
        // showing the sender being released.
        if (isMultiparty() && isSenderMaximized()) {
            maximizeStaticLayout(getNonSenderChannel())
        }
        participantLayouts[SENDER]!!.release()
    }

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

    private fun setupAd() {
        // When the app is neither of these, MobileAds is not initialized and no ad is created.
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

    private fun setupCalleeBackground(url: String?) {
        // A null or empty URL leaves the background hidden and calleeBackgroundUrl unchanged.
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

    private fun setupCalleeLogo(url: String?) {
        if (url == null || url.isEmpty()) return
        val calleeAvatar = requireView().findViewById<ImageView>(R.id.direct_call_callee_avatar)
        calleeAvatar.beVisible()
        Glide.with(context!!)
            .load(url)
            .into(calleeAvatar)
    }

    private fun setupInterstitialAd() {
        if (!parentFragment.isOurApp()) {
            return
        }

        if (parentFragment.isUserPro()) {
            return
        }

        // No new ad is created while one is already loaded or still loading.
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
                parentFragment.interstitialAdClosed()
            }
        }
        val adRequest = AdRequest.Builder().build()
        interstitialAd?.loadAd(adRequest)
    }

    /**
     * IN_PROGRESS means a start or stop request is pending, and recordingClicked ignores clicks in
     * it. DISABLED clicks do nothing.
     */
    enum class Recording {
        DISABLED,
        ENABLED,
        IN_PROGRESS,
        ACTIVE,
        OVER_QUOTA
    }
}
