/*
 * Runnable that hides the given icon and slides the fragment's lock icon horizontally to a
 * position that depends on layout direction.
 */
package com.galrinex.sdk.fragments

import android.widget.ImageView
import android.widget.TextView
import com.galrinex.sdk.R
import com.galrinex.sdk.extensions.activityMargin
import com.galrinex.sdk.extensions.beInvisible
import com.galrinex.sdk.extensions.isLTRLayout

internal class CallFragmentOnRoomLockChangedRunnable(private val icon: ImageView, private val fragment: CallFragment) : Runnable {

    override fun run() {
        icon.beInvisible()
        // In left-to-right layouts the target is 0; otherwise it is icon width plus code text
        // width (0 if that view is missing) plus activity margin, e.g. 48 + 120 + 16 = 184.
        val x = if (icon.context.isLTRLayout) 0f else (icon.width + (fragment.view!!.findViewById<TextView>(R.id.controlbar_code)?.width?.toFloat()
            ?: 0f) + icon.context.activityMargin)
        // The fragment's view must be non-null or the !! throws; a missing lock view skips the
        // animation.
        fragment.view!!.findViewById<ImageView>(R.id.controlbar_lock)?.animate()?.setDuration(300)?.x(x)
    }
}
