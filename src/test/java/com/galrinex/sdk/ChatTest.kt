/*
 * Drives the chat of a call through its views: a helper starts a call, has the shared peer join
 * and waits for ICE, then the tests type and click on both sides and read the chat's rows by
 * binding every adapter position. The first test follows messages both ways and the chat button's
 * unread and active states with its pulse. The others cover a chat button pressed before ICE
 * connects, a blank message, and a wide landscape screen that chats in the sidebar. The tests that
 * connect the peer end the call from the peer's side.
 */
package com.galrinex.sdk

import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.galrinex.sdk.ui.CallContainerFragment
import com.galrinex.sdk.ui.ChatView
import com.galrinex.sdk.ui.RecyclerListView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The chat of a connected two-party call.
 */
class ChatTest : CallTest() {

    /**
     * Reads nonSenderChannel only after ICE connects; the first test uses the returned channel to
     * look up the other side's avatar.
     */
    private fun connect(): String {
        val code = newCode()
        start(code)
        peer.command("call $code")
        waitFor("ICE to connect") { CallContainerFragment.iceConnected }
        return container.callFragment.nonSenderChannel
    }

    /** The chat button as a user presses it: a tap on the call first brings hidden controls back. */
    private fun clickChat() {
        val actions = view<View>(R.id.actions_layout)
        // An alpha other than 1 means the controls are hidden or still animating; the tap on
        // call_frame brings them back, and the wait covers the fade-in before the chat button is
        // pressed.
        if (actions.alpha != 1f) view<View>(R.id.call_frame).performClick()
        waitFor("the controls") { actions.alpha == 1f }
        view<View>(R.id.button_chat).performClick()
    }

    private fun send(chat: ChatView, text: String) {
        chat.findViewById<EditText>(R.id.chat_input).setText(text)
        chat.findViewById<View>(R.id.chat_screen_send_btn).performClick()
    }

    /** The rows of a chat as its list binds them. */
    private fun rows(chat: ChatView): List<View> {
        val list = chat.findViewById<RecyclerListView>(R.id.chat_messages)
        // Binds positions 0 until count through getView with no view to reuse, so the result
        // follows the adapter's data rather than what is laid out on screen; an empty adapter
        // gives an empty list.
        return (0 until list.adapter.count).map { list.adapter.getView(it, null, list) }
    }

    private fun text(row: View) = row.findViewById<TextView>(R.id.chat_message_text).text.toString()

    /**
     * createdFromResId is Robolectric's record of the resource a drawable was loaded from, so
     * button icons are compared by resource id.
     */
    private fun drawableRes(id: Int) = shadowOf(view<ImageView>(id).drawable).createdFromResId

    @Test
    fun messagesGoBothWaysAndMarkTheClosedChatUnread() {
        val other = connect()
        val chat = view<ChatView>(R.id.chat_transparent)
        // the other side's avatar is a snapshot of its video
        waitFor("the avatar snapshot") { container.callFragment.participantAvatars[other]?.isImage == true }

        peer.command("type chat_input hello from the peer")
        peer.command("click chat_screen_send_btn")
        waitFor("the message") { rows(chat).any { text(it) == "hello from the peer" } }
        val row = rows(chat).single()
        // assertSame needs the row to show the very drawable object held as the participant's
        // avatar, not an equal copy.
        assertSame(container.callFragment.participantAvatars[other]!!.drawable, row.findViewById<ImageView>(R.id.chat_message_avatar).drawable)
        // With the chat closed, a message from the other side switches the chat button to the
        // unread icon and shows its pulse.
        assertEquals(R.drawable.grv_ic_chat_unread, drawableRes(R.id.button_chat))
        assertEquals(View.VISIBLE, view<View>(R.id.button_chat_pulse).visibility)

        clickChat()
        waitFor("the chat") { chat.isShown }
        assertEquals(R.drawable.grv_ic_chat_active, drawableRes(R.id.button_chat))
        assertEquals(View.INVISIBLE, view<View>(R.id.button_chat_pulse).visibility)

        send(chat, "hi back")
        // The peer's output carries the JSON message field, which shows our message crossed the
        // server.
        peer.await("\"message\":\"hi back\"")
        // a message that comes while the chat is open is not marked unread
        peer.command("type chat_input still here")
        peer.command("click chat_screen_send_btn")
        // Three rows are the peer's first message, our reply and the peer's second; their order is
        // checked next.
        waitFor("the second message") { rows(chat).size == 3 }
        assertEquals(listOf("hello from the peer", "hi back", "still here"), rows(chat).map { text(it) })
        assertEquals(R.drawable.grv_ic_chat_active, drawableRes(R.id.button_chat))
        assertEquals(View.INVISIBLE, view<View>(R.id.button_chat_pulse).visibility)

        // Back with the chat open closes only the chat, and the activity keeps running.
        activity.onBackPressed()
        assertFalse(chat.isShown)
        assertFalse(activity.isFinishing)
        peer.command("action endCall")
    }

    @Test
    fun chatStaysClosedUntilIceConnects() {
        start(newCode())
        view<View>(R.id.button_chat).performClick()
        // A condition that never holds makes this a plain one-second wait, giving the click time
        // to act before the chat is checked to be still hidden.
        Host.waitUntil(1000) { false }
        assertFalse(view<View>(R.id.chat_transparent).isShown)
    }

    @Test
    fun blankMessageIsNotSent() {
        start(newCode())
        val chat = view<ChatView>(R.id.chat_transparent)
        // A message of only spaces must reach neither the server nor the list; "hello" sent after
        // it gives the blank one time to have arrived, had it been sent.
        send(chat, "   ")
        send(chat, "hello")
        // No peer has joined, yet the message still goes to the server.
        waitFor("the message at the server") { server.received.any { it.type == "message" && it.json.contains("hello") } }
        assertEquals(listOf("hello"), rows(chat).map { text(it) })
        assertFalse(server.received.any { it.type == "message" && it.json.contains("\"message\":\"   \"") })
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-land")
    fun tabletInLandscapeChatsInTheSidebar() {
        connect()
        clickChat()
        waitFor("the sidebar chat") { view<View>(R.id.chat_sidebar).isShown }
        assertFalse(view<View>(R.id.chat_transparent).isShown)
        peer.command("action endCall")
    }
}
