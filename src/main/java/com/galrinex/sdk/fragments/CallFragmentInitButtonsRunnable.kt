/*
 * Runnable whose only action is fading out the TextView it was built with.
 */
package com.galrinex.sdk.fragments

import android.widget.TextView
import com.galrinex.sdk.extensions.fadeOut

internal class CallFragmentInitButtonsRunnable(private val view: TextView) : Runnable {

    override fun run() {
        view.fadeOut()
    }
}
