/*
 * Feeds MyFirebaseMessagingService data messages shaped as FCM delivers notification payloads and
 * checks the posted notification's channel, icons, title and text. tap() posts one message, checks
 * the notification with id 0, fires its content intent and returns the activity intent that was
 * started. notificationOpensMainActivityOnItsUrl passes that intent to MainActivity, first as its
 * launch intent and then as a new intent. tearDown clears the baseUrl property and FirebaseApp
 * instances and shuts the server.
 */
package it.privodex

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.RemoteMessage
import it.privodex.stubs.PlatformServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MyFirebaseMessagingServiceTest {
    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()
    /**
     * JUnit creates one instance per test, so each test starts its own server here, and tearDown
     * shuts it down.
     */
    private val server = PlatformServer.start()

    @After
    fun tearDown() {
        System.clearProperty("baseUrl")
        FirebaseApp.clearInstancesForTest()
        server.shutdown()
    }

    // A data message as FCM delivers it: the notification part travels as gcm.n.* keys.
    private fun tap(url: String): Intent {
        // The gcm.n.e flag set to "1" is what makes FCM treat the gcm.n.* keys as a notification
        // payload.
        Robolectric.setupService(MyFirebaseMessagingService::class.java).onMessageReceived(
            RemoteMessage.Builder("123456789012@fcm.googleapis.com").addData("gcm.n.e", "1")
                .addData("gcm.n.title", "Hello").addData("gcm.n.body", "A new offer")
                .addData("url_android", url).addData("action", "DEEP_LINK").build()
        )
        // The notification is looked up by id 0. A second tap in the same test posts under that id
        // again, replacing the first notification.
        val n = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(0)
        assertEquals("push_notification01", n.channelId)
        assertEquals(R.drawable.ic_notification, n.smallIcon.resId)
        assertNotNull(n.getLargeIcon())
        assertEquals("Hello", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("A new offer", n.extras.getString(Notification.EXTRA_TEXT))
        // Sending the content PendingIntent starts its activity under Robolectric.
        // nextStartedActivity returns that intent and removes it from the queue.
        n.contentIntent.send()
        return shadowOf(app).nextStartedActivity
    }

    @Test
    fun notificationOpensMainActivityOnItsUrl() {
        // Without serviceAvailable true in the config, MainActivity would show maintenance instead
        // of loading the pushed URL.
        server.config = JSONObject().put("maintenance", JSONObject().put("serviceAvailable", true))
        System.setProperty("baseUrl", server.url())
        val main = Robolectric.buildActivity(MainActivity::class.java, tap(server.url() + "promo")).setup()
        val web = shadowOf(main.get().binding.webContainer)
        val end = System.currentTimeMillis() + 10_000
        while (web.lastLoadedUrl == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertEquals(server.url() + "promo", web.lastLoadedUrl)
        // The second URL is asserted right after newIntent, with no polling.
        main.newIntent(tap(server.url() + "news"))
        assertEquals(server.url() + "news", web.lastLoadedUrl)
    }

    @Test
    fun dataWithoutUrlOrActionStillNotifies() {
        // No url_android and no action are sent, so this only checks that the notification is
        // still posted with its title.
        Robolectric.setupService(MyFirebaseMessagingService::class.java).onMessageReceived(
            RemoteMessage.Builder("123456789012@fcm.googleapis.com").addData("gcm.n.e", "1")
                .addData("gcm.n.title", "Hello").addData("campaign", "c1").build()
        )
        val n = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(0)
        assertEquals("Hello", n.extras.getString(Notification.EXTRA_TITLE))
    }
}
