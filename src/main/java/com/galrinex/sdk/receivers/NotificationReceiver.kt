package com.galrinex.sdk.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.galrinex.sdk.notifications.ONGOING_CALL_NOTIFICATION_DISCONNECT_INTENT
import com.galrinex.sdk.ui.CallActivity

/**
 * Target of the ongoing-call notification. The disconnect action is handed on to the running call,
 * which listens through localBroadcasts; a tap on the notification brings the call to the front.
 */
class NotificationReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == ONGOING_CALL_NOTIFICATION_DISCONNECT_INTENT) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(Intent(ONGOING_CALL_NOTIFICATION_DISCONNECT_INTENT))
        } else {
            context.startActivity(Intent(context, CallActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT))
        }
    }
}
