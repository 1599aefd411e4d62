/*
 * Runs on the UI thread with one snapshot frame. It detaches the listener so later frames are
 * ignored, then stores a rounded avatar for the channel and refreshes the chat avatars.
 */
package com.galrinex.sdk.fragments

import android.graphics.Bitmap
import com.galrinex.sdk.extensions.logCs
import com.galrinex.sdk.model.ChatAvatar

internal class CallFragmentTakeRendererSnapshotFrameRunnable(
    private val listener: CallFragmentTakeRendererSnapshotListener,
    private val bitmap: Bitmap
) : Runnable {

    override fun run() {
        try {
            // A NullPointerException here is only logged, and the avatar is still stored.
            listener.renderer.removeFrameListener(listener)
        } catch (e: NullPointerException) {
            e.logCs()
        }

        listener.fragment.participantAvatars[listener.channel] =
            ChatAvatar(listener.fragment.getRoundedAvatar(bitmap), true)
        listener.fragment.chatView.refreshAvatars()
    }
}
