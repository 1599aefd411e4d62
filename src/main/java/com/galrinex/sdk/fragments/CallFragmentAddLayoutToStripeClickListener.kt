/*
 * Click handler that ignores which view was clicked and asks the CallFragment to maximize the
 * static layout for its stored channel, passing true.
 */
package com.galrinex.sdk.fragments

import android.view.View
import androidx.fragment.app.FragmentActivity

internal class CallFragmentAddLayoutToStripeClickListener(
    private val activity: FragmentActivity,
    private val fragment: CallFragment,
    private val channel: String
) : View.OnClickListener {

    override fun onClick(view: View) {
        fragment.maximizeStaticLayout(channel, true)
    }
}
