/*
 * Hands Firebase data messages straight to SwingFirebaseService.onMessageReceived on a service
 * built by Robolectric, then reads back the notification posted under the service's
 * NOTIFICATION_ID. The first test follows the notification's tap through the app's own start
 * chain: Splash, then Auth, then Home, then the message details, each screen taken with
 * launchNext. The second test shows that a payload without the InboxMessage category yields a tap
 * intent that carries no message id.
 */
package com.rallarel.SwingCatalyst.inbox

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.widget.TextView
import com.google.firebase.messaging.RemoteMessage
import com.rallarel.SwingCatalyst.AppTest
import com.rallarel.SwingCatalyst.R
import com.rallarel.SwingCatalyst.app.fcm.SwingFirebaseService
import com.rallarel.SwingCatalyst.presentation.screen.auth.AuthActivity
import com.rallarel.SwingCatalyst.presentation.screen.details.inbox.MessageDetailsActivity
import com.rallarel.SwingCatalyst.presentation.screen.home.HomeActivity
import com.rallarel.SwingCatalyst.presentation.screen.splash.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** A data message from Firebase shows a notification whose tap opens the message. */
class PushMessageTest : AppTest() {

    /**
     * Creates a fresh service for each message and passes the payload as a RemoteMessage. The
     * notification is read back by the service's fixed id, so a later post under the same id
     * replaces this one.
     */
    private fun receive(vararg data: Pair<String, String>): Notification {
        val service = Robolectric.buildService(SwingFirebaseService::class.java).create().get()
        service.onMessageReceived(RemoteMessage.Builder("app@fcm").setData(mapOf(*data)).build())
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        return shadowOf(manager).getNotification(SwingFirebaseService.NOTIFICATION_ID)
    }

    @Test
    fun anInboxMessageIsNotifiedAndItsTapOpensIt() {
        signIn()
        val notification = receive("title" to "New tour swing", "body" to "Have a look",
            "category" to "InboxMessage", "messageId" to "2", "messageType" to "1")
        // The notification goes on the default channel, with its title and text copied from the
        // data.
        assertEquals("notification_default", notification.channelId)
        assertEquals("New tour swing", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Have a look", notification.extras.getString(Notification.EXTRA_TEXT))

        // Android refuses a PendingIntent without a mutability flag from apps targeting API 31+.
        assertTrue(notification.contentIntent.isImmutable)
        // savedIntent is the intent that the PendingIntent wraps; a tap starts the Splash screen
        // rather than the details screen.
        val tap = shadowOf(notification.contentIntent).savedIntent
        assertEquals(SplashActivity::class.java.name, tap.component!!.className)
        // Each launchNext takes the next start and launches it: Splash leads to Auth, Auth leads
        // to Home, and Home leads to the message's details.
        launch(SplashActivity::class.java, tap)
        launchNext() as AuthActivity
        launchNext() as HomeActivity
        val details = launchNext() as MessageDetailsActivity
        assertEquals("A new swing from the tour is waiting for you in the store.",
            details.findViewById<TextView>(R.id.tvComment).text.toString())
    }

    @Test
    fun anotherCategoryOpensTheAppWithoutAMessage() {
        // No sign-in and no category are given, so the payload is not an inbox message.
        val tap = shadowOf(receive("title" to "Tour", "body" to "New swings").contentIntent).savedIntent
        assertFalse(tap.hasExtra("key_message_id"))
        // The tap intent carries key_new_tour instead of a message id.
        assertTrue(tap.getBooleanExtra("key_new_tour", false))
    }
}
