package com.galrinex.sdk.ui

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import com.galrinex.sdk.R
import com.galrinex.sdk.extensions.activityMargin
import com.galrinex.sdk.extensions.buttonSize
import com.galrinex.sdk.extensions.navigationBarHeight
import com.galrinex.sdk.extensions.portrait
import com.galrinex.sdk.extensions.smallMargin
import com.galrinex.sdk.extensions.string
import com.galrinex.sdk.model.connection.CallConnectionParameters

/**
 * Base of the screens shown while a call waits for the other side. Subclasses fill in the texts
 * for each call event and place their views for the orientation.
 */
abstract class WaitingView(context: Context, attrs: AttributeSet?) : RxLayout(context, attrs) {

    /**
     * Set by [setFragment]; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var mParentFragment: CallContainerFragment

    /**
     * The progress text shown when the view is added, before the socket connects.
     */
    val waitingText: String
        get() = string(R.string.grv_call_activity_progress_waiting_text)

    abstract fun socketConnected()

    abstract fun connectedToRoom()

    abstract fun ringingStarted()

    abstract fun initCallParams(params: CallConnectionParameters)

    abstract fun viewAdded()

    abstract fun arrangeLandscapeLayout()

    abstract fun arrangePortraitLayout()

    fun setFragment(fragment: CallContainerFragment) {
        mParentFragment = fragment

        viewAdded()
        if (context.portrait) arrangePortraitLayout() else arrangeLandscapeLayout()

        // The call parameters are replayed, so a view added after they were set still gets them.
        bind(this, mParentFragment.repository.observeCallParams) { initCallParams(it) }
    }

    fun startDots() {
        findProgressDots(this)?.startProgress()
    }

    fun stopDots() {
        findProgressDots(this)?.stopProgress()
    }

    /**
     * Bottom padding of the progress dots holder that keeps the dots above the bottom button row
     * (a button with a margin on each side), plus a bottom navigation bar in full-screen mode.
     */
    fun getProgressDotsBottomPadding(context: Context, isPortrait: Boolean, isFullScreen: Boolean): Int {
        val margin = if (isPortrait) context.activityMargin else context.smallMargin
        var padding = 2 * margin + context.buttonSize
        if (isFullScreen) {
            padding += context.navigationBarHeight
        }
        return padding.toInt()
    }

    fun ifFullScreen(): Boolean = mParentFragment.isFullFragmentMode

    /**
     * The first ProgressDots in the view tree, depth first.
     */
    private fun findProgressDots(group: ViewGroup): ProgressDots? {
        for (i in 0 until group.childCount) {
            val child = group.getChildAt(i)
            if (child is ProgressDots) return child
            if (child is ViewGroup) findProgressDots(child)?.let { return it }
        }
        return null
    }
}
