/*
 * Checks that each inbox call of ConnectionManager ends with its result on the EventBus or the
 * activity. Each test seeds messages on the test server through inbox, calls the manager and waits
 * through event for the first event of the expected type.
 */
package ie.nordavex.extremepush

import android.app.Activity
import ie.nordavex.extremepush.api.model.EventsInboxBadgeWrapper
import ie.nordavex.extremepush.api.model.EventsInboxListWrapper
import ie.nordavex.extremepush.api.model.EventsInboxWrapper
import ie.nordavex.extremepush.api.model.EventsPushlistWrapper
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.lang.ref.WeakReference

@RunWith(RobolectricTestRunner::class)
class MsgInboxTest : MsgSdkTest() {

    /**
     * Every id becomes a message titled "m" plus the id, all with the same read flag, e.g.
     * inbox("2", read = true) adds one read message titled m2.
     */
    private fun inbox(vararg ids: String, read: Boolean = false) =
        ids.forEach { server.addInboxMessage(JSONObject().put("id", it).put("title", "m$it").put("read", read)) }

    @Test
    fun inboxReachesEventBusWithUnreadCount() {
        inbox("1")
        inbox("2", read = true)
        cm.getInbox(app)
        val got = event<EventsInboxWrapper>()
        assertEquals(listOf("m1", "m2"), got.inbox.map { it.title })
        // Only message 1 is unread, so the badge is 1 of 2.
        assertEquals(1, got.badge)
    }

    @Test
    fun badgeReachesEventBus() {
        inbox("1", "2")
        cm.getInboxBadge(app, WeakReference(null))
        assertEquals(2, event<EventsInboxBadgeWrapper>().badge)
    }

    @Test
    fun deleteAnswersTheNewBadgeOnTheActivity() {
        inbox("1", "2")
        // Deleting one of two unread messages leaves a badge of 1, and the server gets the deleted
        // id as action_id.
        cm.deleteInboxMessage(Robolectric.buildActivity(Activity::class.java).setup().get(), "1")
        assertEquals(1, event<EventsInboxBadgeWrapper>().badge)
        assertEquals("1", server.received("deleteInboxMessage")[0].getString("action_id"))
    }

    @Test
    fun inboxListPageReachesEventBus() {
        inbox("1", "2", "3")
        // With three messages, the arguments 1 and 1 return only the second.
        cm.getInboxList(app, 1, 1)
        assertEquals(listOf("2"), event<EventsInboxListWrapper>().messages.map { it.id })
    }

    @Test
    fun pushListPageReachesEventBus() {
        for (i in 1..3) server.addPushListItem(JSONObject().put("id", "p$i").put("read", i == 2).put("timestamp", 100L * i))
        cm.getPushlist(app, 1, 5, 1)
        val items = event<EventsPushlistWrapper>().pushmessageList
        // p1 is left out of the page; p2 keeps its read flag and p3 its timestamp of 3 × 100 =
        // 300.
        assertEquals(listOf("p2" to true, "p3" to false), items.map { it.id to it.read })
        assertEquals(300L, items[1].timestamp)
        assertEquals("1", server.received("hitPushList")[0].getString("read"))
    }

    @Test
    fun inboxStillArrivesAfterTheServerForgotTheDevice() {
        inbox("1")
        // After the server forgets the device, getInbox is sent twice with two different device
        // ids and the badge still arrives.
        server.forgetDevices()
        cm.getInbox(app)
        assertEquals(1, event<EventsInboxWrapper>().badge)
        val asked = server.received("getInbox").map { it.getString("device_id") }
        assertEquals(2, asked.size)
        assertNotEquals(asked[0], asked[1])
    }
}
