package ie.nordavex.extremepush.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.LocationResult;

import ie.nordavex.extremepush.PushConnector;
import ie.nordavex.extremepush.network.ConnectionManager;
import ie.nordavex.extremepush.util.LogEventsUtils;

import java.util.List;

/**
 * Receives what Play services sends to the location PendingIntents (from Android O; GeoLocationService
 * below): fused location results and geofence transitions, both under the location_check or
 * location_update action.
 */
public class GeoLocationBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = "GeoLocationBroadcastReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        // The PendingIntent may wake a process in which the SDK has not been started yet.
        PushConnector.Builder.restore(context);
        handleLocationIntent(context, intent);
    }

    /**
     * A new location re-centres the exit geofence. Entering or leaving a server location is
     * reported to the server; leaving the exit geofence re-centres it on the triggering location.
     */
    static void handleLocationIntent(Context context, Intent intent) {
        String action = intent.getAction();
        // Other actions are ignored, since this receiver only serves the two location
        // PendingIntents.
        if (!CoarseLocationProvider.LOCATION_CHECK_ACTION.equals(action) && !CoarseLocationProvider.LOCATION_UPDATE_ACTION.equals(action)) {
            LogEventsUtils.sendLogTextMessage(TAG, "Ignoring intent with action " + action);
            return;
        }

        // The location result is checked first. An intent that carries one returns here, even
        // without a last location, and is never read as a geofencing event.
        if (LocationResult.hasResult(intent)) {
            Location location = LocationResult.extractResult(intent).getLastLocation();
            if (location != null) {
                LogEventsUtils.sendLogTextMessage(TAG, "New location received");
                LocationsCheckGeofence.createGeoFence(location);
            }
            return;
        }

        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        if (geofencingEvent.hasError()) {
            LogEventsUtils.sendLogTextMessage(TAG, GeofenceErrorMessages.getErrorString(context, geofencingEvent.getErrorCode()));
            return;
        }

        List<Geofence> geofences = geofencingEvent.getTriggeringGeofences();
        // No triggering geofences means there is nothing to report.
        if (geofences == null) {
            return;
        }
        int transition = geofencingEvent.getGeofenceTransition();
        Location location = geofencingEvent.getTriggeringLocation();
        for (Geofence geofence : geofences) {
            String id = geofence.getRequestId();
            // The location check geofence is matched by id whatever the transition. It only
            // re-centres and is never reported to the server.
            if (LocationsCheckGeofence.LOCATIONS_CHECK_GEOFENCE_REQUEST_ID.equals(id)) {
                LogEventsUtils.sendLogTextMessage(TAG, "Left the location check area");
                LocationsCheckGeofence.createGeoFence(location);
            } else if (transition == Geofence.GEOFENCE_TRANSITION_ENTER) {
                LogEventsUtils.sendLogTextMessage(TAG, "Entered location " + id);
                // The application context is passed so the hit does not hold the receiver's
                // context.
                ConnectionManager.getInstance().hitLocation(context.getApplicationContext(), id, location);
            } else if (transition == Geofence.GEOFENCE_TRANSITION_EXIT) {
                LogEventsUtils.sendLogTextMessage(TAG, "Left location " + id);
                ConnectionManager.getInstance().exitLocation(context.getApplicationContext(), id, location);
            }
        }
    }
}
