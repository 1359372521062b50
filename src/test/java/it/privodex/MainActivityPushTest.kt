/*
 * Checks that opening MainActivity with a push Message in its extras, under the extremepush extras
 * key, makes the app report that message as opened. The test polls until `server` from SdkTestBase
 * has received a hitAction body, then checks that body's action_id and open fields.
 */
package it.privodex

import android.content.Intent
import ie.nordavex.extremepush.SdkTestBase
import ie.nordavex.extremepush.api.model.Message
import it.privodex.stubs.PlatformServer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityPushTest : SdkTestBase() {
    @Test
    fun pushMessageExtraIsReportedAsOpened() {
        restore()
        val platform = PlatformServer.start()
        // The property is set before the activity is built and cleared in finally, so no later
        // test inherits this PlatformServer's address.
        System.setProperty("baseUrl", platform.url())
        try {
            val intent = Intent(app, MainActivity::class.java)
                .putExtra("ie.nordavex.extremepush.GCMIntentService.extras_push_message", Message().apply { id = "17" })
            Robolectric.buildActivity(MainActivity::class.java, intent).setup()
            // The hit arrives after setup returns, so waitFor polls for it.
            waitFor { server.received("hitAction").isNotEmpty() }
            val hit = server.received("hitAction")[0]
            assertEquals("17", hit.getString("action_id"))
            assertEquals(1, hit.getInt("open"))
        } finally {
            System.clearProperty("baseUrl")
            platform.shutdown()
        }
    }
}
