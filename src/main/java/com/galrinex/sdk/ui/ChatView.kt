package com.galrinex.sdk.ui

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.OvalShape
import android.util.AttributeSet
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.galrinex.sdk.R
import com.galrinex.sdk.extensions.value
import com.galrinex.sdk.fragments.CallFragment
import com.galrinex.sdk.model.ChatMessage
import com.galrinex.sdk.model.SENDER

/**
 * The chat: the message list above an input line with a send button. The call screen has a
 * transparent one over the video and, on large landscape screens, an opaque sidebar.
 */
class ChatView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    /**
     * Set by setCallFragment; sending or showing a message before that throws.
     */
    private lateinit var callFragment: CallFragment

    private val chatMessages: RecyclerListView
        get() = findViewById(R.id.chat_messages)

    private val chatInput: EditText
        get() = findViewById(R.id.chat_input)

    private val sendButton: Button
        get() = findViewById(R.id.chat_screen_send_btn)

    init {
        orientation = VERTICAL
        inflate(context, R.layout.grv_chat_view, this)
        setTransparent(true)
        sendButton.setOnClickListener { sendMessage() }
    }

    /**
     * Transparent over the video, or opaque as a sidebar.
     */
    fun setTransparent(transparent: Boolean) {
        setBackgroundColor(if (transparent) Color.TRANSPARENT
            else ContextCompat.getColor(context, R.color.grv_chat_sidebar_background))
    }

    fun setCallFragment(fragment: CallFragment) {
        callFragment = fragment
    }

    /**
     * Shows these messages in place of the rows shown so far.
     */
    fun addChatMessages(messages: ArrayList<ChatMessage>) {
        chatMessages.setItems(messages.map { messageRow(it) })
    }

    /**
     * Adds the message as the last row and scrolls to it.
     */
    fun handleMessage(message: ChatMessage) {
        chatMessages.add(messageRow(message))
        chatMessages.setSelection(chatMessages.count - 1)
    }

    /**
     * Binds every row again, so rows pick up avatars grabbed since they were shown.
     */
    fun refreshAvatars() {
        chatMessages.invalidateViews()
    }

    /**
     * Messages can be typed and sent only while connected.
     */
    fun setConnectionStatus(isConnected: Boolean) {
        chatInput.isEnabled = isConnected
        sendButton.isEnabled = isConnected
    }

    private fun sendMessage() {
        // value is the trimmed text; blank input is not sent.
        val text = chatInput.value
        if (text.isEmpty()) return

        val chatMessage = ChatMessage(text, false, SENDER)
        callFragment.sendChatMessage(chatMessage)
        handleMessage(chatMessage)
        chatInput.setText("")
    }

    private fun messageRow(message: ChatMessage) = ListItem(R.layout.grv_chat_message_row) { row ->
        row.findViewById<ImageView>(R.id.chat_message_avatar).setImageDrawable(getAvatar(message.from))
        row.findViewById<TextView>(R.id.chat_message_text).text = message.message
    }

    /**
     * The sender's grabbed avatar, else a circle in the sender's colour, else nothing.
     */
    private fun getAvatar(from: String): Drawable? {
        callFragment.participantAvatars[from]?.let { return it.drawable }
        return callFragment.participantColors[from]?.let { color ->
            ShapeDrawable(OvalShape()).apply { paint.color = color }
        }
    }
}
