package com.galrinex.sdk.fragments

/**
 * The UI-thread step after a camera switch: the renderers are mirrored for the new camera.
 */
internal class CallFragmentToggleFrontRearCameraRunnable(private val switchedCallback: CallFragmentToggleFrontRearCameraLambda) : Runnable {

    override fun run() {
        switchedCallback.fragment.handleMirrors()
    }
}
