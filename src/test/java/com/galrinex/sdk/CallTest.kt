package com.galrinex.sdk

import android.content.Intent
import android.view.View
import com.galrinex.sdk.api.signaling.GalrinexWebSocketClient
import com.galrinex.sdk.ui.CallActivity
import com.galrinex.sdk.ui.CallContainerFragment
import com.galrinex.server.SignalServer
import java.util.Collections
import okhttp3.WebSocket
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * What the call tests share: one server replacement and one peer host for the whole test JVM, the
 * SDK pointed at that server, and the host's listeners recording what the host hears.
 */
@RunWith(RobolectricTestRunner::class)
abstract class CallTest {

    companion object {
        val server: SignalServer by lazy { SignalServer().apply { start() } }
        val peer: Peer by lazy { Peer(server.hostPort) }
        /** A third participant, for the calls that need one. */
        val peer2: Peer by lazy { Peer(server.hostPort) }
        private var calls = 0
    }

    val heard: MutableList<String> = Collections.synchronizedList(ArrayList())
    lateinit var activity: CallActivity
    val container: CallContainerFragment
        get() = activity.fragment

    @Before
    fun listen() {
        Internals.localServer = server.hostPort
        Host.listen { heard.add(it) }
    }

    @After
    fun hangUp() {
        CallContainerFragment.callActions?.endCall()
        Host.waitUntil(2000) { false }
    }

    fun newCode() = "call${++calls}t${System.nanoTime() % 1000000}"

    fun start(code: String, extras: Intent.() -> Unit = {}): CallActivity {
        activity = Robolectric.buildActivity(CallActivity::class.java, Host.intent(code).apply(extras)).setup().get()
        return activity
    }

    fun <T : View> view(id: Int): T = activity.findViewById(id)

    /**
     * Hands json to the call's own socket client as if the server had sent it (the server
     * replacement has no media, so it sends no media or talking frames).
     */
    fun feed(json: String, client: GalrinexWebSocketClient = container.socketClient as GalrinexWebSocketClient) {
        client.onMessage(client.javaClass.getDeclaredField("webSocket").apply { isAccessible = true }.get(client) as WebSocket, json)
    }

    fun waitFor(what: String, timeoutMs: Long = 15000, condition: () -> Boolean) =
            assertTrue("timed out waiting for $what", Host.waitUntil(timeoutMs, condition))

    fun hears(text: String, timeoutMs: Long = 15000) = waitFor("the host to hear \"$text\"", timeoutMs) {
        synchronized(heard) { heard.any { it.contains(text) } }
    }
}
