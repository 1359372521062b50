/*
 * Checks where messages the server returns for an event go: to the EventBus, to an app broadcast
 * with the message action, or to a notification, and that a tapped notification brings its message
 * to MainActivity. serverSends queues the messages and triggers them with hitEvent. Since they are
 * handled after that request, each test then waits on the notifications, broadcasts or server
 * calls it expects.
 */
package ie.nordavex.extremepush

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import android.os.Parcel
import ie.nordavex.extremepush.api.model.Message
import ie.nordavex.extremepush.stubs.ImageServer
import ie.nordavex.extremepush.util.UrlUtils
import it.privodex.MainActivity
import it.privodex.SplashActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MsgResponseMessagesTest : MsgSdkTest() {
    /**
     * The same extra key UrlUtils puts the message under.
     */
    private val key = "ie.nordavex.extremepush.GCMIntenService.extras_push_message"
    /**
     * A getter, so each use reads the current notifications.
     */
    private val nm get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    private fun broadcasts() = shadowOf(app).broadcastIntents.filter { it.action == "ie.nordavex.extremepush.action_message" }

    /** The server answers an event with these messages. */
    private fun serverSends(vararg messages: String) {
        messages.forEach { server.queueMessage(JSONObject(it)) }
        cm.hitEvent("purchase", "action", "1")
        // Waits only for the request; the answer's messages are handled later, so tests wait again
        // for their own outcome.
        waitFor { server.received("hitEvent").isNotEmpty() }
    }

    @Test
    fun nativeInappMessageGoesToTheApp() {
        serverSends("""{"id":"11","title":"T","data":{"inapp_native":"1"}}""")
        assertEquals("11", event<Message>().id)
        // A message with data inapp_native goes to the EventBus and posts no notification.
        assertEquals(0, nm.size())
    }

    @Test
    fun silentInappIsBroadcastButOneWithTitleIsNotified() {
        serverSends("""{"id":"12","inapp":"<b>hi</b>"}""", """{"id":"13","inapp":"<b>x</b>","title":"T"}""")
        waitFor { nm.size() == 1 }
        val sent = broadcasts().single()
        // Message 12 has inapp but no title, so it is broadcast with inapp_message_broadcast set
        // and the same intent is kept in responseMessagesUnhandled; message 13 has a title and is
        // notified as id 13.
        assertTrue(sent.getBooleanExtra("inapp_message_broadcast", false))
        assertEquals("<b>hi</b>", sent.getParcelableExtra(key, Message::class.java)!!.inapp)
        assertSame(sent, PushConnector.responseMessagesUnhandled.single())
        assertNotNull(nm.getNotification(13))
    }

    @Test
    fun messageIsPresentedAndNotifiedUnderItsLastNineDigits() {
        serverSends("""{"id":"1234567890123","title":"Hi","text":"There"}""")
        waitFor { nm.size() == 1 && server.received("actionDelivered").isNotEmpty() }
        assertEquals("1234567890123", server.received("actionDelivered")[0].getString("action_id"))
        // The full id goes out in actionDelivered, while the notification id keeps only its last
        // nine digits, 567890123.
        val extras = nm.getNotification(567890123).extras
        assertEquals("Hi", extras.getString(Notification.EXTRA_TITLE))
        assertEquals("There", extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertTrue(broadcasts().isEmpty())
    }

    @Test
    fun foregroundMessageIsBroadcastForImmediateProcessing() {
        // commit writes synchronously, so both flags are set before the event; with them the
        // message is broadcast with the immediate processing extra instead of notified.
        prefs().edit().putBoolean("ActivityVisible", true).putBoolean("ImmediatePushProcessing", true).commit()
        serverSends("""{"id":"14","title":"Hi"}""")
        waitFor { broadcasts().isNotEmpty() && server.received("actionDelivered").isNotEmpty() }
        val sent = broadcasts().single()
        assertTrue(sent.getBooleanExtra("ie.nordavex.extremepush.extras_immediate_processing", false))
        assertEquals("14", sent.getParcelableExtra(key, Message::class.java)!!.id)
        assertEquals(0, nm.size())
    }

    @Test
    fun notificationGetsDownloadedPictureOrFallsBackToText() {
        val images = ImageServer.start()
        try {
            // Message 15 gets an 8x8 icon and a 64x32 picture; message 16's picture URL ends in
            // .gif instead of .png.
            serverSends("""{"id":"15","title":"P","text":"t","icon":"${images.url(8, 8)}","picture":"${images.url(64, 32)}"}""",
                """{"id":"16","title":"Q","text":"gone","picture":"${images.url(4, 4).replace(".png", ".gif")}"}""")
            waitFor {
                nm.getNotification(15)?.extras?.containsKey(Notification.EXTRA_PICTURE) == true &&
                    nm.getNotification(16)?.extras?.containsKey(Notification.EXTRA_BIG_TEXT) == true
            }
            val shown = nm.getNotification(15)
            val picture = shown.extras.getParcelable(Notification.EXTRA_PICTURE, Bitmap::class.java)!!
            // The picture keeps its 64x32 size as the big picture and the icon becomes the large
            // icon; message 16 ends up showing its text as big text.
            assertEquals(64 to 32, picture.width to picture.height)
            assertNotNull(shown.getLargeIcon())
            assertEquals("gone", nm.getNotification(16).extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString())
        } finally {
            // Stops the image server even when an assertion fails.
            images.shutdown()
        }
    }

    @Test
    fun tappedNotificationBringsTheMessageToMainActivity() {
        val message = Message().apply { id = "17"; title = "Tap"; data["k"] = "v" }
        // A null navigation activity makes the tap open the app's launch activity.
        UrlUtils.checkCarousel(message, null, app)
        // the system hands the tap's intent over parcelled
        val parcel = Parcel.obtain()
        shadowOf(nm.getNotification(17).contentIntent).savedIntent.writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        Robolectric.buildActivity(SplashActivity::class.java, Intent.CREATOR.createFromParcel(parcel)).setup()
        // Two seconds of main looper time run before checking that MainActivity was started with
        // the message's data intact.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val started = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component!!.className)
        assertEquals("v", started.getParcelableExtra(key, Message::class.java)!!.data["k"])
    }
}
