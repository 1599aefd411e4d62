/*
 * A scrollable form for leaving a message, bound to a CallContainerFragment through
 * setParentFragment. That method wires cancel and submit to the fragment with a 100 ms delay and
 * hides the keyboard when the holder is tapped. It also decides whether the contact field is shown
 * and what it is prefilled with. updateCalleeName fills the title and body from format strings.
 * Submitting builds a LeaveAMessageRequest from token, contact and message and hands it to
 * trySendMessage. token must therefore be assigned before submit is tapped.
 */
package com.galrinex.sdk.ui

import android.content.Context
import android.os.Handler
import android.text.Html
import android.util.AttributeSet
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.annotation.StringRes
import com.galrinex.sdk.R
import com.galrinex.sdk.extensions.beVisibleIf
import com.galrinex.sdk.extensions.value
import com.galrinex.sdk.extensions.hideKeyboard
import com.galrinex.sdk.extensions.isVisible
import com.galrinex.sdk.model.request.LeaveAMessageRequest

class LeaveAMessageView @JvmOverloads constructor(context: Context, attrs: AttributeSet) : ScrollView(context, attrs) {
    /**
     * Sent unchanged in the request, so it stays empty if never assigned.
     */
    var token = ""

    private val leaveMessageContact: CustomFontEditText
        get() = findViewById(R.id.leave_message_contact)

    private val leaveMessageMessage: CustomFontEditText
        get() = findViewById(R.id.leave_message_message)

    private val leaveMessageCancel: TextView
        get() = findViewById(R.id.leave_message_cancel)

    private val leaveMessageSubmit: Button
        get() = findViewById(R.id.leave_message_submit)

    private val leaveMessageHolder: LinearLayout
        get() = findViewById(R.id.leave_message_holder)

    private val leaveMessageTitle: TextView
        get() = findViewById(R.id.leave_message_title)

    private val leaveMessageText: TextView
        get() = findViewById(R.id.leave_message_text)

    @StringRes
    private fun getLeaveMessageText(isUnavailable: Boolean): Int {
        return if (isUnavailable) {
            R.string.grv_leave_message_text_unavailable
        } else {
            R.string.grv_leave_message_text
        }
    }

    private fun submitMessage(parentFragment: CallContainerFragment) {
        val message = leaveMessageMessage.value
        // When the contact field is hidden, an empty contact is sent even if the field was
        // prefilled.
        val contact = if (leaveMessageContact.isVisible) {
            leaveMessageContact.value
        } else ""

        val request = LeaveAMessageRequest(
                token,
                contact,
                message)

        parentFragment.trySendMessage(request)
    }

    fun setParentFragment(parentFragment: CallContainerFragment) {
        val calleeName = parentFragment.userName

        leaveMessageCancel.setOnClickListener {
            // Handler() binds to the calling thread's looper; the action runs 100 ms after the
            // click.
            Handler().postDelayed({
                parentFragment.dismissLeaveMessage()
            }, 100)
        }

        leaveMessageSubmit.setOnClickListener {
            Handler().postDelayed({
                submitMessage(parentFragment)
            }, 100)
        }

        leaveMessageHolder.setOnClickListener {
            parentFragment.activity?.hideKeyboard()
        }

        // The field is shown when there is no callee name or when the code is not sent with the
        // ring. For example, the name "bob" with sendCodeWithRing true hides it.
        leaveMessageContact.beVisibleIf(calleeName.isEmpty() || !parentFragment.sendCodeWithRing)

        if (calleeName.isNotEmpty()) {
            // Prefilled even when hidden, but submitMessage then ignores it.
            leaveMessageContact.setText("@$calleeName")
        }
    }

    fun updateCalleeName(name: String?, isUnavailable: Boolean) {
        leaveMessageTitle.text = String.format(resources.getString(R.string.grv_leave_message_title), name)
        // Parsed as HTML, so markup in the formatted string is rendered instead of shown
        // literally.
        leaveMessageText.text = Html.fromHtml(String.format(resources.getString(getLeaveMessageText(isUnavailable)), name))
    }
}
