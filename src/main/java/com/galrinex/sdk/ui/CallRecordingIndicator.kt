/*
 * Draws a recording indicator as a fixed inner circle over a background circle whose radius pulses
 * between the inner and outer radius. Each onDraw derives the radius from time elapsed since
 * resetPulses, flips direction every second and requests another frame. After MAX_PULSES flips the
 * radius stays fixed while redraws continue.
 */
package com.galrinex.sdk.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

import com.galrinex.sdk.R

/**
 * Class to show call recording indicator.
 */
class CallRecordingIndicator(context: Context, attrs: AttributeSet) : View(context, attrs) {
    // Predefined values
    val MAX_RADIUS_VALUE = context.resources.getDimension(R.dimen.grv_recording_indicator_size) / 2
    val MIN_RADIUS_VALUE = context.resources.getDimension(R.dimen.grv_recording_indicator_inner_circle) / 2
    val DIFFERENCE = MAX_RADIUS_VALUE - MIN_RADIUS_VALUE
    var largeRadius: Float = MIN_RADIUS_VALUE

    // Animation
    val MAX_PULSES = 5
    val ANIMATION_DURATION = 1000
    var startTime: Long = 0
    var pulseCnt = 0

    // Look
    var circlePaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
    var backgroundPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
    var center: Float = 0f

    var isGrowing: Boolean = true

    init {
        circlePaint.color = context.resources.getColor(R.color.grv_primary)
        backgroundPaint.color = context.resources.getColor(R.color.grv_recording_indicator_bg)
    }

    override fun onDraw(canvas: Canvas) {
        if (pulseCnt < MAX_PULSES) {
            // Half the width is computed once, on the first draw, and used for both coordinates.
            if (this.center == 0f) this.center = (measuredWidth / 2).toFloat()

            val time = System.currentTimeMillis()
            val runningTime = time - startTime
            // Integer division counts whole seconds; at 1500 ms, 1 > pulseCnt 0, so the direction
            // flips to shrinking and pulseCnt becomes 1.
            if (runningTime / ANIMATION_DURATION > pulseCnt) {
                isGrowing = !isGrowing
                pulseCnt++
            }
            // Scales the fraction of the current second to the radius range; at 1500 ms diff is
            // half of DIFFERENCE, giving the midpoint radius.
            val diff = (runningTime % ANIMATION_DURATION).toFloat() / ANIMATION_DURATION * DIFFERENCE
            when (isGrowing) {
                true -> largeRadius = MIN_RADIUS_VALUE + diff
                false -> largeRadius = MAX_RADIUS_VALUE - diff
            }
        }
        canvas.drawCircle(this.center, this.center, largeRadius, backgroundPaint)
        canvas.drawCircle(this.center, this.center, MIN_RADIUS_VALUE, circlePaint)
        invalidate()
        super.onDraw(canvas)
    }

    /**
     * Elapsed time in onDraw is measured from the startTime set here.
     */
    fun resetPulses() {
        pulseCnt = 0
        startTime = System.currentTimeMillis()
        isGrowing = true
        largeRadius = MIN_RADIUS_VALUE
    }
}
