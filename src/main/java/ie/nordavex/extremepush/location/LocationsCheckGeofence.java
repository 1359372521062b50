/*
 * Keeps a single exit geofence around the device's last fix, so that leaving the area is delivered
 * to GeoLocationBroadcastReceiver with LOCATION_CHECK_ACTION. createGeoFence receives fresh fixes
 * from CoarseLocationProvider.getLastKnownLocation. It spaces out server location checks,
 * re-applies fallback proximity alerts, saves the fix, and registers a circle whose radius comes
 * from preferences. start and beginLocationMonitoring begin that chain by requesting a fix, and
 * checkOnProcess calls beginLocationMonitoring again when processStopped is unset or stale. State
 * is static and the context comes from PushConnector.appContextHolder, which must hold a context
 * before beginLocationMonitoring or createGeoFence run; requestCoarseLocation is one place that
 * sets it.
 */
package ie.nordavex.extremepush.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.text.TextUtils;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;

import ie.nordavex.extremepush.PushConnector;
import ie.nordavex.extremepush.beacons.BeaconLocationReceiver;
import ie.nordavex.extremepush.network.ConnectionManager;
import ie.nordavex.extremepush.network.LocationsResponseHandler;
import ie.nordavex.extremepush.network.ResponseParser;
import ie.nordavex.extremepush.util.LocationUtils;
import ie.nordavex.extremepush.util.LogEventsUtils;
import ie.nordavex.extremepush.util.SharedPrefUtils;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"ALL", "SpellCheckingInspection", "unused"})
public class LocationsCheckGeofence {
    FusedLocationProviderClient mFusedLocationProvider;

    // Milliseconds, compared with System.currentTimeMillis in checkOnProcess; null counts as
    // stopped.
    public static Long processStopped;
    // Set to true by beginLocationMonitoring when location services are off.
    public static boolean locationsPermissionNotSetFlag;

    private static LocationsCheckGeofence mInstance;
    // Holds zero or one geofence, because createGeoFence replaces the whole list each time.
    // removeAndReplaceOldGeo takes entries from the front.
    private static ArrayList<Geofence> mList;
    public final static String TAG = "LocationsCheckGeofence";
    // A fixed id, so each new registration replaces the earlier geofence that has the same id in
    // Play services.
    final static String LOCATIONS_CHECK_GEOFENCE_REQUEST_ID = "XP_Location_GEO";
    // Seconds since the epoch of the last createGeoFence call.
    private static Long lastCheck;

    public static LocationsCheckGeofence getInstance() {
        if(mInstance == null) {
            mInstance = new LocationsCheckGeofence();
        }
        return mInstance;
    }

    private LocationsCheckGeofence() {
        //privatised for singleton instantiation
    }

    // Requests a fresh fix when geo is enabled, which leads to createGeoFence once the fix
    // arrives. On O and above it also starts BeaconLocationReceiver jobs when beacons are not
    // enabled. Any exception is logged.
    public void start(Context context) {
        try {
            //Obtain a fused location provider and request the last known location
            if (SharedPrefUtils.getGeoEnabled(context)) {
                CoarseLocationProvider.getInstance().setFusedLocationProviderClient(context);
                CoarseLocationProvider.getInstance().getLastKnownLocation(true);
            }

            if (!SharedPrefUtils.getBeaconsEnabled(context)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    BeaconLocationReceiver.getInstance().initJobs(context);
                }
            }
        } catch(Exception e) {
            LogEventsUtils.sendLogTextMessage(TAG, "failed to start location");
        }
    }

    // Removes the first geofence in the list from Play services and from the list. With a live
    // context in the weak reference the outcome is logged; otherwise the stored application
    // context is used and the result is not observed. The list entry is dropped at once, before
    // removal completes. A null or empty list does nothing.
    public void removeAndReplaceOldGeo(final WeakReference context) {
        try {
            if (mList != null && mList.size() > 0) {
                List<String> oldGeoList = new ArrayList<>();
                oldGeoList.add(mList.get(0).getRequestId());

                if(context != null && context.get() != null) {
                    GeofencingClient mGeofencingClient = LocationServices.getGeofencingClient((Context) context.get());
                    mGeofencingClient.removeGeofences(oldGeoList).addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            try {
                                if (task.isSuccessful()) {
                                    LogEventsUtils.sendLogTextMessage(TAG, "Old locationsCheck geo removed");
                                } else {
                                    LogEventsUtils.sendLogTextMessage(TAG, "Old locationsCheck geo not removed");
                                }
                            } catch (Exception e) {
                                LogEventsUtils.sendLogErrorMessage(TAG, e);
                            }
                        }
                    });
                } else {
                    GeofencingClient mGeofencingClient = LocationServices.getGeofencingClient(PushConnector.appContextHolder.get());
                    mGeofencingClient.removeGeofences(oldGeoList);
                }
                mList.remove(0);
            }

        } catch(Exception e) {
            LogEventsUtils.sendLogTextMessage(TAG, "Failed to begin replace geofences");
        }
    }

    // Replays stored old locations through LocationsResponseHandler.onSuccess as an HTTP 200
    // response. It then requests a fresh fix if no geofence is held, and sets
    // locationsPermissionNotSetFlag when location is disabled. Every step reads
    // PushConnector.appContextHolder, and any exception is logged.
    public void beginLocationMonitoring() {
        try {
            if(SharedPrefUtils.getOldLocations(PushConnector.appContextHolder.get()) != null && !SharedPrefUtils.getOldLocations(PushConnector.appContextHolder.get()).equals("")) {
                LocationsResponseHandler handler = new LocationsResponseHandler(PushConnector.appContextHolder.get());
                handler.onSuccess(HttpURLConnection.HTTP_OK, SharedPrefUtils.getOldLocations(PushConnector.appContextHolder.get()));
            }

            if(LocationsCheckGeofence.getInstance().getListSize(PushConnector.appContextHolder.get()) == 0){
                CoarseLocationProvider.getInstance().getLastKnownLocation(true);
            }

            if (!LocationUtils.isLocationEnabled(PushConnector.appContextHolder.get())) {
                LocationsCheckGeofence.locationsPermissionNotSetFlag = true;
            }

        } catch(Exception e) {
            LogEventsUtils.sendLogTextMessage(TAG, "Failed to begin location monitioring");
        }
    }

    // Creates an empty list and returns 0 when none exists yet.
    public int getListSize(Context context) {
        if(mList == null) {
            mList = new ArrayList<>();
            return 0;
        }
        return mList.size();
    }

    // Runs for each fresh fix. It may ask the server to check locations, then replaces the held
    // geofence with an exit circle around the fix and registers it with Play services. Failures
    // are only logged.
    public static void createGeoFence(final Location geofenceLocation) {

        try {

            Long timeNow = System.currentTimeMillis() / 1000;

            //Avoid doubling up on location checks
            if(lastCheck == null || (timeNow - lastCheck > 5)) {
                ConnectionManager.getInstance().checkLocations(PushConnector.mPushConnector.mActivityHolder.get(), geofenceLocation);
            }

            // lastCheck moves forward on every call, even when the check is skipped. Calls at 0, 4
            // and 8 s send only the first check, because each gap is 4 s and not more than 5.
            lastCheck = timeNow;

            // Without an application context or a fix, only the check above runs.
            if (PushConnector.appContextHolder.get() != null && geofenceLocation != null) {
                // Stored fallback locations are turned back into proximity alerts on each fix.
                if (!TextUtils.isEmpty(SharedPrefUtils.getFallbackLocations(PushConnector.appContextHolder.get()))) {
                    LocationsResponseHandler handler = new LocationsResponseHandler(PushConnector.appContextHolder.get());
                    handler.createProximityAlerts(ResponseParser.parseLocations(SharedPrefUtils.getFallbackLocations(PushConnector.appContextHolder.get()), PushConnector.appContextHolder.get()));
                }

                SharedPrefUtils.setLastLocation(geofenceLocation, PushConnector.appContextHolder.get());

                mList = new ArrayList<>();

                mList.add(new Geofence.Builder()
                        .setRequestId(LOCATIONS_CHECK_GEOFENCE_REQUEST_ID)
                        .setCircularRegion(geofenceLocation.getLatitude(), geofenceLocation.getLongitude(), SharedPrefUtils.getLocationDistance(PushConnector.appContextHolder.get()))
                        .setExpirationDuration(Geofence.NEVER_EXPIRE)
                        .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT).build());

                // INITIAL_TRIGGER_EXIT fires at once if the device is already outside the circle
                // when the geofence is added.
                GeofencingRequest mGeofencingRequest = new GeofencingRequest.Builder()
                        .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_EXIT)
                        .addGeofences(mList)
                        .build();

                // Uses the same receiver, action and request code 0 as the low-power location
                // request on O and above, so both resolve to one PendingIntent.
                Intent intent = new Intent(PushConnector.appContextHolder.get(), GeoLocationBroadcastReceiver.class);
                intent.setAction(CoarseLocationProvider.LOCATION_CHECK_ACTION);
                PendingIntent pendingIntent = PendingIntent.getBroadcast(PushConnector.appContextHolder.get(), 0, intent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

                GeofencingClient mGeofencingClient = LocationServices.getGeofencingClient(PushConnector.appContextHolder.get());
                mGeofencingClient.addGeofences(mGeofencingRequest, pendingIntent)
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                LogEventsUtils.sendLogTextMessage(TAG, e.toString());
                            }
                        })
                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(Task<Void> task) {
                                try {
                                    if (task.isSuccessful()) {
                                        LogEventsUtils.sendLogTextMessage(TAG, "New LocationsCheck geo added");
                                    } else {
                                        LogEventsUtils.sendLogTextMessage(TAG, "New LocationsCheck geo not added");
                                    }
                                } catch (Exception e) {
                                    LogEventsUtils.sendLogErrorMessage(TAG, e);
                                }
                            }
                        });
            }
        } catch (Exception e) {
            LogEventsUtils.sendLogTextMessage(TAG, "failed to add geofences");
        }
    }

    public void checkOnProcess() {
        LogEventsUtils.sendLogTextMessage(TAG, "checking on process");
        // Monitoring restarts when processStopped is unset or older than 120000 ms, which is two
        // minutes.
        if(processStopped == null || (System.currentTimeMillis() - processStopped > 120000)) {
            LogEventsUtils.sendLogTextMessage(TAG, "location monitoring process stopped. Restarting...");
            beginLocationMonitoring();
        }
    }
}
