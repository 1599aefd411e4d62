package com.galrinex.sdk.fragments

import android.graphics.drawable.ColorDrawable
import android.text.Html
import android.view.View
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.galrinex.sdk.R
import com.galrinex.sdk.extensions.fadeIn
import com.galrinex.sdk.extensions.fadeOut
import com.galrinex.sdk.extensions.beVisibleIf
import com.galrinex.sdk.extensions.formatTime
import com.galrinex.sdk.extensions.logCs
import com.galrinex.sdk.extensions.getNavigationBarRight
import com.galrinex.sdk.extensions.getNavigationBarSize
import com.galrinex.sdk.extensions.getNavigationBarHeight
import com.galrinex.sdk.extensions.statusBarHeight
import com.galrinex.sdk.extensions.getNavigationBarBottom
import com.galrinex.sdk.extensions.portrait
import com.galrinex.sdk.extensions.smallMargin
import com.galrinex.sdk.extensions.activityMargin
import com.galrinex.sdk.extensions.realScreenSize
import com.galrinex.sdk.ui.CallContainerFragment
import com.galrinex.sdk.ui.CallLayout
import com.galrinex.sdk.ui.CallRecordingIndicator
import com.galrinex.sdk.ui.ChatView
import com.galrinex.sdk.ui.DragLayout
import com.galrinex.sdk.ui.StaticLayout
import com.galrinex.sdk.ui.WaitingView
import java.util.HashMap
import java.util.concurrent.TimeUnit
import rx.Observable
import rx.functions.Action1

class CallFragment : Fragment() {

    //
    // DEFINITIONS
    //

    companion object {
        /**
         * Companion fields are shared by every CallFragment instance, so recording state and
         * layout maps outlive any single fragment.
         */
        private var isRecording: Boolean = false

        // static layout is being used for stream maximization/minimization
        private val participantLayouts = HashMap<String, CallLayout>()
        // static layouts are being used in multiparty stripe for show/hide
        private val stripeLayouts = HashMap<String, CallLayout>()
    }

    lateinit var chatView: ChatView
    lateinit var dragLayout: DragLayout
    lateinit var parentFragment: CallContainerFragment

    private var maximizedChannel: String? = null
    private var maximizedLayout: StaticLayout? = null

    private var multipartyCountdownSeconds = 3
    private var multipartyCountdownStatus: MultipartyCountdown? = null
    private var waitingView: WaitingView? = null

    private var isRoomLocked: Boolean = false

    //
    // INITIALIZATION FUNCTIONS
    //

    private fun setupPaddings() {
        // alter controlbar children layout. left is set by layout, top is set by status bar height, right and bottom are set by nav bar size
        // right padding is applied if there's nav bar on the right
        val paddingRight = if (requireContext().getNavigationBarRight()) {
            // Right nav-bar padding applies only in full fragment mode. Otherwise the layout does
            // not reach the nav bar.
            if (parentFragment.isFullFragmentMode()) {
                requireContext().getNavigationBarSize().x
            } else {
                0
            }
        } else {
            0
        }

        val controlbarBottomPadding =
                if (parentFragment.isFullFragmentMode()) {
                    requireContext().getNavigationBarHeight()
                } else {
                    // Outside full fragment mode the existing bottom padding is kept unchanged.
                    requireView().findViewById<View>(R.id.call_actions).paddingBottom
                }

        with (requireView().findViewById<View>(R.id.call_actions)) {
            setPadding(paddingLeft, context.statusBarHeight, paddingRight, controlbarBottomPadding)
        }

        // Only the right padding changes here. The other sides are written back as they were.
        with (requireView().findViewById<View>(R.id.top_controlbar)) {
            setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom)
        }

        with (requireView().findViewById<View>(R.id.chat_transparent)) {
            setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom)
        }

        // apply small margin if the phone is landscape and nav bar is not at the bottom,
        // otherwise activity margin
        val bottom = (if (requireContext().let { !it.portrait && !it.getNavigationBarBottom() })
            requireContext().smallMargin else requireContext().activityMargin).toInt()

        with (requireView().findViewById<RelativeLayout>(R.id.buttons_call_layout)) {
            setPadding(paddingLeft, paddingTop, paddingRight, bottom)
        }

        // shift controlbar gradient with status bar height
        val params = requireView().findViewById<ImageView>(R.id.controlbar_gradient).layoutParams as FrameLayout.LayoutParams
        // The gradient starts below the status bar so it lines up with the padded controlbar.
        params.topMargin = requireContext().statusBarHeight
    }

    private fun setupWaitingView() {
        waitingView = getWaitingView()
        waitingView!!.startDots()
    }

    //
    // FUNCTION AND CLASS DECLARATIONS
    //

    enum class MultipartyCountdown {
        HIDDEN,
        SHOWN,
        TICKING
    }

    //
    // PUBLIC / PROTECTED / INTERNAL FUNCTIONS
    //


    internal fun showRemoteProblems(channel: String) {
        // requireView() below throws once the fragment is detached. Problems are also ignored
        // until ICE has connected.
        if (!isAdded || !CallContainerFragment.iceConnected) return

        participantLayouts[channel]?.setHasConnection(false)
        stripeLayouts[channel]?.setHasConnection(false)
        // The stripe tile gets the dark avatar background while its connection is marked lost.
        stripeLayouts[channel]?.findViewById<StaticLayout>(R.id.static_video_percent_layout)?.background = ColorDrawable(darkAvatarColor)

        // show reconnection warning for small windows view
        if (!isMultiparty()) {
            dragLayout.setHasConnection(false)
            chatView.setConnectionStatus(false)
        }

        // false/false always sets the remote-problem text. The holder is faded in only when the
        // affected channel is maximized.
        toggleReconnectionWarning(false, false)

        // show reconnection warning for fullscreen view
        if (maximizedChannel == channel) {
            maximizedLayout?.setHasConnection(false)
            maximizedLayout?.findViewById<StaticLayout>(R.id.static_video_percent_layout)?.background = ColorDrawable(darkAvatarColor)

            requireView().findViewById<RelativeLayout>(R.id.call_reconnection_warning_holder).fadeIn()
        }
    }

    private fun startMultipartyCountdown() {
        // The status must be TICKING before subscribing. takeUntil tests each tick after emitting
        // it, so one more tick still runs after the status becomes HIDDEN.
        multipartyCountdownStatus = MultipartyCountdown.TICKING

        // tick every second until the countdown is hidden
        parentFragment.bind(
                Observable.interval(1, TimeUnit.SECONDS).timeInterval().takeUntil { multipartyCountdownStatus == MultipartyCountdown.HIDDEN },
                Action1 {
                    requireView().findViewById<TextView>(R.id.multiparty_countdown)?.let {
                        it.text = Html.fromHtml(String.format(getString(R.string.grv_peer_to_peer_countdown), formatTime(multipartyCountdownSeconds)))
                    }
                    // The value is shown before it is decremented. The interval first fires after
                    // one second, so the text shows 3, then 2, then 1, at one-second steps.
                    multipartyCountdownSeconds--
                }
        )
    }

    //
    // STREAM PARAMETERS HANDLING
    //

    private fun streamsChanged() {
        // Stream updates can arrive after the container is destroyed, and the views must not be
        // touched then.
        if (parentFragment.isDestroyed()) return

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

        // Throws if the channel has no participant layout. Callers must only pass registered
        // channels.
        val renderer = participantLayouts[channel]!!.renderer

        // A frame listener is added only when the stream has video. Scale 1.0f requests the frame
        // at full size.
        if (participantLayouts[channel]!!.hasVideo) {
            renderer.addFrameListener(
                    takeRendererSnapshotListener(this, renderer, channel),
                    1.0f)
        }
    }

    //
    // UI CLICK FUNCTIONS
    //

    private fun toggleChat() {
        // The chat cannot be toggled before ICE connects.
        if (!CallContainerFragment.iceConnected) {
            return
        } else {
            updateChatVisibility()
        }
    }

    private fun toggleMultipartyStripeVisibility(show: Boolean) {
        requireView().findViewById<HorizontalScrollView>(R.id.call_multiparty_stripe_holder).y = if (show) {
            stripeY
        } else {
            // Twice the real screen height is always below the visible area, so the stripe is
            // off-screen even before its visibility changes.
            requireContext().realScreenSize.y * 2f
        }
        requireView().findViewById<HorizontalScrollView>(R.id.call_multiparty_stripe_holder).beVisibleIf(show)
    }

    private fun toggleReconnectionWarning(isConnectionOK: Boolean, isLocalConnection: Boolean) {
        if (!isConnectionOK) requireView().findViewById<TextView>(R.id.call_reconnection_warning).text = getReconnectionText(isLocalConnection)
    }

    private fun toggleRecordingIndicatorVisibility(addNew: Boolean) {
        logCs("Toggle recording indicator visibility. addNew? $addNew")
        if (addNew) {
            parentFragment.playRecordingSound()
            requireView().findViewById<CallRecordingIndicator>(R.id.call_recording_indicator).resetPulses()
            requireView().findViewById<CallRecordingIndicator>(R.id.call_recording_indicator).fadeIn()
        } else { // no one is recording, hide indicator
            // An empty addNew hides the indicator only if the shared isRecording flag is false.
            if (!isRecording) {
                requireView().findViewById<CallRecordingIndicator>(R.id.call_recording_indicator).fadeOut()
                requireView().findViewById<TextView>(R.id.call_recording_indicator_description).fadeOut()
            }
        }
    }

    private fun toggleRoomLock() {
        // The flag is flipped locally first, and the new value is what gets sent.
        isRoomLocked = !isRoomLocked
        parentFragment.sendRoomLockChanged(isRoomLocked)
    }
}
