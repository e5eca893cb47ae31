/*
 * Handles Firebase Cloud Messaging callbacks: a new registration token is only logged, and each
 * received message becomes a local notification. onMessageReceived reads title, body, messageId,
 * category and messageType from the data payload, not from the notification payload, and hands
 * them to showNotification. That method builds an intent to SplashActivity whose extras depend on
 * the category. It wraps the intent in a PendingIntent and posts it under one fixed notification
 * id.
 */
package com.rallarel.SwingCatalyst.app.fcm

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.rallarel.SwingCatalyst.R
import com.rallarel.SwingCatalyst.app.Constants.KEY_MESSAGE_ID
import com.rallarel.SwingCatalyst.app.Constants.KEY_MESSAGE_TYPE
import com.rallarel.SwingCatalyst.app.Constants.KEY_NEW_TOUR
import com.rallarel.SwingCatalyst.app.Constants.NOTIFICATION_DEFAULT
import com.rallarel.SwingCatalyst.presentation.screen.splash.SplashActivity

class SwingFirebaseService : FirebaseMessagingService() {

    companion object {
        /**
         * A fixed id means each new message replaces the notification already shown instead of
         * adding another.
         */
        const val NOTIFICATION_ID = 1054
    }


    /**
     * Called when a new FCM registration token is generated.
     */
    override fun onNewToken(token: String) {
        Log.w("FCM", "New token: $token")
    }

    /**
     * Called when message is received.
     *
     * @param message Remote message that has been received.
     */
    override fun onMessageReceived(message: RemoteMessage) {
        Log.w("FCM", "onMessageReceived: $message")
        // Log the data payload.
        Log.w("FCM", "Message data: ${message.data}")

        // Log the notification payload, if any.
        Log.w("FCM", "Notification: title=${message.notification?.title} body=${message.notification?.body}")

        // A key absent from the data map is passed on as null.
        showNotification(
            message.data["title"],
            message.data["body"],
            message.data["messageId"],
            message.data["category"],
            message.data["messageType"]
        )
    }

    private fun showNotification(
        title: String?,
        text: String?,
        id: String?,
        category: String?,
        type: String?
    ) {
        val context: Context = this

        val intent = Intent(context, SplashActivity::class.java)

        // For "InboxMessage", the intent carries the message id and type, and the type falls back
        // to "0" when absent. Any other category, including null, only sets the new tour flag.
        if (category == "InboxMessage") {
            intent.putExtra(KEY_MESSAGE_ID, id)
            intent.putExtra(KEY_MESSAGE_TYPE, type ?: "0")
        } else {
            intent.putExtra(KEY_NEW_TOUR, true)
        }

        // Request code 0 is used for every message, so FLAG_UPDATE_CURRENT overwrites the extras
        // of the earlier pending intent. FLAG_IMMUTABLE is required from Android 12 on.
        val pendingIntent = PendingIntent.getActivity(
            context,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val builder = NotificationCompat.Builder(
            context, NOTIFICATION_DEFAULT
        )
            .setLargeIcon(BitmapFactory.decodeResource(resources, R.drawable.ic_logo_small))
            .setSmallIcon(R.drawable.ic_logo_small)
            .setDefaults(Notification.DEFAULT_VIBRATE or Notification.DEFAULT_LIGHTS)
            .setContentTitle(title)
            .setContentText(text) // message text
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)

        NotificationManagerCompat.from(context)
            .notify(NOTIFICATION_ID, builder.build())
    }
}
