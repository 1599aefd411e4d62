/*
 * Renderer frame listener that forwards each bitmap it receives to the UI thread, where it becomes
 * the channel's avatar.
 */
package com.galrinex.sdk.fragments

import android.graphics.Bitmap
import com.galrinex.sdk.ui.FitRatioVideoRenderer
import org.webrtc.EglRenderer

internal class CallFragmentTakeRendererSnapshotListener(
    val fragment: CallFragment,
    val renderer: FitRatioVideoRenderer,
    val channel: String
) : EglRenderer.FrameListener {

    override fun onFrame(bitmap: Bitmap) {
        // Skip frames once the fragment is detached or its parent destroyed
        if (fragment.isAdded && !fragment.parentFragment.isDestroyed) {
            // A null activity drops the frame silently.
            fragment.activity?.runOnUiThread(CallFragmentTakeRendererSnapshotFrameRunnable(this, bitmap))
        }
    }
}
