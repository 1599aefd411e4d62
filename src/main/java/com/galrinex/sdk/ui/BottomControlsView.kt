/*
 * Keeps the icons and activated state of the microphone and camera buttons in step with the call
 * controls repository. Nothing is bound until setParentFragment runs. Each emission from the
 * repository picks a light or dark crossed icon and sets the button's activated flag.
 */
package com.galrinex.sdk.ui

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import com.galrinex.sdk.R
import com.galrinex.sdk.model.callControlsRepository

class BottomControlsView(context: Context,
                         attrs: AttributeSet): RxLayout(context, attrs) {

    /**
     * lateinit: reading it before setParentFragment throws.
     */
    lateinit var mParentFragment: CallContainerFragment

    /**
     * Enabled gives the light crossed icon and disabled gives the dark one; getCameraIcon follows
     * the same rule.
     */
    private fun getAudioIcon(audioEnabled: Boolean): Int {
        return if (audioEnabled) {
            R.drawable.grv_ic_mic_crossed_light
        } else {
            R.drawable.grv_ic_mic_crossed_dark
        }
    }

    private fun getCameraIcon(cameraEnabled: Boolean): Int {
        return if (cameraEnabled) {
            R.drawable.grv_ic_camera_crossed_light
        } else {
            R.drawable.grv_ic_camera_crossed_dark
        }
    }

    fun setParentFragment(parentFragment: CallContainerFragment) {
        mParentFragment = parentFragment


        // Each call binds new subscriptions, so calling setParentFragment twice sets up two
        // bindings.
        bind(this,
                callControlsRepository.observeMicrophoneEnabled,
                onNextInput@ {
                    findViewById<ImageView>(R.id.button_disable_microphone).setImageResource(getAudioIcon(it))
                    // Activated is the inverse of enabled, so the button shows as activated while
                    // the microphone is off.
                    findViewById<ImageView>(R.id.button_disable_microphone).isActivated = !it
                })
        bind(this,
                callControlsRepository.observeCameraEnabled,
                onNextInput@ {
                    findViewById<ImageView>(R.id.button_disable_video_call).setImageResource(getCameraIcon(it))
                    findViewById<ImageView>(R.id.button_disable_video_call).isActivated = !it
                })
    }
}
