/*
 * Callback that plays the fragment's end sound one second after invocation, posted through a
 * Handler on the invoking thread.
 */
package com.galrinex.sdk.ui

import android.os.Handler
import com.galrinex.sdk.extensions.logCs

internal class EndSoundAction(private val fragment: CallContainerFragment): () -> Unit {
    override fun invoke() {
        Handler().postDelayed({
            logCs("CallContainerFragment playEndSound")
            fragment.playEndSound()
        }, 1000)
    }
}
