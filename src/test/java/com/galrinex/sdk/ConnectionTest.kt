/*
 * Tests how a call reacts to trouble on its links and to the server's protocol version, using the
 * shared server's switches (protocol version, reconnection timeout, answering pings), which an
 * @After step resets for the next test. Faults are injected from inside: media frames are fed
 * straight into the call's socket client, ICE states are pushed into the sender connection's
 * observer, and the socket is cancelled through its private field. The tests then watch the
 * warning view, the static connection flags of CallContainerFragment, the frames the server
 * received and the lines the peer printed.
 */
package com.galrinex.sdk

import android.content.Context
import android.content.DialogInterface
import android.net.ConnectivityManager
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.galrinex.sdk.api.signaling.GalrinexWebSocketClient
import com.galrinex.sdk.model.SENDER
import com.galrinex.sdk.ui.CallContainerFragment
import okhttp3.WebSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.webrtc.PeerConnection

/**
 * Connection trouble (media and broken-connection warnings, reconnect, pings, ICE restart) and the
 * protocol version.
 */
class ConnectionTest : CallTest() {

    /**
     * A getter, so each read looks the view up in the activity that start last set.
     */
    private val warning
        get() = view<View>(R.id.call_reconnection_warning_holder)

    private val network = Host.app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    @After
    fun restoreServer() {
        // The server outlives each test, so a changed value would carry into the next: version 1.7
        // is shown to need no dialog, the timeout goes back to 30 seconds and pings are answered
        // again.
        server.protocolVersion = "1.7"
        server.reconnectionTimeoutSeconds = 30
        server.answerPings = true
    }

    /**
     * Joins the peer's call when peerFirst (then this side offers), else the peer joins ours;
     * both sides connect.
     */
    private fun connected(peerFirst: Boolean = false) {
        val code = newCode()
        if (!peerFirst) start(code)
        peer.command("call $code")
        if (peerFirst) {
            // the peer's join goes out after its command returns, and it must come first
            waitFor("the peer to join") { server.rooms.containsKey(code) }
            start(code)
        }
        // These waits allow 60 seconds, beyond the base class's 15-second default.
        waitFor("ICE to connect", 60000) { CallContainerFragment.iceConnected }
        // Waits for the peer's own report that its ICE connected, so both sides are up before any
        // fault is injected.
        peer.await("GalrinexWebSocketClient send {\"type\":\"ice_connection\",\"connected\":true}", 60000)
    }

    /**
     * Matches received frames by type and sending channel; for example sent("reconnect",
     * ownChannel) turns true once our client asks the server to reconnect.
     */
    private fun sent(type: String, channel: String) = server.received.any { it.type == type && it.channel == channel }

    /**
     * Our signalling socket breaks off, as when the network goes.
     */
    private fun dropSocket() {
        val client = container.socketClient as GalrinexWebSocketClient
        (client.javaClass.getDeclaredField("webSocket").apply { isAccessible = true }.get(client) as WebSocket).cancel()
    }

    @Test
    fun mediaMessagesShowThenHideTheWarning() {
        connected()
        val other = container.callFragment.nonSenderChannel
        // "receiving":false for the other channel raises the warning; waiting for alpha 1 lets its
        // fade-in finish.
        feed("""{"type":"media","id":"$other","receiving":false}""")
        waitFor("the warning") { warning.isShown && warning.alpha == 1f }
        feed("""{"type":"media","id":"$other","receiving":true}""")
        waitFor("the warning to go") { !warning.isShown }
        peer.command("action endCall")
    }

    @Test
    fun iceDisconnectShowsTheWarningUntilIceIsBack() {
        connected()
        // Calling the observer directly stands in for WebRTC reporting an ICE state change on the
        // sender connection.
        val observer = container.peerController.getPeerConnection(SENDER)!!.pcObserver!!
        observer.onIceConnectionChange(PeerConnection.IceConnectionState.DISCONNECTED)
        waitFor("the warning") { warning.isShown && warning.alpha == 1f }
        observer.onIceConnectionChange(PeerConnection.IceConnectionState.CONNECTED)
        waitFor("the warning to go") { !warning.isShown }
        peer.command("action endCall")
    }

    @Test
    fun droppedSocketReconnectsWithinTheTimeout() {
        connected()
        val channel = container.callFragment.ownChannel
        dropSocket()
        waitFor("the warning") { !CallContainerFragment.isOurConnectionOK && warning.isShown }
        assertEquals(activity.getString(R.string.grv_local_reconnecting), view<TextView>(R.id.call_reconnection_warning).text.toString())
        // The server tells the peer broken_connection for our channel; after our client reconnects
        // it sends reconnected, and both appear in the peer's log.
        peer.await("received {\"type\":\"broken_connection\",\"id\":\"$channel\"}")
        waitFor("the reconnect") { sent("reconnect", channel) }
        waitFor("the socket to be back") { CallContainerFragment.isOurConnectionOK && !warning.isShown }
        peer.await("received {\"type\":\"reconnected\",\"id\":\"$channel\"}")

        // the call goes on: the other side hears of us
        container.setMuteState(true)
        peer.await("received {\"type\":\"set_mute_state\",\"channel\":\"$channel\",\"muted\":true}")
        assertTrue(!activity.isFinishing)
        peer.command("action endCall")
    }

    @Test
    fun socketGonePastTheTimeoutEndsTheCallOnBothSides() {
        // A 3-second timeout lets the server give up well within the 30-second waits below.
        server.reconnectionTimeoutSeconds = 3
        connected()
        val channel = container.callFragment.ownChannel
        // no network: the socket is not opened again
        val online = network.activeNetworkInfo
        // A null active network keeps the client from reopening the socket; the saved value is put
        // back in finally so later tests have a network.
        shadowOf(network).setActiveNetworkInfo(null)
        try {
            dropSocket()
            // Both sides must end with CONNECTION_TIMEOUT, and no reconnect may have been sent.
            peer.await("CallContainerFragment disconnecting, end reason CONNECTION_TIMEOUT", 30000)
            hears("CallContainerFragment disconnecting, end reason CONNECTION_TIMEOUT")
            waitFor("the activity to finish") { activity.isFinishing }
            assertTrue(!sent("reconnect", channel))
        } finally {
            shadowOf(network).setActiveNetworkInfo(online)
        }
    }

    @Test
    fun missingPongMarksTheSocketDown() {
        connected()
        // With pings unanswered, the missing pong marks our connection down; answering again must
        // bring it back within 30 seconds.
        server.answerPings = false
        waitFor("the socket to be marked down") { !CallContainerFragment.isOurConnectionOK && warning.isShown }
        server.answerPings = true
        waitFor("the socket to be back", 30000) { CallContainerFragment.isOurConnectionOK && !warning.isShown }
        peer.command("action endCall")
    }

    @Test
    fun iceFailureOnTheOffererRestartsAndConnectsAgain() {
        // peerFirst makes this side the offerer, whose ICE failure starts the restart.
        connected(peerFirst = true)
        val channel = container.callFragment.ownChannel
        val before = container.peerController.getPeerConnection(SENDER)!!
        before.pcObserver!!.onIceConnectionChange(PeerConnection.IceConnectionState.FAILED)
        waitFor("the restart") { sent("restart", channel) }
        waitFor("the other side to be ready") { sent("restart_ready", container.callFragment.nonSenderChannel) }
        // The identity check needs a new PeerConnection object in place of the failed one.
        waitFor("a new connection") { container.peerController.getPeerConnection(SENDER).let { it != null && it !== before } }
        hears("Offer remote SDP set succesfully")
        // The first CONNECTED line comes from the first connection, so a count of two or more
        // means the restarted connection connected too.
        waitFor("ICE to connect again") { synchronized(heard) { heard.count { it.contains("IceConnectionState: CONNECTED") } } >= 2 }
        peer.command("action endCall")
    }

    @Test
    fun outdatedServerAsksForAnUpdateThatOpensTheStore() {
        // 1.8 triggers the update dialog; its positive button finishes the call and starts a
        // market URI for this package.
        server.protocolVersion = "1.8"
        start(newCode())
        val dialog = waitForDialog()
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("the activity to finish") { activity.isFinishing }
        assertEquals("market://details?id=${activity.packageName}", shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun outdatedServerIgnoredTellsTheDebugListener() {
        server.protocolVersion = "1.8"
        start(newCode())
        waitForDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        // The negative answer reaches the host listener with the button constant, and the call
        // stays open.
        hears("[host] outdated protocol, answer ${DialogInterface.BUTTON_NEGATIVE}")
        assertTrue(!activity.isFinishing)
    }

    @Test
    fun olderServerShowsNoDialog() {
        server.protocolVersion = "1.6"
        start(newCode())
        // The waiting view showing proves the call got past the version check without a dialog.
        waitFor("the waiting view") { view<View>(R.id.basic_waiting_progress_text)?.isShown == true }
        assertTrue(ShadowDialog.getLatestDialog()?.isShowing != true && !activity.isFinishing)
    }

    @Test
    fun unsupportedServerEndsTheCall() {
        // 2.0 finishes the activity with no dialog to answer.
        server.protocolVersion = "2.0"
        start(newCode())
        waitFor("the activity to finish") { activity.isFinishing }
    }

    private fun waitForDialog(): AlertDialog {
        // as? turns a missing dialog or one of another type into false instead of throwing while
        // the call starts.
        waitFor("the update dialog") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }
}
