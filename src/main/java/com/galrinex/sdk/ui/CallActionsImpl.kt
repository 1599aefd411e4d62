/*
 * Turns CallActions commands into calls on a CallContainerFragment. Most requests are posted to
 * the UI thread. The camera, audio, video and room-lock requests compare the wanted state with the
 * current one and toggle only when they differ, so a request that matches the current state does
 * nothing. Ending the call and passing on a signed token run directly on the calling thread.
 */
package com.galrinex.sdk.ui

import com.galrinex.sdk.interfaces.CallActions

class CallActionsImpl(private val fragment: CallContainerFragment) : CallActions {

    override fun endCall() {
        fragment.disconnectWithoutBackgrounding(true)
    }

    override fun switchCamera(useFront: Boolean) {
        fragment.runOnUiThread {
            // The camera is flipped only while video is on; with video off, a switch request is
            // dropped.
            if (fragment.peerController.videoCallEnabled && fragment.peerController.isFrontCamera != useFront) {
                fragment.callFragment.toggleFrontRearCamera()
            }
        }
    }

    override fun toggleAudio(enable: Boolean) {
        fragment.runOnUiThread {
            if (fragment.peerController.audioEnabled != enable) {
                fragment.callFragment.toggleMute()
            }
        }
    }

    override fun toggleRecording(enable: Boolean, layout: Int) {
        fragment.runOnUiThread {
            fragment.callFragment.toggleSDKRecording(enable, layout)
        }
    }

    override fun toggleRoomLock(enable: Boolean) {
        fragment.runOnUiThread {
            if (fragment.callFragment.isRoomLocked != enable) {
                fragment.roomLockChanged(enable)
            }
        }
    }

    override fun toggleVideo(enable: Boolean) {
        fragment.runOnUiThread {
            if (fragment.peerController.videoCallEnabled != enable) {
                fragment.callFragment.toggleCameraState()
            }
        }
    }

    override fun tokenSigned(token: String) {
        fragment.useSignedToken(token)
    }

    /**
     * Behaves like the two-argument form with layout 0.
     */
    override fun toggleRecording(enable: Boolean) {
        fragment.runOnUiThread {
            fragment.callFragment.toggleSDKRecording(enable, 0)
        }
    }
}
