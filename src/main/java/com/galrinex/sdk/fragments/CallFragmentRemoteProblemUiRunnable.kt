package com.galrinex.sdk.fragments

/**
 * The UI-thread half of [CallFragmentRemoteProblemRunnable]: shows the no-connection state for the
 * participant through the fragment's own delayed task.
 */
internal class CallFragmentRemoteProblemUiRunnable(private val problemRunnable: CallFragmentRemoteProblemRunnable) : Runnable {

    override fun run() {
        problemRunnable.fragment.RemoteProblemStartedTask(problemRunnable.id).run()
    }
}
