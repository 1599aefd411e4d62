/*
 * Stores the view's measured width as the fragment's containerWidth, then has the fragment recheck
 * call duration visibility.
 */
package com.galrinex.sdk.fragments

import android.view.View

internal class CallFragmentOnCreateViewRunnable(
    private val view: View,
    private val fragment: CallFragment
) : Runnable {

    override fun run() {
        fragment.containerWidth = view.measuredWidth

        fragment.checkCallDurationVisibility()
    }
}
