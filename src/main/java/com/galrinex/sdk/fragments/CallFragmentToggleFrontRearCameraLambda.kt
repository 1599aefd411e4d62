/*
 * Function object that, when invoked, posts the camera toggle runnable to the UI thread if an
 * activity is present.
 */
package com.galrinex.sdk.fragments

internal class CallFragmentToggleFrontRearCameraLambda(val fragment: CallFragment) : () -> Unit {

    override fun invoke() {
        fragment.activity?.runOnUiThread(CallFragmentToggleFrontRearCameraRunnable(this))
    }
}
