/*
 * Each test starts a call for a fresh code and then checks the screen along with what reaches the
 * server or the peer. The first test stays in the waiting state. The second test has the peer join
 * the same code and checks that both sides connect.
 */
package com.galrinex.sdk

import android.widget.ImageView
import android.widget.TextView
import com.galrinex.sdk.fragments.CallFragment
import com.galrinex.sdk.ui.CallContainerFragment
import com.galrinex.sdk.ui.MyViewPager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * Starting a call by code, and two participants connecting.
 */
class CallStartTest : CallTest() {

    @Test
    fun hostStartsCallActivityForACode() {
        val code = newCode()
        start(code)

        // the call screen sits in the container's pager
        assertTrue(container.view!!.findViewById<MyViewPager>(R.id.call_pager).adapter!!.getCount() == 1)
        waitFor("the call screen") { activity.findViewById<ImageView>(R.id.button_call_disconnect) != null }
        assertTrue(container.callFragment.view!!.findViewById<ImageView>(R.id.button_chat) != null)

        assertEquals("https://call.sdk.example/$code", view<TextView>(R.id.call_link_text).text.toString())
        // The join sent to the server must carry the code in its JSON.
        waitFor("the join to reach the server") { server.received.any { it.type == "join" && it.json.contains("\"code\":\"$code\"") } }

        val waitingText = view<TextView>(R.id.basic_waiting_progress_text)
        // The waiting text must appear first and then give way to the notifications text, in that
        // order.
        waitFor("the waiting text") { waitingText.text == activity.getString(R.string.grv_call_activity_progress_waiting_text) }
        waitFor("the text switch") { waitingText.text == activity.getString(R.string.grv_call_activity_progress_notifications_text) }
    }

    @Test
    fun secondParticipantJoinsAndBothConnect() {
        val code = newCode()
        start(code)
        // a shared link's code may come in another case
        peer.command("call ${code.uppercase()}")

        waitFor("ICE to connect") { CallContainerFragment.iceConnected }
        // A missing view counts as gone too, since a null isShown is not true.
        waitFor("the waiting view to go") { view<TextView>(R.id.basic_waiting_progress_text)?.isShown != true }
        peer.await("GalrinexWebSocketClient send {\"type\":\"ice_connection\",\"connected\":true}")

        // The participant who is not the sender must have a layout of its own once connected.
        val other = container.callFragment.nonSenderChannel
        assertTrue(other.isNotEmpty())
        waitFor("the code") { view<TextView>(R.id.controlbar_code).text.contains(code) }
        // Once connected, the chat button is fully opaque.
        assertEquals(1f, view<ImageView>(R.id.button_chat).alpha)
        assertTrue(CallFragment.participantLayouts.containsKey(other))

        // Ends the call from the peer's side.
        peer.command("action endCall")
    }
}
