package com.galrinex.sdk.fragments

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.net.Uri
import android.view.View
import android.view.ViewStub
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory
import androidx.fragment.app.Fragment
import com.galrinex.sdk.R
import com.galrinex.sdk.extensions.beGoneIf
import com.galrinex.sdk.extensions.beInvisible
import com.galrinex.sdk.extensions.beVisible
import com.galrinex.sdk.extensions.fadeOut
import com.galrinex.sdk.extensions.getActivityMargin
import com.galrinex.sdk.extensions.getControlbarHeight
import com.galrinex.sdk.extensions.getLandscape
import com.galrinex.sdk.extensions.getLargerScreens
import com.galrinex.sdk.extensions.getMetrics
import com.galrinex.sdk.extensions.getNavigationBarHeight
import com.galrinex.sdk.extensions.getNavigationBarSize
import com.galrinex.sdk.extensions.getNormalMargin
import com.galrinex.sdk.extensions.getSmallMargin
import com.galrinex.sdk.extensions.getStatusBarHeight
import com.galrinex.sdk.extensions.getUsableScreenSize
import com.galrinex.sdk.extensions.isVisible
import com.galrinex.sdk.extensions.logCs
import com.galrinex.sdk.ui.BasicCodeWaitingView
import com.galrinex.sdk.ui.CallContainerFragment
import com.galrinex.sdk.ui.CallLayout
import com.galrinex.sdk.ui.CallRecordingIndicator
import com.galrinex.sdk.ui.ChatView
import com.galrinex.sdk.ui.DragLayout
import com.galrinex.sdk.ui.FitRatioVideoRenderer
import com.galrinex.sdk.ui.RecyclerListView
import com.galrinex.sdk.ui.StaticLayout
import com.galrinex.sdk.ui.WaitingView
import java.util.HashMap

class CallFragment : Fragment() {

    companion object {
        /**
         * Held in the companion object, so the map is shared by every CallFragment instance and
         * outlives any single view.
         */
        private var participantLayouts: MutableMap<String, CallLayout> = HashMap()
    }

    private lateinit var mAppContext: Context

    private lateinit var parentFragment: CallContainerFragment

    private var maximizedLayout: StaticLayout? = null

    private var fullscreen = false
    private var wasChatBottomMarginSet = false
    private lateinit var chatView: ChatView
    private lateinit var dragLayout: DragLayout
    private var chatLayoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null

    private var sidebarChatWidth = 0
    private var recordingButtonState: Recording? = null
    private var recordingIds: Array<String> = emptyArray()

    private var isOurConnectionOK = false
    private var isFragmentVisible = false

    enum class Recording {
        DISABLED,
        ENABLED,
        IN_PROGRESS,
        ACTIVE,
        OVER_QUOTA
    }

    private fun getChatBottomMargin(): Int {
        // In full fragment mode the navigation bar is added; with the keyboard up, the margin
        // clears the keyboard instead of the button bar.
        val marginBottom = if (parentFragment.isFullFragmentMode) {
            val navigationBarHeight = context!!.getNavigationBarHeight()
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
        return marginBottom
    }

    private fun getDarkAvatarColor(): Int {
        return resources.getColor(R.color.grv_transparent_black)
    }

    private fun getKeyboardHeight(): Int {
        var keyboardHeight = 0
        view?.run {
            val r = Rect()
            getWindowVisibleDisplayFrame(r)
            // Visible frame bottom subtracted from view height, minus the navigation bar, e.g.
            // 2000 - 1200 - 100 = 700 px. Returns 0 when there is no view.
            keyboardHeight = height - r.bottom - this@CallFragment.context!!.getNavigationBarHeight()
        }
        return keyboardHeight
    }

    /**
     * Linear scan by identity of value; returns an empty string when the layout isn't registered.
     */
    private fun getLayoutChannel(layout: CallLayout): String {
        participantLayouts.forEach {
            if (it.value == layout) {
                return it.key
            }
        }
        return ""
    }

    private fun getMaximizedRenderer(): FitRatioVideoRenderer = maximizedLayout!!.renderer

    private fun getMultipartyCountdownX(): Float {
        // With the drag layout at TOP_LEFT the countdown goes against the right edge, otherwise at
        // the left margin.
        return if (DragLayout.position == DragLayout.Position.TOP_LEFT) {
            val view = requireView().findViewById<TextView>(R.id.multiparty_countdown)
            getNewX(view)
        } else {
            context!!.getActivityMargin()
        }
    }

    private fun getNewX(view: View): Float {
        // Right-aligns the view: screen width minus right-side width, view width and margin, e.g.
        // 1080 - 0 - 200 - 40 = 840.
        return context!!.getMetrics().widthPixels.toFloat() - getRightSideWidth() - view.width - context!!.getActivityMargin()
    }

    private fun getReconnectionText(isLocalConnection: Boolean): String {
        // Remote-issue text only when the problem isn't local, our own connection is fine and the
        // call is multiparty.
        return getString(if (!isLocalConnection && isOurConnectionOK && isMultiparty()) R.string.grv_remote_connection_issues else R.string.grv_local_reconnecting)
    }

    private fun getRecordingDescriptionX(): Float {
        // The description sits left of the indicator on the right side, or right of it on the left
        // side, a small margin apart.
        return if (DragLayout.position == DragLayout.Position.TOP_LEFT) {
            val newX = getNewX(requireView().findViewById<CallRecordingIndicator>(R.id.call_recording_indicator))
            newX - requireView().findViewById<TextView>(R.id.call_recording_indicator_description).width - context!!.getSmallMargin()
        } else {
            requireView().findViewById<CallRecordingIndicator>(R.id.call_recording_indicator).width + context!!.getActivityMargin() + context!!.getSmallMargin()
        }
    }

    private fun getRecordingIndicatorText(): String {
        // Two or more recorders means both sides record; with one, ACTIVE on our button means it
        // is ours.
        return getString(if (recordingIds.size >= 2) R.string.grv_rec_by_both else {
            if (recordingButtonState == Recording.ACTIVE) R.string.grv_rec_by_me else R.string.grv_rec_by_other
        })
    }

    private fun getRightSideWidth(): Int {
        // In fullscreen landscape on smaller screens the navigation bar width is subtracted, so
        // the value can go negative before the sidebar chat width is added.
        var divider = if (fullscreen) {
            if (context!!.getLandscape() && !context!!.getLargerScreens()) {
                -context!!.getNavigationBarSize().x
            } else {
                0
            }
        } else {
            0
        }
        divider += sidebarChatWidth

        return divider
    }

    // Crops the bitmap to a centered square, scales it to the chat avatar size and rounds it
    fun getRoundedAvatar(bitmap: Bitmap): Drawable {
        // Centered square crop, e.g. 400x300 gives 300x300 from x = 50, y = 0.
        val dimension = Math.min(bitmap.width, bitmap.height)
        val cropped = Bitmap.createBitmap(bitmap, (bitmap.width - dimension) / 2, (bitmap.height - dimension) / 2, dimension, dimension, null, false)

        val size = resources.getDimension(R.dimen.grv_chat_avatar_size).toInt()
        val scaled = Bitmap.createScaledBitmap(cropped, size, size, false)

        return RoundedBitmapDrawableFactory.create(resources, scaled).apply {
            isCircular = true
        }
    }

    private fun getTopY(): Float {
        return if (fullscreen) {
            context!!.getActivityMargin()
        } else {
            context!!.getStatusBarHeight() + if (isTransparentChatVisible) context!!.getNormalMargin() else context!!.getControlbarHeight()
        }
    }

    private fun getWaitingView(): WaitingView {
        // A ViewStub can be inflated only once, since inflating removes it from the hierarchy; a
        // second call finds no stub and fails, so this may run once per view.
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

    private fun goToChat() {
        logCs("CallFragment goToChat")
        parentFragment.checkProximitySensor()

        if (isTabletLandscape()) {
            requireView()!!.findViewById<View>(R.id.chat_sidebar).layoutParams.apply {
                // The sidebar takes a third of the screen width, e.g. 1920 / 3 = 640 px. The same
                // value is stored so getRightSideWidth matches the layout.
                width = context!!.getMetrics().widthPixels / 3
            }
            updateSidebarChatWidth(context!!.getMetrics().widthPixels / 3)
            // Force-fit keeps both videos inside the narrower area beside the sidebar.
            dragRenderer.toggleForceFit(true)
            getMaximizedRenderer().toggleForceFit(true)
            getMaximizedRenderer().requestLayout()
        } else {
            toggleMultipartyStripeVisibility(false)

            requireView()!!.findViewById<RelativeLayout>(R.id.controlbar_layout).animate().alpha(0.0f)
            requireView()!!.findViewById<ImageView>(R.id.controlbar_gradient).fadeOut()

            // The chat is shown here only once its bottom margin is known; otherwise the layout
            // listener shows it after setting the margin.
            if (wasChatBottomMarginSet) {
                chatView.beVisible()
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

                // Layout passes while the fragment is hidden are ignored; the listener stays
                // registered and runs again on the next pass.
                if (!isFragmentVisible)
                    return
                // Keyboard visibility drives both hiding the call actions and making the inner
                // frame clickable.
                val isClickable = isKeyboardVisible

                // Identity check tells the transparent overlay chat from the sidebar chat; each
                // takes a different layout path.
                if (chatView == requireView()!!.findViewById<View>(R.id.chat_transparent)) {
                    requireView()!!.findViewById<ImageView>(R.id.controlbar_call_report).fadeOut()
                    requireView()!!.findViewById<View>(R.id.call_actions).beGoneIf(isClickable)

                    parentFragment.checkProximitySensor()
                } else {
                    if (requireView()!!.findViewById<FrameLayout>(R.id.call_inner_frame) == null)
                        return

                    requireView()!!.findViewById<FrameLayout>(R.id.call_inner_frame).isClickable = isClickable

                    maximizedLayout!!.layoutParams.apply {
                        // The maximized video gets what the chat leaves, e.g. 1920 - 640 = 1280
                        // px.
                        val smallerDimension = context!!.getUsableScreenSize().x
                        width = smallerDimension - chatView.width
                    }

                    getMaximizedRenderer().recheckScaleType()
                    updateSidebarChatWidth(chatView.width)

                    if (requireView()!!.findViewById<HorizontalScrollView>(R.id.call_multiparty_stripe_holder).isVisible()) {
                        requireView()!!.findViewById<HorizontalScrollView>(R.id.call_multiparty_stripe_holder).animate().x(stripeX)
                    }
                }

                setBottomChatMargin()

                chatView.beVisible()
            }
        })
    }

    private fun goToPlaystore() {
        // The market URI uses the host app's package name.
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=${mAppContext.packageName}")))
    }
}
