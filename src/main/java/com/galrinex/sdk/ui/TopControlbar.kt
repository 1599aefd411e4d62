package com.galrinex.sdk.ui

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import com.galrinex.sdk.R
import com.galrinex.sdk.extensions.beVisibleIf
import com.galrinex.sdk.model.callControlsRepository

/**
 * The control bar at the top of the call screen.
 */
class TopControlbar(context: Context, attrs: AttributeSet?) : RxLayout(context, attrs) {

    /**
     * Reading this before setParentFragment throws UninitializedPropertyAccessException.
     */
    lateinit var mParentFragment: CallContainerFragment

    fun setParentFragment(parentFragment: CallContainerFragment) {
        mParentFragment = parentFragment

        // The speaker button is offered only when there is more than one audio output to pick.
        bind(this, callControlsRepository.observeAudioOutputsCount) {
            findViewById<ImageView>(R.id.controlbar_speaker).beVisibleIf(it > 1)
        }
        bind(this, callControlsRepository.observeSpeakerEnabled) {
            findViewById<ImageView>(R.id.controlbar_speaker).isActivated = it
        }
    }
}
