package com.galrinex.sdk.ui

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

import org.webrtc.EglBase

/**
 * Base [FrameLayout] for a call.
 */
abstract class CallLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    /** The renderer for the video. */
    abstract val renderer: FitRatioVideoRenderer

    /** Do we have a video stream for current call */
    abstract var hasVideo: Boolean

    /** Contains a local stream. */
    abstract var containsLocalStream: Boolean

    /** Contains a connection established. */
    abstract var hasConnection: Boolean

    /**
     * Initializes call layout with parameters described below:
     * @param activity the hosting activity
     * @param fragment the call container fragment
     * @param sharedContext shared EGL context
     * @param hasLocalVideo whether there is local video
     */
    abstract fun initialize(activity: Activity?, fragment: CallContainerFragment, sharedContext: EglBase.Context?, hasLocalVideo: Boolean)

    /** Releases the layout's resources */
    abstract fun release()

    /**
     * Changes visibility of the muted icon
     * @param show should the muted icon be shown?
     */
    abstract fun toggleMutedIconVisibility(show: Boolean)
}
