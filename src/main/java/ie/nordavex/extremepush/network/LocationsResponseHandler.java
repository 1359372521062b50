/*
 * Turns a location check answer into device geofences. onSuccess first stores the raw body, then
 * parses it into LocationItems and passes them to createProximityAlerts. That method builds one
 * circular geofence per item, wraps them in a single request and hands it to the Play services
 * geofencing client with a broadcast PendingIntent. The outcome of the request is only logged.
 */
package ie.nordavex.extremepush.network;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import ie.nordavex.extremepush.api.model.LocationItem;
import ie.nordavex.extremepush.location.CoarseLocationProvider;
import ie.nordavex.extremepush.location.GeoLocationBroadcastReceiver;
import ie.nordavex.extremepush.util.LogEventsUtils;
import ie.nordavex.extremepush.util.SharedPrefUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles the server's answer to a location check: the locations are stored as the old locations
 * (replayed by LocationsCheckGeofence.beginLocationMonitoring, moved to the fallback by
 * GeofenceErrorMessages) and each becomes a geofence reported to GeoLocationBroadcastReceiver.
 */
public class LocationsResponseHandler implements XPResponseHandler {

    private static final String TAG = "LocationsResponseHandler";

    /**
     * A strong reference, unlike the inbox handlers, so the context stays reachable until the
     * answer arrives.
     */
    private final Context mContext;

    public LocationsResponseHandler(Context context) {
        mContext = context;
    }

    @Override
    public void onSuccess(int statusCode, String response) {
        // Stored before parsing, so the raw body is kept even when it holds no usable locations.
        SharedPrefUtils.setOldLocations(mContext, response);
        // parseLocations returns an empty list rather than null when the body has no "locations",
        // so createProximityAlerts ends at its empty check.
        createProximityAlerts(ResponseParser.parseLocations(response, mContext));
    }

    @Override
    public void onFailure(int statusCode, String errorDetail, Throwable exception) {
        LogEventsUtils.sendLogTextMessage(TAG, "Location check failed: " + statusCode + " " + errorDetail);
    }

    /**
     * Registers one geofence per server location, keyed by the location id, reporting both entry
     * and exit. An empty list registers nothing.
     */
    public void createProximityAlerts(List<LocationItem> locations) {
        if (locations.isEmpty()) {
            LogEventsUtils.sendLogTextMessage(TAG, "No locations to monitor");
            return;
        }

        List<Geofence> geofences = new ArrayList<>();
        for (LocationItem location : locations) {
            // The request id is the location id, so a geofence event can be matched to its server
            // location. The radius is in metres, as the Geofence API expects.
            geofences.add(new Geofence.Builder()
                    .setRequestId(location.id)
                    .setCircularRegion(location.latitude, location.longitude, location.radius)
                    .setExpirationDuration(Geofence.NEVER_EXPIRE)
                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                    .build());
        }

        // With INITIAL_TRIGGER_ENTER, a device that is already inside a fence when it is
        // registered gets an enter event at once.
        GeofencingRequest geofencingRequest = new GeofencingRequest.Builder()
                .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
                .addGeofences(geofences)
                .build();

        // The action lets GeoLocationBroadcastReceiver recognise these broadcasts.
        Intent intent = new Intent(mContext, GeoLocationBroadcastReceiver.class);
        intent.setAction(CoarseLocationProvider.LOCATION_CHECK_ACTION);
        // Mutable: Play services adds the geofencing event to the intent.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        GeofencingClient geofencingClient = LocationServices.getGeofencingClient(mContext);
        // Asynchronous. A failure, for example missing location permission, is only logged, and
        // the call is not retried.
        geofencingClient.addGeofences(geofencingRequest, pendingIntent)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        if (task.isSuccessful()) {
                            LogEventsUtils.sendLogTextMessage(TAG, "Proximity alerts added");
                        } else {
                            LogEventsUtils.sendLogTextMessage(TAG, "Proximity alerts not added: " + task.getException());
                        }
                    }
                });
    }
}
