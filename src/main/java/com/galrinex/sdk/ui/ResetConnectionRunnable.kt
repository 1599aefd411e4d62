/*
 * Rebuilds the call's connections on the UI thread after a reset: it recreates renderers,
 * reinitializes the peer controller unless only the sender was released, points the receiver
 * channel at the non-sender channel and recreates connections. It then checks the offer and, when
 * requested, signals restart readiness.
 */
package com.galrinex.sdk.ui

import com.galrinex.sdk.fragments.CallFragment

class ResetConnectionRunnable(
    private val handler: ResetConnectionHandler,
    private val releasedSenderOnly: Boolean
) : () -> Unit {
    override fun invoke() {
        val fragment = handler.fragment
        fragment.createVideoRenderers()
        if (!releasedSenderOnly) {
            fragment.peerController.onCreate(
                fragment.applicationContext,
                fragment.peerConnectionEvents,
                handler.speakerEnabled
            )
        }
        // Must be assigned before the next line reads it to pick the receiver renderer.
        CallFragment.receiverPeerConnectionChannel = fragment.callFragment.nonSenderChannel
        val receiverRenderer = fragment.callFragment.getRendererForChannel(CallFragment.receiverPeerConnectionChannel)
        val rootEglBase = fragment.rootEglBase
        // Without an EGL base, createAfterReset is skipped, but checkOffer below still runs.
        rootEglBase?.let {
            fragment.peerController.createAfterReset(
                handler.params,
                it,
                fragment.callFragment.localRenderer,
                receiverRenderer)
        }
        fragment.peerController.checkOffer(handler.params, handler.channel)
        if (handler.sendReady) {
            val client = fragment.socketClient
            if (client != null) {
                client.sendRestartReady(handler.channel)
            }
        }
        // Re-enables remote-problem reporting in PeerConnectionEventsHandler.onIceDisconnected.
        fragment.wasLocalCameraToggled = false
    }
}
