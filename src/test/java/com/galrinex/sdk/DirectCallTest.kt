/*
 * Tests calls placed to a "@name" instead of a room code. A helper registers a user on the shared
 * server in a given state, with logo and background images the server hosts, and each test starts
 * a call to that name and follows the waiting screen: locating then ringing for an available user,
 * the callee's images, and the leave-a-message form for unreachable, busy or unanswered users.
 * Messages left are checked in what the server stores, filtered by user name. One test changes the
 * server's ring delay, which an @After step restores.
 */
package com.galrinex.sdk

import android.provider.Settings
import android.util.Base64
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.galrinex.sdk.ui.CallContainerFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/**
 * Calling a user directly by "@name".
 */
class DirectCallTest : CallTest() {

    /** A user of the API whose logo and background the server serves. */
    private fun user(state: String, sendCodeWithRing: Boolean = false): String {
        // The time-based suffix makes each test register its own user on the shared server, so
        // leftMessages can be filtered by name.
        val name = "user${System.nanoTime() % 1000000}"
        // The same decoded PNG bytes serve as logo and background; the tests only check that a
        // drawable was set.
        val png = Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==", Base64.DEFAULT)
        server.putFile("$name-logo.png", png)
        server.putFile("$name-background.png", png)
        // Both URLs point at the server's own files path, so the SDK loads the images from the
        // same host and port.
        server.addUser(name, "http://${server.hostPort}/files/$name-logo.png", "http://${server.hostPort}/files/$name-background.png", sendCodeWithRing, state)
        return name
    }

    private fun ringing() = waitFor("ringing") {
        view<TextView>(R.id.direct_waiting_progress_text).text == activity.getString(R.string.grv_waiting_screen_direct_code_ringing_text)
    }

    private fun leaveAMessageForm() = waitFor("the leave-a-message form") { activity.findViewById<View>(R.id.leave_message)?.isShown == true }

    @After
    fun ringAsUsual() {
        // 1500 ms is the ring delay the other tests run with.
        server.ringDelayMs = 1500
    }

    @Test
    fun callingAUserLocatesRingsShowsTheirBrandingAndConnects() {
        // the ring comes late enough for "locating" to be seen under load
        server.ringDelayMs = 3000
        // ShadowMediaPlayer plays a data source only once media info is registered for it; a 60000
        // ms duration and no preparation delay let the ringtone be seen playing.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Host.app, Settings.System.DEFAULT_RINGTONE_URI), ShadowMediaPlayer.MediaInfo(60000, 0))
        val name = user("available")
        start("@$name")

        assertEquals("@$name", view<TextView>(R.id.direct_call_code_text).text.toString())
        val progress = view<TextView>(R.id.direct_waiting_progress_text)
        waitFor("locating") { progress.text == activity.getString(R.string.grv_waiting_screen_direct_code_locating_text) }
        ringing()
        // The ringtone plays while ringing and must stop once the callee answers.
        assertTrue(container.getMediaPlayer()!!.isPlaying)
        waitFor("the logo") { view<ImageView>(R.id.direct_call_callee_avatar).drawable != null }
        waitFor("the background") { view<ImageView>(R.id.direct_call_callee_background).drawable != null }

        // the callee answers: the ring stops and the waiting view goes
        peer.command("call @$name")
        waitFor("the call to connect") { CallContainerFragment.iceConnected }
        assertFalse(container.getMediaPlayer()!!.isPlaying)
        waitFor("the waiting view to go") { !progress.isShown }
        peer.command("action endCall")
    }

    @Test
    fun unknownNameEndsTheCall() {
        // The time-based name has not been registered, so the server has no such user.
        start("@nobody${System.nanoTime()}")
        hears("end reason HANDLE_NONEXIST")
        waitFor("the activity to finish") { activity.isFinishing }
    }

    @Test
    fun messageLeftForAnUnreachableUserReachesTheServer() {
        val name = user("unreachable")
        start("@$name")
        leaveAMessageForm()

        // Submitting the empty form does nothing: after a one-second wait the call is still open.
        view<View>(R.id.leave_message_submit).performClick()
        Host.waitUntil(1000) { false }
        assertFalse(activity.isFinishing)

        // With contact and message filled, submit ends the call and the server stores exactly this
        // pair.
        view<EditText>(R.id.leave_message_contact).setText("me@example.com")
        view<EditText>(R.id.leave_message_message).setText("Call me back")
        view<View>(R.id.leave_message_submit).performClick()
        waitFor("the call to end") { activity.isFinishing }
        val left = server.leftMessages.filter { it.username == name }
        assertEquals(listOf("me@example.com" to "Call me back"), left.map { it.contact to it.message })
    }

    @Test
    fun busyUserLeftWithoutAMessage() {
        val name = user("busy")
        start("@$name")
        leaveAMessageForm()

        // Cancel ends the call without storing a message.
        view<View>(R.id.leave_message_cancel).performClick()
        waitFor("the call to end") { activity.isFinishing }
        assertTrue(server.leftMessages.none { it.username == name })
    }

    @Test
    fun unansweredCalleeWhoGetsTheCodeWithTheRingNeedsNoContact() {
        // With sendCodeWithRing the form has no contact field and stores an empty contact.
        val name = user("available", sendCodeWithRing = true)
        start("@$name")
        waitFor("the branding") { view<View>(R.id.direct_call_callee_avatar).isShown }
        ringing()

        // Back while ringing leads to the form instead of ending at once.
        activity.onBackPressed()
        leaveAMessageForm()
        assertFalse(view<View>(R.id.leave_message_contact).isShown)
        view<EditText>(R.id.leave_message_message).setText("Sorry I missed you")
        view<View>(R.id.leave_message_submit).performClick()
        waitFor("the call to end") { activity.isFinishing }
        val left = server.leftMessages.filter { it.username == name }
        assertEquals(listOf("" to "Sorry I missed you"), left.map { it.contact to it.message })
    }
}
