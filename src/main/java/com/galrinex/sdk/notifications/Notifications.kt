/*
 * Posts and cancels one ongoing-call notification under a fixed id, and turns local broadcasts
 * into an Rx stream. showOngoingCallNotification builds a high-priority call notification with a
 * running chronometer, a tap intent and a disconnect action, both sent as broadcasts to
 * NotificationReceiver. closeOngoingCallNotification removes it by the same id, so show and close
 * must keep sharing that constant. localBroadcasts registers a receiver per subscription and
 * unregisters it on unsubscribe.
 */
package com.galrinex.sdk.notifications

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.galrinex.sdk.R
import com.galrinex.sdk.extensions.logCs
import com.galrinex.sdk.extensions.logDebug
import com.galrinex.sdk.extensions.notificationManager
import com.galrinex.sdk.receivers.NotificationReceiver
import rx.Observable
import rx.Subscriber
import rx.subscriptions.Subscriptions

/**
 * Posting again with this id replaces the shown notification instead of adding a second one.
 */
val ONGOING_CALL_NOTIFICATION_ID = 7889
/**
 * Set only on the disconnect intent; the content-tap intent carries no action, which is how a
 * receiver can tell them apart.
 */
val ONGOING_CALL_NOTIFICATION_DISCONNECT_INTENT = "com.galrinex.galrinex_android.disconnect"
/**
 * Differs from the request code 0 of the content intent, so the two broadcast PendingIntents stay
 * separate.
 */
val ONGOING_CALL_NOTIFICATION_INTENT_REQUEST_CODE_DISCONNECT = 1999

/**
 * Each subscriber gets its own receiver. The stream only emits while subscribed and never
 * completes or errors by itself.
 */
fun Context.localBroadcasts(filter: IntentFilter): Observable<Intent> {
    return Observable.create { subscriber: Subscriber<in Intent> ->
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                logDebug("Notification received localbroadcast")
                subscriber.onNext(intent)
            }
        }
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter)

        // Without this, the receiver would stay registered after unsubscribe and keep pushing
        // intents to a finished subscriber.
        subscriber.add(Subscriptions.create {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver)
        })
    }
}

fun Context.showOngoingCallNotification(callerName: String) {

    logCs("Show ongoing call notification $callerName")

    // Request code 0 with FLAG_UPDATE_CURRENT means repeated calls reuse one PendingIntent and
    // refresh its intent instead of creating new ones.
    val contentIntent = PendingIntent.getBroadcast(this, 0,
            Intent(this, NotificationReceiver::class.java), PendingIntent.FLAG_UPDATE_CURRENT)

    val notification = NotificationCompat.Builder(this)
            .setSmallIcon(R.drawable.grv_ic_notification_small)
            .setContentTitle(callerName)
            .setContentText(getString(R.string.grv_ongoing_call_notification_content))
            .setWhen(System.currentTimeMillis())
            .setShowWhen(true)
            .setColor(ContextCompat.getColor(this, R.color.grv_primary))
            .setStyle(createOngoingCallNotificationStyle(this, callerName))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setTicker(getString(R.string.grv_ongoing_call_notification_content))
            .setUsesChronometer(true) // show call duration
            .setContentIntent(contentIntent)
            .addAction(R.drawable.grv_hang_phone,
                    getString(R.string.grv_ongoing_call_notification_disconnect_action),
                    createOngoingDisconnectIntent(this))
            .setOngoing(true)

    logCs("Show ongoing call notification1")
        // A SecurityException from notify is logged and swallowed, so the caller gets no sign that
        // the notification was not shown.
        try {
            logCs("Show ongoing call notification2")
            notificationManager.notify(ONGOING_CALL_NOTIFICATION_ID, notification.build())
            logCs("Show ongoing call notification3")
        } catch (ex: SecurityException) {
            logCs("Show ongoing call notification eror")
            logCs(ex)
        }

}

fun Context.closeOngoingCallNotification() {
    logCs("Hide ongoing call notification")
    // Does nothing if no notification with this id is showing.
    notificationManager.cancel(ONGOING_CALL_NOTIFICATION_ID)
}

/**
 * The expanded view repeats the caller name and the same content string as the collapsed one.
 */
private fun createOngoingCallNotificationStyle(context: Context, callerName: String): NotificationCompat.BigTextStyle {
    return NotificationCompat.BigTextStyle()
            .setBigContentTitle(callerName)
            .bigText(context.getString(R.string.grv_ongoing_call_notification_content))
}

private fun createOngoingDisconnectIntent(context: Context): PendingIntent {
    return PendingIntent.getBroadcast(context,
            ONGOING_CALL_NOTIFICATION_INTENT_REQUEST_CODE_DISCONNECT,
            // Explicit, so that the manifest's NotificationReceiver gets it on every API level
            Intent(ONGOING_CALL_NOTIFICATION_DISCONNECT_INTENT).setClass(context, NotificationReceiver::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT)
}
