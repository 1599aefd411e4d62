/*
 * Posts a UI thread runnable that carries this object; does nothing when the fragment has no
 * activity.
 */
package com.galrinex.sdk.fragments

internal class CallFragmentRemoteProblemRunnable(val fragment: CallFragment, val id: String) : Runnable {

    override fun run() {
        fragment.activity?.runOnUiThread(CallFragmentRemoteProblemUiRunnable(this))
    }
}
