package com.galrinex.sdk.fragments

import android.view.View
import android.view.ViewStub
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.galrinex.sdk.R
import com.galrinex.sdk.extensions.beGone
import com.galrinex.sdk.extensions.beInvisible
import com.galrinex.sdk.extensions.beVisible
import com.galrinex.sdk.extensions.beVisibleIf
import com.galrinex.sdk.extensions.fadeIn
import com.galrinex.sdk.extensions.fadeOut
import com.galrinex.sdk.extensions.hideKeyboard
import com.galrinex.sdk.extensions.logCs
import com.galrinex.sdk.model.FOCUSING
import com.galrinex.sdk.model.SENDER
import com.galrinex.sdk.ui.BottomControlsView
import com.galrinex.sdk.ui.CallContainerFragment
import com.galrinex.sdk.ui.CallLayout
import com.galrinex.sdk.ui.CallRecordingIndicator
import com.galrinex.sdk.ui.ChatView
import com.galrinex.sdk.ui.DragLayout
import com.galrinex.sdk.ui.ShuffleWaitingView
import com.galrinex.sdk.ui.StaticLayout
import com.galrinex.sdk.ui.TopControlbar
import com.galrinex.sdk.ui.WaitingView

class CallFragment : Fragment() {

  private val RECORDING_INDICATOR_FADEOUT_DELAY: Long

  // Views
  private lateinit var parentFragment: CallContainerFragment
  private lateinit var dragLayout: DragLayout
  internal var chatView: ChatView? = null

  private var waitingView: WaitingView? = null
  private var maximizedLayout: StaticLayout? = null

  // Data
  private var ownChannel: String
  private var muteStates: HashMap<String, Boolean>
  private var maximizedChannel: String
  private var participantChannels: ArrayList<String>
  private var recordingIds: Array<String>

  private var recordingButtonState: Recording

  enum class Recording {
    DISABLED, ENABLED, IN_PROGRESS, ACTIVE, OVER_QUOTA
  }

  companion object {
    private var isRecording = false
    private var areChannelsSplit = false
    private var receiverPeerConnectionChannel = SENDER

    var participantLayouts: MutableMap<String, CallLayout> = HashMap()
    private var stripeLayouts: MutableMap<String, CallLayout> = HashMap()
  }

  private fun initButtons() {
    requireView().findViewById<ImageView>(R.id.button_chat).setOnClickListener {
      // Every control reacts only while actions_layout is fully opaque, so taps on hidden or
      // still-fading controls are ignored. This is an exact float match, so any alpha below 1f
      // blocks the click.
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

    requireView().findViewById<ImageView>(R.id.controlbar_call_report)
        .setOnClickListener {
          // Shuffle calls show this button at 0.25f alpha, so it stays inert until something
          // raises its own alpha to 1f, on top of the actions_layout check.
          if (requireView().findViewById<ImageView>(R.id.controlbar_call_report).alpha == 1f) {
            if (requireView().findViewById<RelativeLayout>(R.id.actions_layout).alpha == 1f) {
              parentFragment.reportCallClicked()
            }
          }
        }

    requireView().findViewById<CallRecordingIndicator>(R.id.call_recording_indicator)
        .setOnClickListener {
          val indicator = requireView().findViewById<TextView>(R.id.call_recording_indicator_description)
          indicator.text = getRecordingIndicatorText()
          indicator.x = getRecordingDescriptionX()

          // A hidden description fades in and schedules its own fade-out; tapping again while it
          // shows fades it out at once.
          if (indicator.alpha == 0f) {
            indicator.fadeIn()
            indicator.postDelayed({ indicator.fadeOut() }, RECORDING_INDICATOR_FADEOUT_DELAY)
          } else indicator.fadeOut()
        }

    requireView().findViewById<FrameLayout>(R.id.call_inner_frame).setOnClickListener {
      activity?.let { hideKeyboard(it) }
    }
    // This must come after setOnClickListener, which makes the view clickable. With clickable
    // false, the inner frame does not consume taps, so they reach call_frame.
    requireView().findViewById<FrameLayout>(R.id.call_inner_frame).isClickable = false
    requireView().findViewById<FrameLayout>(R.id.call_frame).setOnClickListener {
      parentFragment.toggleCallControlViewVisibility()
    }

    // The speaker toggle is only offered when there is more than one audio output to switch
    // between.
    requireView().findViewById<ImageView>(R.id.controlbar_speaker)
        .beVisibleIf(parentFragment.peerController.audioOutputsCount() > 1)
    if(parentFragment.isShuffleCall()) {
      requireView().findViewById<ImageView>(R.id.controlbar_call_report).beVisible()
      requireView().findViewById<ImageView>(R.id.controlbar_call_report).alpha = 0.25f
    }
  }

  private fun initDragLayout() {
    // A ViewStub can be inflated only once, so this must run once per created view.
    dragLayout = requireView().findViewById<ViewStub>(R.id.drag_layout_stub).inflate() as DragLayout
    markMaximizedDraglayout(false)
    // The sender is registered both as a participant channel and as a layout under SENDER;
    // initSenderLayout looks it up there.
    participantChannels.add(SENDER)
    participantLayouts[SENDER] = dragLayout
    logCs("CallFragment filling sender participantLayouts with $dragLayout")
    dragLayout.findViewById<FrameLayout>(R.id.video_surface_renderer_frame).setOnClickListener {
      toggleSelfie(getLayoutChannel(dragLayout))
    }

    parentFragment.bind(dragLayout.observePreviewPosition) {
      // Preview moves can still arrive after the parent is destroyed, so corner items are not
      // touched then.
      if (!parentFragment.isDestroyed()) moveAllCornerItems()
    }
  }

  private fun initFragment() {
    (requireView().findViewById<View>(R.id.call_actions) as BottomControlsView).setParentFragment(parentFragment)
    initButtons()
    initDragLayout()

    // Hide the control bar gradient outside full fragment mode
    if (!parentFragment.isFullFragmentMode()) {
      requireView().findViewById<ImageView>(R.id.controlbar_gradient).beInvisible()
    }

    // Maximized static layout
    val staticLayout = activity?.layoutInflater?.inflate(R.layout.grv_static_renderer_layout,
        requireView().findViewById(R.id.call_statics_holder),
        false) as StaticLayout

    staticLayout.findViewById<ImageView>(R.id.static_video_placeholder).beGone()
    staticLayout.findViewById<ImageView>(R.id.static_video_placeholder).setImageDrawable(
        staticLayout.resources.getDrawable(R.drawable.grv_avatar_large))
    staticLayout.findViewById<FrameLayout>(R.id.static_video_progress_dots_holder).beGone()

    maximizedLayout = staticLayout
    setDarkMaximizedBackground()
    requireView().findViewById<RelativeLayout>(R.id.call_statics_holder).addView(maximizedLayout)

    maximizedLayout!!.setIsMaximized()
    participantLayouts[""] = maximizedLayout!!
    logCs("CallFragment filling empty participantLayouts with $maximizedLayout")

    (waitingView as? ShuffleWaitingView)?.run { showProgress(); startDots() }
    parentFragment.fragmentCreated()

    handleOrientation(true)
    updateRecordingIndicatorY()
    refreshAppParticipants()
    requireView().findViewById<TextView>(R.id.multiparty_countdown).y = getTopY()
    checkKeepScreenOnState()

    (requireView().findViewById<View>(R.id.top_controlbar) as TopControlbar).setParentFragment(parentFragment)
  }

  private fun initSenderLayout() {
    val context = activity
    val eglBaseContext = parentFragment.rootEglBase?.eglBaseContext
    // With no activity or no EGL context, this returns silently and the sender layout stays
    // uninitialized.
    if (context == null || eglBaseContext == null) return

    participantLayouts[SENDER]?.initialize(context, parentFragment, eglBaseContext, true)
  }

  private fun initVariables() {
    logCs("CallFragment initVariables()")
    muteStates[SENDER] = false
    receiverPeerConnectionChannel = SENDER
    // These maps live in the companion and are shared by every instance. Replacing them drops
    // layouts left by an earlier fragment.
    participantLayouts = HashMap()
    stripeLayouts = HashMap()
    isRecording = false
    areChannelsSplit = false
  }

  private fun isOtherSideRecording(): Boolean {
    // Examples: [] gives false; [ownChannel] gives false; [other] gives true; [ownChannel, other]
    // gives true.
    return if (recordingIds.isEmpty() || (recordingIds.size < 2 && recordingIds.contains(ownChannel))) false
    else true
  }

  private fun isRecordingButtonDisabled(): Boolean {
    // An over-quota state blocks the button just like DISABLED.
    return recordingButtonState == Recording.DISABLED || recordingButtonState == Recording.OVER_QUOTA
  }

  private fun isSenderMaximized() = maximizedChannel == SENDER

  private fun isTabletLandscape(): Boolean {
    chatView?.run {
      // Tablet landscape is inferred from the chat view being the chat_sidebar view.
      if (this == requireView().findViewById<View>(R.id.chat_sidebar)) return true
    }
    return false
  }

  private fun markMaximizedDraglayout(mark: Boolean) {
    // Background alpha is 255 (opaque) when marked and 0 (fully transparent) otherwise.
    dragLayout.findViewById<FrameLayout>(R.id.video_surface_renderer_frame).background.alpha =
        if (mark) 255 else 0
  }

}
