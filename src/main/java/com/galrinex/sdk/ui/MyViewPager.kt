/*
 * A ViewPager whose swiping can be switched off entirely or blocked in one direction. Both touch
 * handlers ask isSwipeAllowed. That method records the x position on ACTION_DOWN and rejects a
 * move to the right of that position while preventSwipeLeft is set. Only interception also stops
 * while DragLayout.isDragged is true. Exceptions from ViewPager's handlers are caught and reported
 * as not handled.
 */
package com.galrinex.sdk.ui

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

open class MyViewPager : ViewPager {
    var isSwipingEnabled = true

    internal var startX: Float = 0f
    internal var preventSwipeLeft = false

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    private fun isSwipeAllowed(ev: MotionEvent): Boolean {
        when (ev.action) {
            MotionEvent.ACTION_DOWN -> {
                startX = ev.x
            }
            MotionEvent.ACTION_MOVE -> {
                // A move with ev.x above startX is blocked; moves to the left always pass.
                if (ev.x > startX) {
                    if (preventSwipeLeft) return false
                }
            }
        }
        return true
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // Only interception checks the drag state; onTouchEvent still passes events on during a
        // drag.
        if (isSwipingEnabled && !DragLayout.isDragged) {
            try {
                if (isSwipeAllowed(ev)) {
                    return super.onInterceptTouchEvent(ev)
                }
            } catch (e: Exception) {
                return false
            }
        }

        return false
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        if (isSwipingEnabled) {
            try {
                if (isSwipeAllowed(ev)) {
                    return super.onTouchEvent(ev)
                }
            } catch (e: Exception) {
                return false
            }
        }

        return false
    }
}
