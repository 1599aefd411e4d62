/*
 * Runs three-party calls end to end: the host under test starts a call by code, then the two peer
 * processes join it, and each test checks the stripe of tiles, the muted and camera-off markers,
 * maximizing, the free countdown or the return to one-to-one. Shared setup goes through
 * threeParties, which hands back the host's stripe channel ids so tests can reach tiles by key.
 * receive pushes a server frame straight into the client's own parser, and settle waits until the
 * UI work that frame posted has run. Most tests finish by having the peers end the call.
 */
package com.galrinex.sdk

import android.content.Intent
import android.view.View
import android.widget.TextView
import com.galrinex.sdk.api.signaling.GalrinexWebSocketClient
import com.galrinex.sdk.fragments.CallFragment
import com.galrinex.sdk.model.GRV_EXTRA_CLIENT_ID
import com.galrinex.sdk.ui.CallContainerFragment
import java.lang.reflect.Proxy
import okhttp3.WebSocket
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * A third participant on the stripe, maximize by click or by talking, the free countdown, a caller
 * leaving.
 */
class MultipartyTest : CallTest() {

    /** The host, the peer and the second peer in one call; the stripe channels of the host. */
    private fun threeParties(code: String = newCode(), extras: Intent.() -> Unit = {}): List<String> {
        // The first peer joins and ICE connects before the second peer is asked to call, so the
        // call is a connected one-to-one when the third party arrives.
        start(code, extras)
        peer.command("call $code")
        waitFor("ICE to connect") { CallContainerFragment.iceConnected }
        peer2.command("call $code")
        waitFor("two stripe layouts") { CallFragment.isMultiparty() && CallFragment.stripeLayouts.size == 2 }
        // Each peer must print "adding layout to stripe" twice, once for each other participant,
        // so both peers have built their stripes too; that is four awaits of up to 30 s each.
        listOf(peer, peer2).forEach { repeat(2) { _ -> it.await("adding layout to stripe", 30000) } }
        // With two tiles on the host's stripe this is exactly two channel ids, in the map's key
        // order.
        return CallFragment.stripeLayouts.keys.toList()
    }

    private fun endAll() {
        // Peer.command blocks until each peer reports the command done, so both have ended when
        // this returns.
        peer.command("action endCall")
        peer2.command("action endCall")
    }

    /** The stripe tile of the maximized channel wears the marker. */
    private fun isMaximized(channel: String) =
            CallFragment.stripeLayouts[channel]!!.findViewById<View>(R.id.static_video_maximized_marker).visibility == View.VISIBLE

    /** A frame as the server would send it, read by the client's own parser. */
    private fun receive(frame: String) = (container.socketClient as GalrinexWebSocketClient)
            .onMessage(Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebSocket::class.java)) { _, _, _ -> null } as WebSocket, frame)

    /** Until what the UI thread was given so far has run. */
    private fun settle() {
        var done = false
        // The posted lambda runs only after the work queued on the UI thread before it, so done
        // turning true means that earlier work has been handled.
        container.runOnUiThread { done = true }
        waitFor("the UI thread") { done }
    }

    @Test
    fun thirdParticipantGoesOnTheStripe() {
        // with a pro user in it, the call is not counted down
        val code = newCode()
        // Prefixing the fresh code gives a client id used by this test alone; makePro marks it on
        // the server so the call has a pro user and no countdown.
        val clientId = "pro$code"
        server.makePro(clientId)
        threeParties(code) { putExtra(GRV_EXTRA_CLIENT_ID, clientId) }
        waitFor("the stripe") { view<View>(R.id.call_multiparty_stripe_holder).visibility == View.VISIBLE }
        assertNotEquals(View.VISIBLE, view<View>(R.id.multiparty_countdown).visibility)
        // the muted icon shows in multiparty
        val peerChannel = server.rooms[code]!!.channels[1]
        peer.command("action toggleAudio false")
        // The icon is looked up once and the same view is polled for both the mute and the unmute.
        val mutedIcon = CallFragment.stripeLayouts[peerChannel]!!.findViewById<View>(R.id.static_video_muted_icon)
        waitFor("the muted icon") { mutedIcon.visibility == View.VISIBLE }
        peer.command("action toggleAudio true")
        waitFor("the muted icon to go") { mutedIcon.visibility != View.VISIBLE }
        endAll()
    }

    @Test
    fun sendersCameraOffShowsOnItsTile() {
        val code = newCode()
        threeParties(code)
        // the peer's connection to the host is the host's sender connection
        val partner = server.rooms[code]!!.channels[1]
        waitFor("the partner's video") { CallFragment.stripeLayouts[partner]!!.hasVideo }
        peer.command("action toggleVideo false")
        waitFor("the partner's placeholder") { !CallFragment.stripeLayouts[partner]!!.hasVideo }
        assertTrue("the own preview lost its video", container.callFragment.dragLayout.hasVideo)
        endAll()
    }

    @Test
    fun cameraOffReachesEveryParticipant() {
        threeParties()
        // The host turns its own camera off, and each peer must then receive a new offer on the
        // sender channel.
        CallContainerFragment.callActions!!.toggleVideo(false)
        // The awaited text ends at "type":"offer", so it matches whatever SDP body follows.
        peer.await("received {\"type\":\"new_description\",\"channel\":\"sender\",\"sdp\":{\"type\":\"offer\"")
        peer2.await("received {\"type\":\"new_description\",\"channel\":\"sender\",\"sdp\":{\"type\":\"offer\"")
        endAll()
    }

    @Test
    fun clickAndTalkingMaximize() {
        val channels = threeParties()
        // Which tile starts maximized is not fixed, so the test only requires exactly one and then
        // finds it.
        waitFor("one maximized") { channels.count { isMaximized(it) } == 1 }
        val first = channels.first { isMaximized(it) }
        val other = channels.first { it != first }
        // A talking frame for the other channel moves the marker to it while auto-switch is on.
        receive("""{"type":"talking","id":"$other"}""")
        waitFor("the talker maximized") { isMaximized(other) && !isMaximized(first) }

        CallFragment.stripeLayouts[first]!!.performClick()
        waitFor("the clicked one maximized") { isMaximized(first) && !isMaximized(other) }
        // the click turned auto-switch off
        receive("""{"type":"talking","id":"$other"}""")
        settle()
        assertTrue(isMaximized(first))
        endAll()
    }

    @Test
    fun freeCountdownEndsTheCall() {
        // A 12 s free limit keeps the test short; the finally block puts 120000 back even when an
        // await fails, so later tests see that value.
        server.multipartyTimeoutMs = 12000
        try {
            threeParties()
            val countdown = view<TextView>(R.id.multiparty_countdown)
            waitFor("the countdown") { countdown.visibility == View.VISIBLE && countdown.text.isNotEmpty() }
            val shown = countdown.text.toString()
            // A change of the shown text proves the countdown ticks rather than only showing.
            waitFor("the countdown to tick") { countdown.text.toString() != shown }
            // The host gets up to 30 s to hear the end reason, then each peer must print it too.
            hears("end reason FREE_MULTIPARTY_ENDED", 30000)
            peer.await("end reason FREE_MULTIPARTY_ENDED")
            peer2.await("end reason FREE_MULTIPARTY_ENDED")
        } finally {
            server.multipartyTimeoutMs = 120000
        }
    }

    @Test
    fun callerLeavingReturnsToOneToOne() {
        threeParties()
        val countdown = view<View>(R.id.multiparty_countdown)
        waitFor("the countdown") { countdown.visibility == View.VISIBLE }
        // With the second peer gone only two parties remain, so the multiparty state, the stripe
        // and the countdown must all clear and the remaining peer must hear the caller left.
        peer2.command("action endCall")
        waitFor("one-to-one") { !CallFragment.isMultiparty() }
        waitFor("the stripe to go") { view<View>(R.id.call_multiparty_stripe_holder).visibility != View.VISIBLE }
        waitFor("the countdown to go") { countdown.visibility != View.VISIBLE }
        peer.await("caller left")
        peer.command("action endCall")
    }
}
