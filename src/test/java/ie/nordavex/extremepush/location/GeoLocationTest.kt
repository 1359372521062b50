/*
 * Exercises the SDK's geolocation flow with Play location services replaced by
 * PlayLocationServices shadows. The shadows record geofences and location requests, and let a test
 * fire geofence transitions and location updates. geoOn enables geo and logs, grants location
 * permissions and boots the SDK before each test. resetLocation clears the shadows and four static
 * fields of LocationsCheckGeofence and CoarseLocationProvider, so no test inherits another's last
 * check, list, location or client. Tests deliver locations by calling GeoLocationBroadcastReceiver
 * directly, then inspect the server's bodies, the registered geofence ids and values saved in the
 * SDK preferences.
 */
package ie.nordavex.extremepush.location

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Activity
import android.content.Intent
import android.location.Location
import android.os.Looper
import androidx.work.WorkManager
import com.google.android.gms.location.Geofence.GEOFENCE_TRANSITION_ENTER
import com.google.android.gms.location.Geofence.GEOFENCE_TRANSITION_EXIT
import com.google.android.gms.location.GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE
import com.google.android.gms.location.LocationResult
import ie.nordavex.extremepush.SdkTestBase
import ie.nordavex.extremepush.stubs.PlayLocationServices
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlayLocationServices.Geofencing::class, PlayLocationServices.Fused::class],
    instrumentedPackages = ["com.google.android.gms.location"])
class GeoLocationTest : SdkTestBase() {
    /**
     * A single location with id "7" and a 150 m radius. It serves both as the server's answer and
     * as stored OldLocations.
     */
    private val shop = """{"locations":[{"id":"7","title":"Shop","latitude":45.1,"longitude":9.2,"radius":150.0}]}"""

    @Before
    fun geoOn() {
        // These flags are committed before restore, so the SDK sees them when it starts.
        prefs().edit().putBoolean("GeoEnabled", true).putBoolean("LogsEnabled", true).commit()
        shadowOf(app).grantPermissions(ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION)
        restore()
    }

    @After
    fun resetLocation() {
        PlayLocationServices.reset()
        for ((type, name) in listOf(LocationsCheckGeofence::class.java to "lastCheck", LocationsCheckGeofence::class.java to "mList",
            CoarseLocationProvider::class.java to "lastLocation", CoarseLocationProvider::class.java to "mFusedLocationProviderClient")) {
            // Every listed field is static, so set(null, null) clears it on the class.
            type.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
    }

    private fun at(latitude: Double, longitude: Double) = Location("fused").apply { this.latitude = latitude; this.longitude = longitude }

    /** What Play services sends the location_check PendingIntent with a new location. */
    private fun receiveLocation(location: Location) = GeoLocationBroadcastReceiver().onReceive(app,
        Intent(CoarseLocationProvider.LOCATION_CHECK_ACTION).putExtra("com.google.android.gms.location.EXTRA_LOCATION_RESULT",
            LocationResult.create(listOf(location))))

    /**
     * Saved as "latitude,longitude"; for example, at(45.0, 9.0) is stored as "45.0,9.0".
     */
    private fun lastLocation() = prefs().getString("LastLocation", null)

    @Test
    fun locationCheckCreatesGeofences() {
        // The stub server will answer the next locationCheck with the shop location.
        server.addLocation(JSONObject(shop).getJSONArray("locations").getJSONObject(0))
        Robolectric.buildActivity(Activity::class.java).setup()
        receiveLocation(at(45.0, 9.0))
        waitFor { "7" in PlayLocationServices.geofenceIds() }

        val check = server.received("locationCheck").single()
        assertEquals(45.0, check.getDouble("latitude"), 0.0)
        assertEquals(9.0, check.getDouble("longitude"), 0.0)
        // Besides the shop's fence, the SDK registers XP_Location_GEO, the area whose exit
        // triggers a recentre in leavingTheCheckAreaRecentresIt.
        assertEquals(setOf("XP_Location_GEO", "7"), PlayLocationServices.geofenceIds())
        // Locations returned by the check are saved under OldLocations.
        assertEquals("7", JSONObject(prefs().getString("OldLocations", null)).getJSONArray("locations").getJSONObject(0).getString("id"))
    }

    @Test
    fun enteringAndLeavingALocationReachTheServer() {
        // restore has already enqueued exactly one unique work named XP_LOCATION_CHECK_WORKER.
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork("XP_LOCATION_CHECK_WORKER").get().size)
        prefs().edit().putString("OldLocations", shop).commit()
        // what the periodic job does: the stored locations become geofences again
        LocationsCheckGeofence.getInstance().checkOnProcess()
        PlayLocationServices.transition(app, "7", GEOFENCE_TRANSITION_ENTER, at(45.1, 9.2))
        // Each report carries the location of its own transition: the enter is at the shop centre,
        // and the exit is at 45.2, 9.3.
        PlayLocationServices.transition(app, "7", GEOFENCE_TRANSITION_EXIT, at(45.2, 9.3))
        waitFor { server.received("locationHit").isNotEmpty() && server.received("locationExit").isNotEmpty() }

        val hit = server.received("locationHit").single()
        // The location id is sent in the "action" field.
        assertEquals("7", hit.getString("action"))
        assertEquals(45.1, hit.getDouble("latitude"), 0.0)
        val exit = server.received("locationExit").single()
        assertEquals("7", exit.getString("action"))
        assertEquals(9.3, exit.getDouble("longitude"), 0.0)
    }

    @Test
    fun leavingTheCheckAreaRecentresIt() {
        receiveLocation(at(45.0, 9.0))
        assertEquals("45.0,9.0", lastLocation())
        // Leaving the check area at 45.5, 9.5 replaces LastLocation with that point.
        PlayLocationServices.transition(app, "XP_Location_GEO", GEOFENCE_TRANSITION_EXIT, at(45.5, 9.5))
        // Idles the main looper so that work posted by the transition runs before the assertions.
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals("45.5,9.5", lastLocation())
        // No stored locations exist in this test, so only the recentred check area is registered
        // again.
        assertEquals(setOf("XP_Location_GEO"), PlayLocationServices.geofenceIds())
    }

    @Test
    fun geofenceNotAvailableTakesTheFallback() {
        prefs().edit().putString("OldLocations", shop).commit()
        // The error intent carries GEOFENCE_NOT_AVAILABLE and no location result.
        GeoLocationBroadcastReceiver().onReceive(app,
            Intent(CoarseLocationProvider.LOCATION_CHECK_ACTION).putExtra("gms_error_code", GEOFENCE_NOT_AVAILABLE))

        assertNull(prefs().getString("OldLocations", null))
        assertEquals(shop, prefs().getString("FallbackLocations", null))
        // On the fallback, OldLocations moves to FallbackLocations, and only the location's own
        // fence is registered, without XP_Location_GEO.
        assertEquals(setOf("7"), PlayLocationServices.geofenceIds())
    }

    @Test
    fun locationOffRetriesThenGivesUp() {
        prefs().edit().putBoolean("LowPowerGeo", true).commit()
        shadowOf(app).denyPermissions(ACCESS_FINE_LOCATION)
        Robolectric.buildService(GeoLocationService::class.java).create().startCommand(0, 1)
        // Five 15 s idles advance 75 s of main-looper time. The expected exactly three retry logs
        // and zero requests show that the retries stop after three.
        repeat(5) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15)) }
        assertEquals(3, ShadowLog.getLogsForTag("[XPush]-CoarseLocationProvider").count { it.msg == "Retrying location check" })
        assertEquals(0, PlayLocationServices.locationRequests())

        // with location on, the check stream is requested and its locations reach the receiver
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        // A second start command, after the fine permission is granted, makes one location
        // request.
        Robolectric.buildService(GeoLocationService::class.java).create().startCommand(0, 2)
        assertEquals(1, PlayLocationServices.locationRequests())
        PlayLocationServices.locationUpdate(app, at(45.0, 9.0))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("45.0,9.0", lastLocation())
    }
}
