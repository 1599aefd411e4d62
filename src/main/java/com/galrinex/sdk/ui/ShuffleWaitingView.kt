/*
 * Fills in the text of the shuffle waiting screen and places its dots holder for the current
 * orientation, as the WaitingView hooks fire. setFragment calls viewAdded, which shows the waiting
 * text, and then one of the arrange methods. Joining the room swaps the text for the
 * establishing-call string.
 */
package com.galrinex.sdk.ui

import android.content.Context
import android.util.AttributeSet
import android.widget.RelativeLayout
import android.widget.TextView
import com.galrinex.sdk.R
import com.galrinex.sdk.extensions.beVisible
import com.galrinex.sdk.extensions.string
import com.galrinex.sdk.model.connection.CallConnectionParameters

/**
 * Waiting screen of a shuffle call, shown while a partner is being found. Its progress starts
 * hidden until [showProgress].
 */
class ShuffleWaitingView(context: Context, attrs: AttributeSet?) : WaitingView(context, attrs) {

    private val progressDotsHolder: RelativeLayout
        get() = findViewById(R.id.shuffle_waiting_progress_dots_holder)

    private val progressText: TextView
        get() = findViewById(R.id.shuffle_waiting_progress_text)

    fun showProgress() {
        progressDotsHolder.beVisible()
    }

    /**
     * Socket connection, ringing and call parameters leave this screen as it is.
     */
    override fun socketConnected() {
    }

    override fun connectedToRoom() {
        progressText.text = string(R.string.grv_call_activity_establishing_call)
    }

    override fun ringingStarted() {
    }

    override fun initCallParams(params: CallConnectionParameters) {
    }

    override fun viewAdded() {
        progressText.text = waitingText
    }

    override fun arrangeLandscapeLayout() {
        // In landscape the padding uses the small margin instead of the activity margin.
        progressDotsHolder.setPadding(0, 0, 0, getProgressDotsBottomPadding(context, false, ifFullScreen()))
    }

    override fun arrangePortraitLayout() {
        progressDotsHolder.setPadding(0, 0, 0, getProgressDotsBottomPadding(context, true, ifFullScreen()))
    }
}
