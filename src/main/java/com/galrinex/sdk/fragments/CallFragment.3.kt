package com.galrinex.sdk.fragments

import android.os.Handler
import android.view.View
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.RelativeLayout
import androidx.fragment.app.Fragment
import com.galrinex.sdk.R
import com.galrinex.sdk.extensions.beGone
import com.galrinex.sdk.extensions.beInvisible
import com.galrinex.sdk.extensions.beVisible
import com.galrinex.sdk.extensions.isVisible
import com.galrinex.sdk.extensions.logCs
import com.galrinex.sdk.extensions.px
import com.galrinex.sdk.extensions.toast
import com.galrinex.sdk.model.ChatAvatar
import com.galrinex.sdk.model.ChatMessage
import com.galrinex.sdk.model.SENDER
import com.galrinex.sdk.model.response.ErrorResponse
import com.galrinex.sdk.ui.CallContainerFragment
import com.galrinex.sdk.ui.CallLayout
import com.galrinex.sdk.ui.ChatView
import com.galrinex.sdk.ui.DragLayout
import com.galrinex.sdk.ui.ShuffleWaitingView
import com.galrinex.sdk.ui.StaticLayout
import com.galrinex.sdk.extensions.getLandscape
import com.galrinex.sdk.extensions.getPortrait
import com.galrinex.sdk.extensions.getSmallScreen
import com.galrinex.sdk.extensions.getSmallerScreens
import com.galrinex.sdk.extensions.getSwWidth
import com.galrinex.sdk.extensions.getUsableScreenSize
import java.util.ArrayList
import java.util.HashMap

class CallFragment : Fragment() {
    companion object {
        /**
         * Shared by every CallFragment instance and kept across fragment re-creation, keyed by
         * channel.
         */
        private var participantLayouts: MutableMap<String, CallLayout> = hashMapOf()

    }

    enum class Recording {
        DISABLED, ENABLED, IN_PROGRESS, ACTIVE, OVER_QUOTA
    }

    private lateinit var parentFragment: CallContainerFragment
    private var isChatDisabled = false
    private val AVATAR_GRAB_DELAY: Long
    private lateinit var chatMessages: ArrayList<ChatMessage>

    private lateinit var chatView: ChatView

    private lateinit var dragLayout: DragLayout
    private var isFragmentVisible = false
    private var maximizedLayout: StaticLayout? = null
    private lateinit var participantAvatars: HashMap<String, ChatAvatar>
    private lateinit var ownChannel: String
    private lateinit var recordingButtonState: Recording
    private lateinit var recordingIds: Array<String>
    private var fullscreen = false
    private var calleeBackgroundUrl: String? = null
    private var isAdLoading = false

    /**
     * Snapshots a participant's video as their chat avatar, but only while chat is enabled and the
     * channel has no image avatar yet.
     */
    private fun grabAvatar(channel: String) {

        logCs("CallFragment grab avatar of channel $channel")

        if (!isChatDisabled && (
                        !participantAvatars.containsKey(channel) ||
                                !participantAvatars[channel]!!.isImage)) {

            // Waits AVATAR_GRAB_DELAY on the creating thread's looper, then re-checks the parent
            // and the layout, since the call may end or the participant may leave in the meantime.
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
     * Only the SENDER layout follows the front-camera mirror setting; every other channel is
     * always left unmirrored.
     */
    private fun handleMirrors() {
        for ((channel, item) in participantLayouts) {
            item.renderer.setMirror(if (channel == SENDER) parentFragment.peerController
                    .isFrontCamera else false)
        }
        // In multiparty calls the drag layout mirrors as well, following the same front-camera
        // setting as SENDER.
        if (isMultiparty) {
            dragLayout.renderer.setMirror(parentFragment.peerController.isFrontCamera)
        }
    }

    private fun handleOrientation(firstInit: Boolean) {
        logCs("CallFragment orientation set to ${if (context!!.getPortrait()) "portrait" else
            "landscape"}")
        // The chat sidebar is used only on screens at least 600dp wide whose layout includes it.
        if (context!!.getSwWidth() >= 600 && view!!.findViewById<View?>(R.id.chat_sidebar) != null) {
            val chatSidebar = view!!.findViewById<View?>(R.id.chat_sidebar)!!
            (chatSidebar.findViewById(R.id.chat_screen_send_btn) as Button)
                    .setTextColor(resources.getColor(R.color.grv_galrinex_green))
            // Read before chatView is reassigned below, so it reflects the chat view that was in
            // use before the orientation change.
            val chatWasShown = if (!firstInit && isFragmentVisible) chatView.isVisible else false
            // Landscape uses the sidebar; portrait uses the transparent overlay.
            chatView = if (context!!.getLandscape()) view!!.findViewById<View>(R.id.chat_sidebar) as ChatView else view!!.findViewById<View>(R.id.chat_transparent) as ChatView
            if (isFragmentVisible) {
                (view!!.findViewById<View>(R.id.chat_sidebar) as ChatView).setTransparent(false)
                if (view!!.findViewById<View?>(R.id.chat_sidebar) != null) {
                    view!!.findViewById<View>(R.id.chat_sidebar)!!.beGone()
                }
                returnFromChat()
                view!!.findViewById<ChatView>(R.id.chat_transparent).beGone()
                // With the sidebar hidden, the maximized layout again spans the full usable screen
                // width.
                maximizedLayout!!.layoutParams.width = context!!.getUsableScreenSize().x
                // Reopens chat in the newly chosen view if it was open before the change.
                if (chatWasShown) {
                    fullscreenToggled(false)
                    goToChat()
                }
                if (!firstInit) recheckCornerItems()
            }
        } else chatView = view!!.findViewById<View>(R.id.chat_transparent) as ChatView
        chatView.setCallFragment(this)
        chatView.addChatMessages(chatMessages)
        if (context!!.getLandscape() && context!!.getSmallScreen()) {
            hideAd(false)
        }
        if (view!!.findViewById<View?>(R.id.shuffle_hints_bottom_arrow) != null) {
            if (context!!.getSmallerScreens()) {
                (view!!.findViewById<View>(R.id.shuffle_hints_bottom_arrow).layoutParams as RelativeLayout.LayoutParams)
                        .topMargin = context!!.px(if (context!!.getPortrait()) 100 else 48)
            }
        }
        setupPaddings()
        recheckScaleTypes()
        if (!firstInit && isFragmentVisible) {
            if (::dragLayout.isInitialized) {
                dragLayout.setFullscreen(fullscreen)
                refreshDragLayoutPosition()
            }
        }

        // Runs once after the first layout pass, then unregisters itself
        val layoutListener = object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                moveRecordingOrReportIndicatorX()

                view!!.findViewById<View?>(R.id.call_recording_indicator)?.viewTreeObserver?.removeOnGlobalLayoutListener(this)
            }
        }

        view!!.findViewById<View>(R.id.call_recording_indicator).viewTreeObserver
                .addOnGlobalLayoutListener(layoutListener)
        if (isFragmentVisible) refreshAppParticipants()
        // Cleared before createAd on every orientation pass.
        isAdLoading = false
        createAd()
        setupCalleeBackground(calleeBackgroundUrl)
    }

    private fun handleRecordingStateChange() {
        // The first flag tells whether this side's own channel is among the recording ids.
        CallContainerFragment.eventsListener?.recordingStateChanged(
                recordingIds.contains(ownChannel), isOtherSideRecording())
    }

    /**
     * Error kinds not listed here leave recordingButtonState unchanged.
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
                // Invisible rather than gone, so the wrapper keeps its place in the control bar.
                view!!.findViewById<RelativeLayout>(R.id.controlbar_recording_holder_wrapper).beInvisible()
            }
            error.isNotInCall -> {
                recordingButtonState = Recording.DISABLED
                view!!.findViewById<RelativeLayout>(R.id.controlbar_recording_holder_wrapper).beInvisible()
            }
            // An internal error puts the button back to ENABLED.
            error.isInternalError -> recordingButtonState = Recording.ENABLED
        }
    }

    private var shuffleHintsHandler = Handler()

    private fun hideShuffleHints() {
        logCs("CallFragment hide shuffle hints")

        // Returns early when the parent is destroyed, so no join is sent and no ping is scheduled.
        if (parentFragment.isDestroyed) return

        // A null token removes every pending callback and message, so queued hint steps never run
        // after the hints are hidden.
        shuffleHintsHandler.removeCallbacksAndMessages(null)

        view!!.findViewById<RelativeLayout?>(R.id.shuffle_hints_holder)?.beGone()

        view!!.findViewById<ShuffleWaitingView>(R.id.shuffle_waiting_view).beVisible()

        // The join is sent only after the hints are hidden and the waiting view is shown.
        parentFragment.sendJoin()
        parentFragment.schedulePing()
        checkShouldShowTopAd()
    }

}
