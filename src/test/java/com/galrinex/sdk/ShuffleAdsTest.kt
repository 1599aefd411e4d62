/*
 * Checks shuffle calls, where strangers are paired page by page, and the ad banner shown to
 * non-pro users of the own apps. The shuffle tests tap through or time out the hints, wait for the
 * join answer with joined, then pair the host with the peer processes, including a move to the
 * next page when a partner leaves. The banner tests read the first child of the top ad holder and
 * check when it appears, goes or is replaced, varying pro status, the own-app flag and network
 * state.
 */
package com.galrinex.sdk

import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import com.galrinex.sdk.model.GRV_EXTRA_CLIENT_ID
import com.galrinex.sdk.model.GRV_EXTRA_IS_GALRINEX_APP
import com.galrinex.sdk.model.GRV_EXTRA_IS_SHUFFLE_APP
import com.galrinex.sdk.ui.CallContainerFragment
import com.galrinex.sdk.ui.MyViewPager
import com.google.android.gms.ads.AdView
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/**
 * Shuffle calls, and ads for non-pro users of the own apps.
 */
class ShuffleAdsTest : CallTest() {

    /**
     * The code is "shuffle" and the following word is turned by PeerHost into a boolean extra set
     * to true.
     */
    private val shuffle = "shuffle ${GRV_EXTRA_IS_SHUFFLE_APP}=true"

    /**
     * The pager is looked up afresh on each use, under the container fragment's view.
     */
    private val pager get() = container.view!!.findViewById<MyViewPager>(R.id.call_pager)

    /**
     * Null while the holder has no child, which is how the tests below tell that no banner was
     * added.
     */
    private val banner get() = view<ViewGroup>(R.id.top_ad_holder).getChildAt(0) as AdView?

    /** Until the own join's answer is handled on the UI thread. */
    private fun joined() {
        hears("received {\"type\":\"callback\",\"call_id\":2,")
        // Waiting for the posted lambda means the answer's UI work, queued before it, has run.
        var done = false
        container.runOnUiThread { done = true }
        waitFor("the UI thread") { done }
    }

    @Test
    fun shufflePairsAndGoesOnWithTheNextPartner() {
        start("shuffle") { putExtra(GRV_EXTRA_IS_SHUFFLE_APP, true) }
        // the hints first; a tap hides them and joins
        waitFor("the hints") { view<View>(R.id.shuffle_hints_holder)?.visibility == View.VISIBLE }
        view<View>(R.id.shuffle_hints_holder).performClick()
        waitFor("the shuffle waiting view") { view<View>(R.id.shuffle_waiting_view).visibility == View.VISIBLE }
        joined()
        val report = view<View>(R.id.controlbar_call_report)
        // Before any partner the report button is dimmed to 0.25.
        assertEquals(0.25f, report.alpha)
        report.performClick()

        peer.command("call $shuffle")
        // The peer must show its own hints before the click that hides them and joins.
        peer.await("show shuffle hints")
        peer.command("click shuffle_hints_holder")
        waitFor("ICE to connect") { CallContainerFragment.iceConnected }
        waitFor("the report button") { report.alpha == 1f }
        // The controls may have hidden by themselves, and a tap toggles them, so it is sent only
        // when they are hidden.
        if (view<View>(R.id.actions_layout).alpha != 1f) view<View>(R.id.call_frame).performClick()
        waitFor("the controls") { view<View>(R.id.actions_layout).alpha == 1f }
        report.performClick()
        // The last reportCallToken in all the host heard is the current partner's; a line holding
        // "reportCallToken":"ab12" gives ab12.
        val token = Regex("\"reportCallToken\":\"(\\w+)\"").findAll(synchronized(heard) { heard.joinToString("\n") }).last().groupValues[1]
        waitFor("the report") { server.reports.contains(token) }
        // Exactly one report with that token must reach the server.
        assertEquals(1, server.reports.count { it == token })

        // a third user waits; when the partner leaves, the next page pairs with it
        peer2.command("call $shuffle")
        peer2.await("show shuffle hints")
        peer2.command("click shuffle_hints_holder")
        // The partner leaves while the second peer waits, so the pager must move to page 1 and
        // connect with it.
        peer.command("action endCall")
        waitFor("the next page") { pager.currentItem == 1 }
        waitFor("ICE with the next partner") { CallContainerFragment.iceConnected }
        peer2.await("IceConnectionState: CONNECTED")
        // a swipe back to the earlier partner does nothing
        val t = SystemClock.uptimeMillis()
        // Four events at 40 ms steps with x at 20, 160, 300 and 300 (minOf caps i at 2): a
        // rightward swipe toward the earlier page, let go where the last move was.
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP).forEachIndexed { i, action ->
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 40L * i, action, 20f + 140f * minOf(i, 2), 300f, 0))
        }
        // Half a second for any page change to settle; the pager must stay on page 1 with ICE
        // still connected.
        Host.step(500)
        assertEquals(1, pager.currentItem)
        assertTrue(CallContainerFragment.iceConnected)
        peer2.command("action endCall")
    }

    @Test
    fun untouchedHintsHideByThemselvesAndJoin() {
        start("shuffle") { putExtra(GRV_EXTRA_IS_SHUFFLE_APP, true) }
        waitFor("the hints") { view<View>(R.id.shuffle_hints_holder)?.visibility == View.VISIBLE }
        // No join is sent while the hints are up and untouched.
        assertFalse(heard.any { it.contains("send {\"type\":\"join\"") })
        // The main looper's clock jumps 10 s at once, with no real wait, which is enough for the
        // hints to time out and join.
        shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.SECONDS)
        hears("send {\"type\":\"join\"")
        assertEquals(View.GONE, view<View>(R.id.shuffle_hints_holder).visibility)
    }

    @Test
    fun bannerShowsUntilConnectForANonProUserOfTheOwnApp() {
        val code = newCode()
        start(code) { putExtra(GRV_EXTRA_IS_GALRINEX_APP, true) }
        waitFor("the banner") { banner?.visibility == View.VISIBLE }
        peer.command("call $code")
        waitFor("ICE to connect") { CallContainerFragment.iceConnected }
        waitFor("the banner to go") { banner!!.visibility != View.VISIBLE }
        peer.command("action endCall")
    }

    @Test
    fun aBannerThatFailedToLoadIsRequestedAgain() {
        // The current network is kept so it can be restored once the first banner has failed to
        // load offline.
        val network = Host.app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val online = network.activeNetworkInfo
        shadowOf(network).setActiveNetworkInfo(null)
        // the join's answer waits on the socket's thread until the login's banner has failed
        val joinAnswer = CountDownLatch(1)
        // This listener replaces the one CallTest set up: it still records everything, but holds
        // the socket thread on the join answer for up to 15 s.
        Host.listen {
            heard.add(it)
            if (it.contains("received {\"type\":\"callback\",\"call_id\":2,")) joinAnswer.await(15, TimeUnit.SECONDS)
        }
        start(newCode()) { putExtra(GRV_EXTRA_IS_GALRINEX_APP, true) }
        waitFor("the banner") { banner != null }
        // The failed banner is kept so the test can later tell, by identity, that a different
        // banner replaced it.
        val failed = banner
        // A short step lets the failed load settle before the network comes back and the join
        // answer is released.
        Host.step(200)
        shadowOf(network).setActiveNetworkInfo(online)
        joinAnswer.countDown()
        waitFor("a new banner") { banner !== failed }
    }

    @Test
    fun noBannerForAProUser() {
        // A client id unique to this test, marked pro on the server.
        val clientId = "pro${newCode()}"
        server.makePro(clientId)
        start(newCode()) { putExtra(GRV_EXTRA_IS_GALRINEX_APP, true).putExtra(GRV_EXTRA_CLIENT_ID, clientId) }
        joined()
        // For a pro user the holder must stay empty once the join is handled.
        assertEquals(null, banner)
    }

    @Test
    fun noBannerOutsideTheOwnApps() {
        // Without the own-app extra no banner is expected even for a user that is not pro.
        start(newCode())
        joined()
        assertEquals(null, banner)
    }
}
