/*
 * Shows the no-video-support string as a long toast, and skips it when the fragment has no
 * activity.
 */
package com.galrinex.sdk.ui

import android.widget.Toast
import com.galrinex.sdk.R
import com.galrinex.sdk.extensions.toast

class NoVideoSupportAction(private val fragment: CallContainerFragment) : Function0<Unit> {

    override fun invoke() {
        fragment.activity?.toast(R.string.grv_no_video_support, Toast.LENGTH_LONG)
    }
}
