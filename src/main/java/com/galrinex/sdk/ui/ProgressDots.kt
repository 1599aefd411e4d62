/*
 * Draws a row of white dots, one fully opaque and the rest faded, and animates which dot is
 * opaque. startProgress posts the step runnable through the view's message queue. Each run
 * advances activeDot, redraws and posts itself again, so the loop keeps going on its own until
 * stopProgress removes the pending run. onMeasure sizes the view from the dot size alone, plus
 * padding.
 */
package com.galrinex.sdk.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import com.galrinex.sdk.R

/**
 * Three dots; while started, the highlighted dot moves one place to the right at each step.
 */
class ProgressDots(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    private val dotSize = resources.getDimension(R.dimen.grv_progress_dot_size)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }

    private var activeDot = 0
    private var isRunning = false

    private val step = object : Runnable {
        override fun run() {
            // Wraps around: with three dots the highlight goes 0, 1, 2, then back to 0.
            activeDot = (activeDot + 1) % DOTS
            invalidate()
            postDelayed(this, STEP_DURATION)
        }
    }

    /**
     * Calling it again while running changes nothing.
     */
    fun startProgress() {
        if (isRunning) return
        isRunning = true
        postDelayed(step, STEP_DURATION)
    }

    fun stopProgress() {
        isRunning = false
        removeCallbacks(step)
        // Resetting here makes the next start begin again from the first dot.
        activeDot = 0
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The dots are a dot's width apart: three dots take five dot widths.
        val width = (dotSize * (2 * DOTS - 1)).toInt() + paddingLeft + paddingRight
        val height = dotSize.toInt() + paddingTop + paddingBottom
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val radius = dotSize / 2
        for (i in 0 until DOTS) {
            paint.alpha = if (i == activeDot) 255 else 90
            // With dotSize 10 and no padding, the centers fall at 5, 25 and 45, which fills the 50
            // pixels measured.
            canvas.drawCircle(paddingLeft + radius + i * 2 * dotSize, paddingTop + radius, radius, paint)
        }
    }

    companion object {
        private const val DOTS = 3
        private const val STEP_DURATION = 400L
    }
}
