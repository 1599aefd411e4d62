/*
 * A draggable video preview for a call that snaps to one of four corners and publishes the chosen
 * corner through an Rx subject. Touches on the preview frame move it freely, and releasing it
 * makes checkBounds pick the quadrant of the frame's centre. moveToPosition then turns that corner
 * into coordinates, using margins that depend on fullscreen state, fragment mode, status and
 * navigation bars, ads and the sidebar chat width. The corner and the drag flag live in the
 * companion, so every instance shares them. Whether the renderer or the placeholder shows depends
 * on three flags, and it is recomputed on the UI thread when one of them changes. initialize must
 * run before anything that reads mFragment.
 */
package com.galrinex.sdk.ui

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageView
import com.galrinex.sdk.R
import com.galrinex.sdk.api.peerConnection.PeerConnectionClient
import com.galrinex.sdk.extensions.*
import org.webrtc.EglBase
import org.webrtc.RendererCommon
import rx.Observable
import rx.subjects.BehaviorSubject

class DragLayout constructor(
        context: Context, attrs: AttributeSet? = null) : CallLayout(context, attrs) {
    private var activity: Activity? = null
    private lateinit var mFragment: CallContainerFragment

    private val CLICK_MAX_DURATION = 150
    private val SNAP_ANIMATION_DURATION = 300L
    lateinit var frame: View

    /**
     * Because these live in the companion, every DragLayout shares them and a new instance starts
     * at the last corner used.
     */
    companion object {
        internal var position = Position.TOP_RIGHT
        internal var isDragged = false
    }

    lateinit var positionSubject: BehaviorSubject<Position>
    lateinit var observePreviewPosition: Observable<Position>

    /**
     * In the layout editor the subject is never created, so any code that reaches
     * notifyPositionChanged there would fail on the uninitialised lateinit property.
     */
    init {
        if (!isInEditMode) {
            positionSubject = BehaviorSubject.create<Position>()
            observePreviewPosition = positionSubject.asObservable()
        }
    }

    /**
     * The setter drops values equal to the current one, and it drops every change while the peer
     * connection is closing.
     */
    override var hasVideo = false
        set(value) {
            if (hasVideo != value && !PeerConnectionClient.isClosing) {
                field = value
                checkRendererVisibility()
            }
        }
    override var hasConnection = true
        set(value) {
            // The black-and-white toggle runs on every assignment, before the guard, so it is
            // applied even when the value is unchanged or the connection is closing.
            renderer.glDrawer?.toggleBlackWhite(value)

            if (hasConnection != value && !PeerConnectionClient.isClosing) {
                field = value
                checkRendererVisibility()
            }
        }
    override var containsLocalStream = true
        set(value) {
            if (containsLocalStream != value && !PeerConnectionClient.isClosing) {
                field = value
                checkRendererVisibility()
            }
        }

    /**
     * Renderer callbacks are posted to the UI thread through activity, so they do nothing until
     * initialize has set it.
     */
    private val dragRenderingEvents = object : RendererCommon.RendererEvents {
        override fun onFirstFrameRendered() {
            activity?.runOnUiThread {
                hasVideo = true
                mFragment.callFragment.showDragLayout()
            }
        }

        override fun onFrameResolutionChanged(width: Int, height: Int, rotation: Int) {
            // When isRotationOK is false for the rotation, the dimensions are swapped: a 640x480
            // frame becomes 480x640.
            val realWidth = if (isRotationOK(rotation)) width else height
            val realHeight = if (isRotationOK(rotation)) height else width

            activity?.runOnUiThread {
                renderer.setupFrameResolution(realWidth, realHeight)
                mFragment.callFragment.refreshDragLayoutPosition()
            }
        }
    }

    private fun checkRendererVisibility() {
        activity?.runOnUiThread {
            // For example, with video present but no connection and no local stream, the renderer
            // hides and the placeholder image shows.
            val showRenderer = hasVideo && (hasConnection || containsLocalStream)
            renderer.beVisibleIf(showRenderer)
            findViewById<ImageView>(R.id.video_placeholder).beGoneIf(showRenderer)
        }
    }

    /**
     * Gap kept below the bottom corners. In fullscreen it is one margin, plus the navigation bar
     * height when the tablet landscape chat is visible. Otherwise it is two activity margins plus
     * a button height.
     */
    private val bottomHeight: Int
        get() {
            var height = 0f
            if (fullscreen) {
                if (!context.portrait) {
                    activity!!.largerScreens
                }
                height += resources.getDimension(R.dimen.grv_activity_margin).toInt()
                if (mFragment.callFragment.isTabletLandscapeChatVisible) {
                    height += context.navigationBarSize.y
                }
            } else {
                height += 2 * context.activityMargin
                height += context.buttonSize
            }
            return height.toInt()
        }

    /**
     * Gap kept right of the right corners: the normal margin plus sidebarChatWidth, plus the
     * navigation bar width in landscape on smaller screens when in full fragment mode and not
     * fullscreen. It casts context to Activity.
     */
    private val rightSide: Int
        get() {
            var offset = context.normalMargin.toInt()
            if (context.landscape) {
                if (!(context as Activity).largerScreens) {
                    if (mFragment.isFullFragmentMode && !fullscreen) {
                        offset += context.navigationBarSize.x
                    }
                }
            }
            offset += sidebarChatWidth
            return offset
        }

    /**
     * Gap above the top corners. It returns 0 before initialize and starts from any top ad height.
     * Outside fullscreen, the control bar height applies unless the transparent chat is visible.
     */
    private val topHeight: Int
        get() {
            if (activity == null) {
                return 0
            }
            var height = 0f

            if (CallContainerFragment.topAdHeight != 0) {
                height += CallContainerFragment.topAdHeight
            }

            if (fullscreen) {
                height += context.activityMargin
                if (mFragment.callFragment.isTabletLandscapeChatVisible) {
                    height += context.statusBarHeight
                }
            } else {
                if (mFragment.isFullFragmentMode) {
                    height += context.statusBarHeight + context.tinyMargin
                }

                if (!mFragment.callFragment.isTransparentChatVisible) {
                    height += context.controlbarHeight.toFloat()
                } else {
                    if (!mFragment.isFullFragmentMode) {
                        height += context.activityMargin
                    }
                }
            }

            return height.toInt()
        }

    /**
     * Coordinates are relative to this layout. For a right corner with width 1080, frame width 300
     * and rightSide 40, x is 740. The non-animated path waits one snap duration and then cancels
     * any running animation before setting x and y. Subscribers are notified at once, before the
     * frame arrives.
     */
    private fun moveToPosition(animate: Boolean = true) {
        val frameWidth = frame.width
        val frameHeight = frame.height

        // default values as a fallback
        var finalX = 0
        var finalY = 0

        when (position) {
            DragLayout.Position.TOP_LEFT -> {
                finalX = context.normalMargin.toInt()
                finalY = topHeight
            }
            DragLayout.Position.BOTTOM_LEFT -> {
                finalX = context.normalMargin.toInt()
                finalY = height - frameHeight - bottomHeight
            }
            DragLayout.Position.BOTTOM_RIGHT -> {
                finalX = width - frameWidth - rightSide
                finalY = height - frameHeight - bottomHeight
            }
            DragLayout.Position.TOP_RIGHT -> {
                finalX = width - frameWidth - rightSide
                finalY = topHeight
            }
        }

        if (animate) {
            frame.animate().x(finalX.toFloat()).y(finalY.toFloat()).setDuration(SNAP_ANIMATION_DURATION).start()
        } else {
            frame.postDelayed({
                with(frame) {
                    clearAnimation()
                    x = finalX.toFloat()
                    y = finalY.toFloat()
                }
            }, SNAP_ANIMATION_DURATION)
        }
        notifyPositionChanged(position)
    }

    private fun notifyPositionChanged(p: Position) {
        positionSubject.onNext(p)
    }

    /**
     * The horizontal split is at half of the width left of the sidebar. With width 1200 and
     * sidebar 400 the split is at 400, so a centre x of 500 snaps right. A centre exactly on the
     * split matches none of the checks, so the previous corner is kept. A centre exactly at half
     * the height counts as top.
     */
    fun checkBounds(animate: Boolean = true) {
        val widthCenter = this.width - sidebarChatWidth
        val xCenter = frame.x + frame.width / 2
        val yCenter = frame.y + frame.height / 2

        if (xCenter < widthCenter / 2 && yCenter <= this.height / 2) {
            position = DragLayout.Position.TOP_LEFT
        }

        if (xCenter < widthCenter / 2 && yCenter > this.height / 2) {
            position = DragLayout.Position.BOTTOM_LEFT
        }

        if (xCenter > widthCenter / 2 && yCenter > this.height / 2) {
            position = DragLayout.Position.BOTTOM_RIGHT
        }

        if (xCenter > widthCenter / 2 && yCenter <= this.height / 2) {
            position = DragLayout.Position.TOP_RIGHT
        }

        moveToPosition(animate)
    }

    /**
     * Looked up on every access, and it throws if the view is absent.
     */
    override val renderer: FitRatioVideoRenderer
        get() = findViewById<FitRatioVideoRenderer>(R.id.video_surface_renderer)!!

    /**
     * hasVideo goes through its setter, so visibility is recomputed only if the value actually
     * changes and the connection is not closing.
     */
    override fun initialize(activity: Activity?, fragment: CallContainerFragment, sharedContext: EglBase.Context?,
                            hasLocalVideo: Boolean) {

        this.activity = activity
        mFragment = fragment

        val isSecure = fragment.isSecureCallScreen
        findViewById<FitRatioVideoRenderer>(R.id.video_surface_renderer)
                .initialize(activity, sharedContext, dragRenderingEvents, true, isSecure)
        hasVideo = hasLocalVideo
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        frame = findViewById<FrameLayout>(R.id.video_surface_renderer_frame)
        // The deltas keep the offset between the finger and the frame's origin, so the frame does
        // not jump under the finger. Every event is consumed.
        findViewById<FrameLayout>(R.id.video_surface_renderer_frame).setOnTouchListener(object : View.OnTouchListener {

            internal var xDelta: Int = 0
            internal var yDelta: Int = 0
            internal var startTime: Long = 0

            override fun onTouch(view: View, event: MotionEvent): Boolean {
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        isDragged = true
                        xDelta = (view.x - event.rawX).toInt()
                        yDelta = (view.y - event.rawY).toInt()
                        startTime = System.currentTimeMillis()
                    }

                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                        isDragged = false
                        // a short touch counts as a click
                        if (System.currentTimeMillis() - startTime < CLICK_MAX_DURATION) {
                            // After a quick tap the frame still runs checkBounds, so it snaps back
                            // to its corner.
                            findViewById<FrameLayout>(R.id.video_surface_renderer_frame).performClick()
                        }
                        checkBounds()
                    }

                    MotionEvent.ACTION_MOVE -> {
                        view.x = event.rawX + xDelta
                        view.y = event.rawY + yDelta
                        return true
                    }
                }
                return true
            }
        })

        refreshPreviewPosition()
    }

    /**
     * moveToPosition already notifies, so subscribers get the same corner twice per call. The
     * result reports whether the first child has been laid out with a width.
     */
    fun recalculatePosition(animate: Boolean = true): Boolean {
        val layout = getChildAt(0)

        moveToPosition(animate)
        notifyPositionChanged(position)

        return layout.width > 0
    }

    /**
     * The listener stays registered across layout passes until a pass happens with activity set
     * and a laid-out child. Passes before initialize do nothing.
     */
    fun refreshPreviewPosition(animate: Boolean = true) {
        viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // keep listening until the preview has been laid out with a width
                if (activity != null) {
                    if (recalculatePosition(animate)) {
                        viewTreeObserver.removeOnGlobalLayoutListener(this)
                    }
                }
            }
        })
    }

    /**
     * hasVideo = false goes through the setter, so it is ignored while the connection is closing.
     */
    override fun release() {
        findViewById<FitRatioVideoRenderer>(R.id.video_surface_renderer).release()
        hasVideo = false
    }

    /**
     * sidebarChatWidth shifts the horizontal split in checkBounds and widens the right offset.
     * fullscreen switches the margin formulas.
     */
    internal var sidebarChatWidth: Int = 0
    internal var fullscreen = false

    /**
     * Sizes the placeholder and the dots holder to the renderer's current size, then starts the
     * progress dots only if they are visible.
     */
    fun setupElements() {
        val videoSurfaceRenderer = findViewById<FitRatioVideoRenderer>(R.id.video_surface_renderer)

        val placeHolderParams = findViewById<ImageView>(R.id.video_placeholder).layoutParams
        placeHolderParams.width = videoSurfaceRenderer.width
        placeHolderParams.height = videoSurfaceRenderer.height

        val dotsHolderParams = findViewById<FrameLayout>(R.id.video_progress_dots_holder).layoutParams
        dotsHolderParams.width = videoSurfaceRenderer.width
        dotsHolderParams.height = videoSurfaceRenderer.height

        val progressDots = findViewById<ProgressDots>(R.id.video_progress_dots)
        if (progressDots.isVisible) {
            progressDots.startProgress()
        } else {
            progressDots.stopProgress()
        }
    }

    /**
     * Snaps, with animation, to the same corner using the margins for the new mode.
     */
    fun toggleFullscreen(isFullscreen: Boolean) {
        fullscreen = isFullscreen
        recalculatePosition()
    }

    override fun toggleMutedIconVisibility(show: Boolean) {
        findViewById<ImageView>(R.id.video_muted_icon).beVisibleIf(show)
    }

    enum class Position {
        TOP_RIGHT,
        TOP_LEFT,
        BOTTOM_RIGHT,
        BOTTOM_LEFT
    }
}
