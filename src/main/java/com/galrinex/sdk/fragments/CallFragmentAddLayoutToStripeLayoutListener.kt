/*
 * One-shot global layout listener that places the horizontal scroll view at the fragment's stripe
 * coordinates and can reveal it, then unregisters from the stripe's observer.
 */
package com.galrinex.sdk.fragments

import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.view.ViewTreeObserver
import com.galrinex.sdk.R
import com.galrinex.sdk.extensions.beVisible
import com.galrinex.sdk.ui.CallContainerFragment
import com.galrinex.sdk.ui.CallLayout

internal class CallFragmentAddLayoutToStripeLayoutListener(
    private val view: HorizontalScrollView,
    private val staticLayout: CallLayout,
    private val fragment: CallFragment,
    private val channel: String
) : ViewTreeObserver.OnGlobalLayoutListener {

    override fun onGlobalLayout() {
        // Both checks must pass before the view is shown; otherwise its visibility is left
        // unchanged rather than hidden.
        if (!fragment.isTransparentChatVisible && CallContainerFragment.iceConnected) {
            view.beVisible()
        }

        // The second setDuration(300) replaces the 1 ms one, so x animates over 300 ms while y is
        // set at once.
        view.animate().setDuration(1L).x(fragment.getStripeX()).setDuration(300L)
        view.y = fragment.getStripeY()

        // Unregister so this only runs on the first layout pass
        val stripe: LinearLayout = view.findViewById(R.id.call_multiparty_stripe)
        stripe.viewTreeObserver.removeOnGlobalLayoutListener(this)
    }
}
