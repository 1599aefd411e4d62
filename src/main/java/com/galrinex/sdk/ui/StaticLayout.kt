package com.galrinex.sdk.ui

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import com.galrinex.sdk.R
import com.galrinex.sdk.extensions.beGone
import com.galrinex.sdk.extensions.beGoneIf
import com.galrinex.sdk.extensions.beVisibleIf
import org.webrtc.EglBase

/**
 * A remote participant's tile: the maximized one and each one on the multiparty stripe. It shows
 * the video, or the placeholder while there is no video to show.
 */
class StaticLayout(context: Context, attrs: AttributeSet?) : CallLayout(context, attrs) {

    override val renderer: FitRatioVideoRenderer
        get() = findViewById(R.id.static_video_renderer)

    override var hasVideo = false
        set(value) {
            field = value
            checkRendererVisibility()
        }

    override var hasConnection = true
        set(value) {
            field = value
            checkRendererVisibility()
        }

    override var containsLocalStream = false
        set(value) {
            field = value
            checkRendererVisibility()
        }

    private fun checkRendererVisibility() {
        // Video must have arrived, and either the connection is up or the stream is local; the
        // placeholder is always the inverse.
        val showRenderer = hasVideo && (hasConnection || containsLocalStream)
        renderer.beVisibleIf(showRenderer)
        findViewById<ImageView>(R.id.static_video_placeholder).beGoneIf(showRenderer)
    }

    /**
     * [hasLocalVideo] is not used: a tile learns about its video from the stream events.
     */
    override fun initialize(activity: Activity?, fragment: CallContainerFragment, sharedContext: EglBase.Context?,
                            hasLocalVideo: Boolean) {
        renderer.initialize(activity, sharedContext, null, false, fragment.isSecureCallScreen)
    }

    override fun release() {
        renderer.release()
    }

    override fun toggleMutedIconVisibility(show: Boolean) {
        findViewById<ImageView>(R.id.static_video_muted_icon).beVisibleIf(show)
    }

    fun setIsOnStripe() {
        renderer.setIsOnStripe()
    }

    /**
     * The maximized tile fills its holder; it must already be added to it.
     */
    fun setIsMaximized() {
        layoutParams = layoutParams.apply {
            width = ViewGroup.LayoutParams.MATCH_PARENT
            height = ViewGroup.LayoutParams.MATCH_PARENT
        }
    }

    fun stopProgressDots() {
        findViewById<ProgressDots>(R.id.static_video_progress_dots).stopProgress()
        findViewById<FrameLayout>(R.id.static_video_progress_dots_holder).beGone()
    }
}
