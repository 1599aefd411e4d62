/*
 * A waiting screen for direct-code calls that shows the lowercased channel code and a progress
 * message that changes as the connection moves forward. The orientation callbacks set the bottom
 * padding of the progress dots. In landscape they also set a right margin equal to the navigation
 * bar width. The progress text starts as the inherited waitingText in viewAdded, becomes a
 * locating message on socket connect and an establishing message on room connect, and finally
 * shows the ringing message. Once ringing has started, the two earlier messages can no longer
 * overwrite it. Child views are looked up by id on every access instead of being cached.
 */
package com.galrinex.sdk.ui

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.galrinex.sdk.R
import com.galrinex.sdk.extensions.beGone
import com.galrinex.sdk.extensions.navigationBarWidth
import com.galrinex.sdk.extensions.string
import com.galrinex.sdk.model.connection.CallConnectionParameters

class DirectCodeWaitingView : WaitingView {
    /**
     * Set only by ringingStarted and never cleared here, so a late socketConnected or
     * connectedToRoom event cannot replace the ringing text.
     */
    private var isRinging = false

    private val progressDotsHolder: RelativeLayout
        get() = findViewById(R.id.grv_direct_waiting_screen_progress_dots_holder)

    private val directWaitingLayoutContainer: RelativeLayout
        get() = findViewById(R.id.direct_waiting_layout_container)

    private val directWaitingProgressText: TextView
        get() = findViewById(R.id.direct_waiting_progress_text)

    private val directCallCodeText: TextView
        get() = findViewById(R.id.direct_call_code_text)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    override fun arrangeLandscapeLayout() {
        val bottomSpace = getProgressDotsBottomPadding(progressDotsHolder.context, false, ifFullScreen())

        progressDotsHolder.setPadding(0, 0, 0, bottomSpace)
        (directWaitingLayoutContainer.layoutParams as FrameLayout.LayoutParams).rightMargin = context.navigationBarWidth
    }

    override fun arrangePortraitLayout() {
        val bottomSpace = getProgressDotsBottomPadding(progressDotsHolder.context, true, ifFullScreen())

        progressDotsHolder.setPadding(0, 0, 0, bottomSpace)
        (directWaitingLayoutContainer.layoutParams as FrameLayout.LayoutParams).rightMargin = 0
    }

    override fun connectedToRoom() {
        if (!isRinging) {
            directWaitingProgressText.text = string(R.string.grv_call_activity_establishing_call)
        }
    }

    override fun initCallParams(params: CallConnectionParameters) {
        // Only identifiers starting with "@" are shown, for example "@Alice" is shown as "@alice".
        // Any other identifier hides the whole container, progress text included.
        if (params.channelIdentifier.startsWith("@")) {
            directCallCodeText.text = params.channelIdentifier.lowercase()
        } else {
            directWaitingLayoutContainer.beGone()
        }
    }

    override fun ringingStarted() {
        isRinging = true
        directWaitingProgressText.text = string(R.string.grv_waiting_screen_direct_code_ringing_text)
    }

    override fun socketConnected() {
        if (!isRinging) {
            directWaitingProgressText.text = string(R.string.grv_waiting_screen_direct_code_locating_text)
        }
    }

    override fun viewAdded() {
        directWaitingProgressText.text = waitingText
    }
}
