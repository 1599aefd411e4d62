/*
 * A WebRTC surface renderer that uses aspect-fill when the device and stream orientations match
 * and aspect-fit when they differ, with a forceFit flag that pins it to fit. setupFrameResolution
 * works out the stream orientation from the frame size. In drag or stripe mode it also resizes the
 * layout params to the frame's aspect ratio. initialize stores the activity and the drag flag
 * before init. init runs super.init with a BlackWhiteGlRectDrawer only once until release clears
 * isInit.
 */
package com.galrinex.sdk.ui

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.util.AttributeSet
import com.galrinex.sdk.R
import com.galrinex.sdk.extensions.callStripeSize
import com.galrinex.sdk.extensions.orientationInt
import org.webrtc.EglBase
import org.webrtc.RendererCommon
import org.webrtc.SurfaceViewRenderer

/**
 * Picks fill or fit scaling by comparing device and stream orientation (Configuration's
 * ORIENTATION_PORTRAIT or ORIENTATION_LANDSCAPE). A forced fit overrides that choice.
 */
class FitRatioVideoRenderer @JvmOverloads constructor(context: Context, attrs: AttributeSet) : SurfaceViewRenderer(context, attrs) {
    /**
     * Once this is true, setFit stops changing the scaling, and stripe mode sets its scaling
     * directly in setupFrameResolution.
     */
    private var isOnStripe = false
    internal var isInit = false
    private var wasPreviewSetup = false
    var forceFit = false
        private set
    private var isDragLayout = false

    var activity: Activity? = null
    /**
     * Read once from the context; callers keep it current so that recheckScaleType and
     * updateScaleType can compare it with the stream.
     */
    var deviceOrientation = context.orientationInt
    var streamOrientation = Configuration.ORIENTATION_PORTRAIT

    init {
        // isOnStripe is still false at this point, so every renderer starts with aspect-fit.
        setFit()
    }

    private fun setFit() {
        if (!isOnStripe) {
            setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT)
        }
    }

    override fun init(sharedContext: EglBase.Context?, rendererEvents: RendererCommon.RendererEvents?) {
        if (!isInit) {
            // The flag is set before the call, so repeated init calls skip super.init until
            // release clears it.
            isInit = true
            // Created here because it is passed as the drawer to super.init.
            glDrawer = BlackWhiteGlRectDrawer()

            try {
                super.init(sharedContext, rendererEvents, EglBase.CONFIG_PLAIN, glDrawer)
            } catch (e: RuntimeException) {
            }
        }
    }

    var glDrawer: BlackWhiteGlRectDrawer? = null


    /**
     * isDragLayout must be set before setupFrameResolution, which decides the sizing branch from
     * it.
     */
    fun initialize(activity: Activity?, sharedContext: EglBase.Context?, rendererEvents: RendererCommon.RendererEvents?, isDragLayout: Boolean, isSecure: Boolean) {
        this.activity = activity
        this.isDragLayout = isDragLayout
        init(sharedContext, rendererEvents)
        setSecure(isSecure)
    }

    fun recheckScaleType() {
        if (forceFit) return

        if (deviceOrientation == streamOrientation) {
            setFill()
        } else {
            setFit()
        }
    }

    override fun release() {
        // A second release, or a release without init, skips super.release.
        if (isInit) {
            isInit = false
            super.release()
        }

        wasPreviewSetup = false
    }

    internal fun setFill() {
        // This does nothing while forceFit is on; the stripe branch of setupFrameResolution calls
        // setScalingType itself and so bypasses this check.
        if (!forceFit) {
            setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
        }
    }

    fun setIsOnStripe() {
        // Puts this surface in the media-overlay layer above other surfaces.
        setZOrderMediaOverlay(true)
        isOnStripe = true
        forceFit = true
        setFit()
    }

    fun setupFrameResolution(width: Int, height: Int) {
        val defaultStripeSize = resources.getDimension(R.dimen.grv_multiparty_stripe_height).toInt()

        // A square frame counts as landscape here, for example 640x480 and 480x480 give landscape
        // and 480x640 gives portrait.
        val streamOrientation = if (width >= height) {
            Configuration.ORIENTATION_LANDSCAPE
        } else {
            Configuration.ORIENTATION_PORTRAIT
        }

        this.streamOrientation = streamOrientation

        updateScaleType(streamOrientation)

        if (isDragLayout) {
            val aspectRatio = width.toFloat() / height.toFloat()

            if (aspectRatio > 1) {
                // width larger than height
                layoutParams.height = defaultStripeSize
                // For example, 1280x720 gives a ratio of about 1.78, so a stripe height of 100
                // gives a width of 177.
                layoutParams.width = (layoutParams.height * aspectRatio).toInt()
            } else {
                // width smaller than height
                layoutParams.width = defaultStripeSize
                // For example, 720x1280 gives a ratio of 0.5625, so a width of 100 gives a height
                // of 177.
                layoutParams.height = (layoutParams.width / aspectRatio).toInt()
            }

        } else if (isOnStripe) {
            val stripeSize = context.callStripeSize

            // The check is strict, so a square frame takes the portrait branch: its ratio is 1, so
            // it gets a square cell with fit.
            if (width > height) {
                // landscape, square cell filled by the video
                layoutParams.height = stripeSize
                layoutParams.width = stripeSize
                setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
            } else {
                // portrait
                layoutParams.height = stripeSize
                // For example, 480x640 with a stripe size of 120 gives a width of 90.
                layoutParams.width = (layoutParams.height * ((width.toFloat()) / height.toFloat())).toInt()
                setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT)
            }
        }
    }

    fun toggleForceFit(set: Boolean) {
        // Returns early when the value does not change, so the scaling is not reapplied.
        if (set == forceFit) return

        forceFit = set

        if (set) {
            setFit()
        } else {
            // Clearing the flag lets orientation decide again between fill and fit.
            recheckScaleType()
        }
    }

    fun updateScaleType(newStreamOrientation: Int) {
        if (deviceOrientation == newStreamOrientation) {
            setFill()
        } else {
            setFit()
        }
        // Stored after the choice is made; setupFrameResolution has already stored the same value.
        streamOrientation = newStreamOrientation
    }
}
