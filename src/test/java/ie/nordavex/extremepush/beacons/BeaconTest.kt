/*
 * Checks that a beacon hit and a beacon exit reported through ConnectionManager reach the server
 * by one of two transports. hitAndExit boots the SDK and reports the same beacon entering at 1000
 * and leaving at 2000. The REST test reads the bodies the stub server received. The upstream test
 * switches on DefaultBeaconXMPP and instead expects two broadcasts with the FCM upstream send
 * action, which upstream filters out of everything the app broadcast.
 */
package ie.nordavex.extremepush.beacons

import com.google.firebase.FirebaseApp
import ie.nordavex.extremepush.SdkTestBase
import ie.nordavex.extremepush.network.ConnectionManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BeaconTest : SdkTestBase() {
    /**
     * Major 100 and minor 7 are the values the assertions look for in the sent JSON.
     */
    private val beacon = BeaconData("f7826da6-4fa2-4e98-8024-bc5b71e0893e", 100, 7)

    private fun hitAndExit() {
        restore()
        ConnectionManager.getInstance().hitBeacon(app, beacon, 1000L)
        ConnectionManager.getInstance().exitBeacon(app, beacon, 2000L)
    }

    private fun upstream() = shadowOf(app).broadcastIntents.filter { it.action == "com.google.android.gcm.intent.SEND" }

    @Test
    fun beaconHitAndExitOverRest() {
        hitAndExit()
        waitFor { server.received("beaconHit").isNotEmpty() && server.received("beaconExit").isNotEmpty() }

        val hit = server.received("beaconHit").single()
        assertEquals(beacon.uuid, hit.getJSONObject("beacon").getString("uuid"))
        assertEquals(100, hit.getJSONObject("beacon").getInt("major"))
        assertEquals(7, hit.getJSONObject("beacon").getInt("minor"))
        assertEquals(1000L, hit.getLong("timestamp"))
        assertEquals(2000L, server.received("beaconExit").single().getLong("timestamp"))
        // On the REST path no upstream broadcast is sent.
        assertTrue(upstream().isEmpty())
    }

    @Test
    fun beaconHitAndExitOverFcmUpstream() {
        prefs().edit().putBoolean("DefaultBeaconXMPP", true).putString("SenderId", "123456789012").commit()
        // Firebase is initialised only in this test; resetSdk clears its instances afterwards.
        FirebaseApp.initializeApp(app)
        hitAndExit()
        waitFor { upstream().size == 2 }

        // Destructuring relies on the hit being broadcast before the exit.
        val (hit, exit) = upstream()
        assertEquals("123456789012@fcm.googleapis.com", hit.getStringExtra("google.to"))
        assertEquals("beaconHit", hit.getStringExtra("method"))
        assertEquals(7, JSONObject(hit.getStringExtra("beacon")!!).getInt("minor"))
        // device_id matches the server device id that registration saved.
        assertEquals(prefs().getString("ServerDeviceId", null), hit.getStringExtra("device_id"))
        assertEquals("beaconExit", exit.getStringExtra("method"))
        // On this path the server receives no beaconHit over REST.
        assertTrue(server.received("beaconHit").isEmpty())
    }
}
