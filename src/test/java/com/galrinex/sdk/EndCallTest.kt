/*
 * Tests the four ways this side can hang up (the disconnect button, the host's endCall action,
 * back press and the ongoing-call notification's action) and checks each ended on both sides: a
 * hangup frame at the server, the peer connection client closing, callActions cleared, the
 * activity finishing and the peer ending with OTHER_PARTY. It also covers the ongoing-call
 * notification appearing once the activity stops and going when it starts again or the call ends,
 * back closing the chat before the call, audio routes driven by headset and Bluetooth broadcasts
 * and the speaker button, and the proximity wake lock of an audio-only call. Two tests build the
 * activity through a controller so they can drive its lifecycle.
 */
package com.galrinex.sdk

import android.app.NotificationManager
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.PowerManager
import android.view.View
import com.galrinex.sdk.api.peerConnection.PeerConnectionClient
import com.galrinex.sdk.model.GRV_EXTRA_VIDEO_CALL
import com.galrinex.sdk.notifications.ONGOING_CALL_NOTIFICATION_ID
import com.galrinex.sdk.ui.CallActivity
import com.galrinex.sdk.ui.CallContainerFragment
import com.galrinex.sdk.utils.hardwareUtils.AppRTCAudioManager.AudioDevice
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager

/**
 * Ending a call four ways (the other side ends with its reason), and the ongoing-call
 * notification, audio routing, proximity and keep-screen-on.
 */
class EndCallTest : CallTest() {

    /**
     * A getter, so each read wraps the notification service in a fresh shadow.
     */
    private val notifications
        get() = shadowOf(Host.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    /**
     * The peer joins the call of code, started here; both sides connect. Returns our channel.
     */
    private fun connected(code: String = newCode().also { start(it) }): String {
        peer.command("call $code")
        waitFor("ICE to connect", 60000) { CallContainerFragment.iceConnected }
        // Waits for the peer's own report that its ICE connected, so both sides are up before
        // hanging up.
        peer.await("GalrinexWebSocketClient send {\"type\":\"ice_connection\",\"connected\":true}", 60000)
        return container.callFragment.ownChannel
    }

    /**
     * A tap on the call frame brings back the controls once they have hidden themselves.
     */
    private fun showControls() {
        // Alpha below 1 means the controls have hidden or are fading; the wait covers the fade-in
        // after the tap.
        if (view<View>(R.id.actions_layout).alpha < 1f) view<View>(R.id.call_frame).performClick()
        waitFor("the controls") { view<View>(R.id.actions_layout).alpha == 1f }
    }

    /**
     * The hang-up went out, the media is released, the activity finishes and the peer ends with
     * reason.
     */
    private fun endedOnBothSides(channel: String) {
        waitFor("the activity to finish") { activity.isFinishing }
        // awaitFrame returns null on timeout, so this requires a hangup from our channel within 10
        // seconds.
        assertNotNull(server.awaitFrame("hangup", 10000, channel))
        assertTrue(PeerConnectionClient.isClosing && CallContainerFragment.callActions == null)
        // OTHER_PARTY is the reason the peer prints when this side ended the call.
        peer.await("CallContainerFragment disconnecting, end reason OTHER_PARTY", 30000)
    }

    @Test
    fun hangUpButtonEndsTheCall() {
        val channel = connected()
        showControls()
        view<View>(R.id.button_call_disconnect).performClick()
        endedOnBothSides(channel)
    }

    @Test
    fun endCallActionEndsTheCall() {
        val channel = connected()
        CallContainerFragment.callActions!!.endCall()
        endedOnBothSides(channel)
    }

    @Test
    fun backPressEndsTheCall() {
        val channel = connected()
        activity.onBackPressed()
        endedOnBothSides(channel)
    }

    @Test
    fun notificationDisconnectActionEndsTheCall() {
        val code = newCode()
        // Keeping the controller, instead of calling start, lets the test pause and stop the
        // activity later.
        val controller = Robolectric.buildActivity(CallActivity::class.java, Host.intent(code)).setup()
        activity = controller.get()
        val channel = connected(code)
        // No notification while the activity is in the foreground.
        assertNull(notifications.getNotification(ONGOING_CALL_NOTIFICATION_ID))

        // in the background the notification offers the way out
        controller.pause().stop()
        val notification = notifications.getNotification(ONGOING_CALL_NOTIFICATION_ID)!!
        // The first action is the disconnect; send fires its PendingIntent, which the SDK receives
        // as a local broadcast.
        notification.actions[0].actionIntent.send()
        hears("Notification received localbroadcast")
        endedOnBothSides(channel)
        assertNull(notifications.getNotification(ONGOING_CALL_NOTIFICATION_ID))
    }

    @Test
    fun callEndedByTheOtherSideInTheBackgroundTakesTheNotification() {
        val code = newCode()
        val controller = Robolectric.buildActivity(CallActivity::class.java, Host.intent(code)).setup()
        activity = controller.get()
        connected(code)
        controller.pause().stop()
        assertNotNull(notifications.getNotification(ONGOING_CALL_NOTIFICATION_ID))
        // Starting the activity again removes the notification.
        controller.start()
        assertNull(notifications.getNotification(ONGOING_CALL_NOTIFICATION_ID))

        controller.pause().stop()
        // The peer ending the call while we are stopped still finishes the activity and removes
        // the notification.
        peer.command("action endCall")
        waitFor("the activity to finish") { activity.isFinishing }
        assertNull(notifications.getNotification(ONGOING_CALL_NOTIFICATION_ID))
    }

    @Test
    fun backPressClosesTheChatFirst() {
        connected()
        showControls()
        view<View>(R.id.button_chat).performClick()
        // the chat shows on the next layout pass, which nothing else may ask for here
        activity.window.decorView.requestLayout()
        waitFor("the chat") { container.isChatVisible() }
        activity.onBackPressed()
        waitFor("the chat to close") { !container.isChatVisible() }
        assertTrue(!activity.isFinishing)
        peer.command("action endCall")
    }

    @Test
    fun audioFollowsHeadsetsAndTheSpeakerButton() {
        shadowOf(Host.app.packageManager).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true)
        connected()
        val peerController = container.peerController
        // a video call keeps the screen on and plays through the speaker
        assertTrue(view<View>(R.id.call_frame).keepScreenOn)
        assertEquals(AudioDevice.SPEAKER_PHONE, peerController.currentAudioDevice())
        // The state extra of ACTION_HEADSET_PLUG is 1 for plugged and 0 for unplugged.
        Host.app.sendBroadcast(Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1))
        waitFor("the wired headset") { peerController.currentAudioDevice() == AudioDevice.WIRED_HEADSET }
        val speaker = view<View>(R.id.controlbar_speaker)
        assertTrue(speaker.isShown)
        showControls()
        speaker.performClick()
        waitFor("the speaker") { peerController.currentAudioDevice() == AudioDevice.SPEAKER_PHONE && speaker.isActivated }
        showControls()
        // The speaker button toggles between the speaker and the plugged headset.
        speaker.performClick()
        waitFor("the wired headset again") { peerController.currentAudioDevice() == AudioDevice.WIRED_HEADSET }
        Host.app.sendBroadcast(Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0))
        // Unplugging in this call falls back to the earpiece, not the speaker.
        waitFor("the earpiece") { peerController.currentAudioDevice() == AudioDevice.EARPIECE }
        // An ACL_CONNECTED broadcast alone is expected to move the route to the Bluetooth headset.
        Host.app.sendBroadcast(Intent(BluetoothDevice.ACTION_ACL_CONNECTED))
        waitFor("the Bluetooth headset") { peerController.currentAudioDevice() == AudioDevice.BLUETOOTH_HEADSET }
        peer.command("action endCall")
    }

    @Test
    fun proximitySensorTurnsTheScreenOffInAnAudioCall() {
        shadowOf(Host.app.packageManager).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true)
        // Declares the proximity wake-lock level supported so the SDK can take that lock on the
        // emulated device.
        shadowOf(Host.app.getSystemService(Context.POWER_SERVICE) as PowerManager)
                .setIsWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, true)
        val code = newCode()
        start(code) { putExtra(GRV_EXTRA_VIDEO_CALL, false) }
        // The peer joins audio-only too, through the same extra passed in its command.
        peer.command("call $code $GRV_EXTRA_VIDEO_CALL=false")
        waitFor("ICE to connect", 60000) { CallContainerFragment.iceConnected }
        assertEquals(AudioDevice.EARPIECE, container.peerController.currentAudioDevice())
        // The latest wake lock taken is treated as the proximity lock.
        val proximity = ShadowPowerManager.getLatestWakeLock()
        waitFor("the proximity lock") { proximity.isHeld }
        // An audio call leaves the screen to the proximity lock rather than keeping it on.
        assertTrue(!view<View>(R.id.call_frame).keepScreenOn)

        // on the speaker the screen stays on
        showControls()
        view<View>(R.id.controlbar_speaker).performClick()
        // Switching to the speaker releases the proximity lock.
        waitFor("the proximity lock to go") { !proximity.isHeld }
        peer.command("action endCall")
    }
}
