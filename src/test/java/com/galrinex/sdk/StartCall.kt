package com.galrinex.sdk

import com.galrinex.sdk.ui.CallActivity
import com.galrinex.sdk.ui.CallContainerFragment
import com.galrinex.server.SignalServer
import java.io.IOException
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The start (not a unit test; surefire skips it): the host app's part of a call. It points the SDK
 * at the server replacement on this machine (and starts one there when none listens yet), sets the
 * SDK's listeners, starts CallActivity for the call code given on the command line, keeps the main
 * looper in step with real time for the given seconds while it prints what the host hears and what
 * the screen shows, then ends the call through CallActions.endCall.
 *
 * mvn -B test-compile exec:exec@start -Dcode=<code> -Dseconds=<seconds>
 */
@RunWith(RobolectricTestRunner::class)
class StartCall {

    @Test
    fun start() {
        val code = System.getProperty("galrinex.code") ?: "demo"
        val seconds = (System.getProperty("galrinex.seconds") ?: "30").toLong()
        val localServer = System.getProperty("galrinex.localServer") ?: "127.0.0.1:8089"
        try {
            SignalServer().start(localServer.substringAfter(':').toInt())
            println("[start] server replacement listening on $localServer")
        } catch (e: IOException) {
            println("[start] using the server already listening on $localServer")
        }
        Internals.localServer = localServer

        Host.listen { println(it) }

        val activity = Robolectric.buildActivity(CallActivity::class.java, Host.intent(code)).setup().get()
        println("[start] CallActivity started for code $code")
        var shown = emptyList<String>()
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end && !activity.isFinishing) {
            Host.step(50)
            val screen = Host.screen(activity.window.decorView)
            // what appeared (+) and what went (-) since the last look
            (shown - screen).forEach { println("[screen] - ${it.trim()}") }
            (screen - shown).forEach { println("[screen] + ${it.trim()}") }
            shown = screen
        }
        if (!activity.isFinishing) {
            println("[start] time is up: CallActions.endCall()")
            CallContainerFragment.callActions?.endCall()
            Host.waitUntil(3000) { activity.isFinishing }
        }
        println("[start] call ended; CallActivity finishing: ${activity.isFinishing}")
    }
}
