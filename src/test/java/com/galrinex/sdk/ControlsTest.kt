/*
 * Tests the call's control bar in a connected two-party call: each control is clicked as a user
 * would, after a tap on the call frame restores hidden controls, and the reverse step usually goes
 * through the host-facing callActions. Results are checked in the SDK's own state (peer
 * controller, call fragment), in the views' activated state, visibility and alpha, and in what the
 * shared server or peers record. The room lock uses the second peer to show a locked room turning
 * a joiner away, and recording needs a client id the server has marked pro, with the server's
 * quota switch reset in finally.
 */
package com.galrinex.sdk

import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import android.widget.ImageView
import com.galrinex.sdk.model.GRV_EXTRA_CLIENT_ID
import com.galrinex.sdk.ui.CallContainerFragment
import com.galrinex.sdk.utils.hardwareUtils.AppRTCAudioManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * Mute, camera on/off and switch, speaker, room lock, recording (pro users only).
 */
class ControlsTest : CallTest() {

    /**
     * callActions is static and is cleared when a call ends, so the !! fails the test at once if
     * no call is live.
     */
    private val actions get() = CallContainerFragment.callActions!!

    /**
     * Returns the code so the lock tests can look the room up on the server; extras let
     * proUserRecords add its client id.
     */
    private fun connect(code: String = newCode(), extras: Intent.() -> Unit = {}): String {
        start(code, extras)
        peer.command("call $code")
        waitFor("ICE to connect") { CallContainerFragment.iceConnected }
        return code
    }

    /** A user's tap on a control; a tap on the call first shows the controls when they hid. */
    private fun click(id: Int) {
        if (view<View>(R.id.actions_layout).alpha != 1f) {
            view<View>(R.id.call_frame).performClick()
            waitFor("the controls to show") { view<View>(R.id.actions_layout).alpha == 1f }
        }
        view<View>(id).performClick()
    }

    private fun recordingContent() =
            shadowOf(view<ImageView>(R.id.controlbar_recording_content).background).createdFromResId

    @Test
    fun muteReachesTheOtherSide() {
        connect()
        click(R.id.button_disable_microphone)
        // The peer's log shows the mute frame with muted true; the SDK's audio flag and the
        // activated button follow.
        peer.await("\"muted\":true}")
        assertFalse(container.peerController.audioEnabled)
        waitFor("the muted button") { view<ImageView>(R.id.button_disable_microphone).isActivated }

        actions.toggleAudio(true)
        peer.await("\"muted\":false}")
        waitFor("the unmuted button") { !view<ImageView>(R.id.button_disable_microphone).isActivated }
        peer.command("action endCall")
    }

    @Test
    fun cameraOffTurnsTheLocalVideoOff() {
        connect()
        click(R.id.button_disable_video_call)
        waitFor("the camera off") { !container.peerController.videoCallEnabled && view<ImageView>(R.id.button_disable_video_call).isActivated }
        // With the camera off, the draggable local preview is hidden.
        assertFalse(container.callFragment.dragRenderer.isShown)
        // Turning the camera off renegotiates, so the peer receives a new_description frame.
        peer.await("received {\"type\":\"new_description\"")

        actions.toggleVideo(true)
        waitFor("the camera on") { container.peerController.videoCallEnabled && !view<ImageView>(R.id.button_disable_video_call).isActivated }
        peer.command("action endCall")
    }

    @Test
    fun switchReportsTheOtherCamera() {
        connect()
        click(R.id.controlbar_switch_camera)
        waitFor("the rear camera") { !container.isFrontCamera && !container.peerController.isFrontCamera }
        actions.switchCamera(true)
        waitFor("the front camera") { container.isFrontCamera && container.peerController.isFrontCamera }
        peer.command("action endCall")
    }

    @Test
    fun speakerButtonChangesTheRoute() {
        // Declared before connecting, so the SDK sets up audio on a device with telephony; the
        // speaker button is then expected to show and start active.
        shadowOf(Host.app.packageManager).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true)
        connect()
        val speaker = view<ImageView>(R.id.controlbar_speaker)
        waitFor("the speaker button") { speaker.visibility == View.VISIBLE && speaker.isActivated }
        click(R.id.controlbar_speaker)
        waitFor("the earpiece") { container.peerController.currentAudioDevice() == AppRTCAudioManager.AudioDevice.EARPIECE && !speaker.isActivated }
        // turning the camera back on leaves the earpiece for the speaker
        actions.toggleVideo(false)
        actions.toggleVideo(true)
        waitFor("the speaker") { container.peerController.currentAudioDevice() == AppRTCAudioManager.AudioDevice.SPEAKER_PHONE && speaker.isActivated }
        peer.command("action endCall")
    }

    @Test
    fun lockedRoomRefusesAThirdMember() {
        val code = connect()
        click(R.id.controlbar_lock)
        peer.await("received {\"type\":\"lock_room\"}")
        waitFor("the server to lock") { server.rooms[code]?.locked == true }
        // While locked the code is INVISIBLE; after unlocking it must be VISIBLE with alpha back
        // at 1.
        waitFor("the code to hide") { view<View>(R.id.controlbar_code).visibility == View.INVISIBLE }
        peer2.command("call $code")
        // A locked room turns the third member away with end reason BUSY.
        peer2.await("end reason BUSY")

        actions.toggleRoomLock(false)
        peer.await("received {\"type\":\"unlock_room\"}")
        waitFor("the server to unlock") { server.rooms[code]?.locked == false }
        waitFor("the code to show") { view<View>(R.id.controlbar_code).run { visibility == View.VISIBLE && alpha == 1f } }
        peer.command("action endCall")
    }

    @Test
    fun lockNoticesAreNotSentBack() {
        val code = connect()
        waitFor("the own channel") { container.callFragment.ownChannel.isNotEmpty() }
        // The peer's channel is whichever room channel is not ours; it is needed to ask the server
        // whether the peer sent a lock frame.
        val peerChannel = server.rooms[code]!!.channels.first { it != container.callFragment.ownChannel }
        actions.toggleRoomLock(true)
        actions.toggleRoomLock(false)
        peer.await("received {\"type\":\"unlock_room\"}")
        // the server's notices only update the screens; sent back, they would lock and unlock forever
        assertNull("the peer sent a notice back", server.awaitFrame("lock_room", 3000, peerChannel))
        // Exactly one lock_room from our channel: our single toggle, with no echo.
        assertEquals(1, server.received.count { it.channel == container.callFragment.ownChannel && it.type == "lock_room" })
        assertEquals(false, server.rooms[code]?.locked)
        peer.command("action endCall")
    }

    @Test
    fun recordingIsHiddenForANonProUser() {
        val code = newCode()
        start(code)
        // The waiting view means no one has joined yet; recording must stay hidden for a non-pro
        // user both before and after connecting.
        waitFor("the waiting view") { view<View>(R.id.basic_waiting_progress_text)?.isShown == true }
        assertNotEquals(View.VISIBLE, view<View>(R.id.controlbar_recording_holder_wrapper).visibility)
        peer.command("call $code")
        waitFor("ICE to connect") { CallContainerFragment.iceConnected }
        waitFor("the call screen") { view<View>(R.id.button_chat).alpha == 1f }
        assertNotEquals(View.VISIBLE, view<View>(R.id.controlbar_recording_holder_wrapper).visibility)
        // the host asking anyway: the server says not pro
        actions.toggleRecording(true)
        hears("start recording error not_pro")
        assertNotEquals(View.VISIBLE, view<View>(R.id.controlbar_recording_holder_wrapper).visibility)
        assertFalse(heard.any { it.contains("[host] recording file") })
        peer.command("action endCall")
    }

    @Test
    fun proUserRecords() {
        // A "pro" prefix plus a fresh code gives a client id unique to this test, which makePro
        // registers on the shared server.
        val clientId = "pro${newCode()}"
        server.makePro(clientId)
        connect { putExtra(GRV_EXTRA_CLIENT_ID, clientId) }
        waitFor("the recording button") { view<View>(R.id.controlbar_recording_holder_wrapper).visibility == View.VISIBLE }
        click(R.id.controlbar_recording_holder_wrapper)
        hears("[host] recording file recording_")
        // The square content icon marks an active recording; the circle with no animation marks
        // the enabled but idle state.
        waitFor("ACTIVE") { recordingContent() == R.drawable.grv_recording_content_square }
        hears("[host] recording by me: true, by the other side: false")
        // The peer's listener must see the other side recording, not itself.
        peer.await("[host] recording by me: false, by the other side: true")
        peer.command("dump")
        // dump makes the peer print its screen, which must include the recording indicator.
        peer.await("[screen] CallRecordingIndicator #call_recording_indicator")

        actions.toggleRecording(false)
        peer.await("[host] recording by me: false, by the other side: false")
        waitFor("ENABLED") {
            recordingContent() == R.drawable.grv_recording_content_circle && view<View>(R.id.controlbar_recording_content).animation == null
        }

        // A full quota brings a toast and dims the button to 0.25; finally resets the switch so
        // later tests can record.
        server.recordingQuotaFull = true
        try {
            actions.toggleRecording(true)
            waitFor("the quota toast") { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.grv_rec_quota_reached) }
            // OVER_QUOTA: the button dims
            waitFor("OVER_QUOTA") { view<View>(R.id.controlbar_recording_holder_wrapper).alpha == 0.25f }
        } finally {
            server.recordingQuotaFull = false
        }
        peer.command("action endCall")
    }
}
