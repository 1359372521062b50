/*
 * Requests location updates from the fused location provider and caches the most recent fix.
 * requestCoarseLocation is the entry point: it retries while device location is off, then
 * registers a low-power request with a minimum displacement and, unless the low-power geo
 * preference is set, a second balanced-power request at a fixed rate. Both deliver through a
 * PendingIntent to GeoLocationBroadcastReceiver on Android O and above, or to GeoLocationService
 * below O, and the intent action tells them apart. getLastKnownLocation refreshes the cache
 * asynchronously and hands each new fix to LocationsCheckGeofence.createGeoFence. The client,
 * cache and retry count are static, so every caller shares one provider state.
 */
package ie.nordavex.extremepush.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.Handler;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;

import ie.nordavex.extremepush.PushConnector;
import ie.nordavex.extremepush.util.LocationUtils;
import ie.nordavex.extremepush.util.LogEventsUtils;
import ie.nordavex.extremepush.util.SharedPrefUtils;

import java.lang.ref.WeakReference;

@SuppressWarnings("ALL")
public class CoarseLocationProvider {

    protected static final String TAG = CoarseLocationProvider.class.getSimpleName();
    public static final String LOCATION_CHECK_ACTION = "location_check";
    public static final String LOCATION_PERMISSION_CHECK_ACTION = "location_permission_check";
    public static final String LOCATION_UPDATE_ACTION = "location_update";

    /**
     * Multipliers to milliseconds: locCheckTime counts minutes for the request interval but
     * seconds for the retry delay, while locUpdateTime counts seconds.
     */
    private static final long SECOND = 1000;
    private static final long MINUTE = 60000;

    /**
     * Shared by all callers; reset to 0 once location is on or after three retries have run.
     */
    private static int retry = 0;
    /**
     * Written only by the success listener in getLastKnownLocation, and null until the first
     * non-null fix arrives.
     */
    private static Location lastLocation;
    private static boolean firstLocation;

    /**
     * LocationsCheckGeofence.start sets this client, and the request methods create it if it is
     * missing. onStop and getLastKnownLocation expect it to be set already.
     */
    private static FusedLocationProviderClient mFusedLocationProviderClient;
    private static CoarseLocationProvider mInstance;

    private CoarseLocationProvider() {

    }

    public static CoarseLocationProvider getInstance() {
        if (mInstance == null) {
            mInstance = new CoarseLocationProvider();
        }
        return mInstance;
    }

    public void requestCoarseLocation(final Context context, final long locCheckTime, final float minDistance, final long locUpdateTime) {
        if(context != null){
            // Stores the application context for code that has no context parameter, such as
            // createGeoFence.
            PushConnector.appContextHolder = new WeakReference<>(context.getApplicationContext());
        }
        if(!LocationUtils.isLocationEnabled(context)){

            // Re-runs this method after locCheckTime seconds while location stays off. With
            // locCheckTime 5 there are up to three retries, 5 s apart, after the first call. If
            // all of them find location off, retry goes back to 0 and nothing more is scheduled.
            final Runnable retryRunnable = new Runnable() {
                @Override
                public void run() {
                    if(retry < 3){
                        retry++;
                        LogEventsUtils.sendLogTextMessage(TAG, "Retrying location check");
                        requestCoarseLocation(context, locCheckTime, minDistance, locUpdateTime);
                    } else {
                        retry = 0;
                    }
                }
            };
            Handler retryHandler = new Handler();
            retryHandler.postDelayed(retryRunnable, (locCheckTime * SECOND));
            return;
        }
        retry = 0;

        setLocationCheckUpdates(context, locCheckTime, minDistance);


        // A locUpdateTime of 0 or less also skips the fixed-rate request.
        if(!SharedPrefUtils.getLowPowerGeo(context)){
            if(locUpdateTime > 0){
                setLocationCheckRate(context, locUpdateTime);
            }
        }
    }

    /**
     * Call this method first to set the fused LocationProviderClient
     */
    public void setFusedLocationProviderClient(Context context){
        mFusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(context);
    }

    private void setLocationCheckUpdates(Context context, long locCheckTime, float minDistance) {

        try {
            // A locCheckTime of 5 gives a 300000 ms interval and a 150000 ms fastest interval, and
            // updates also need minDistance metres of movement.
            LocationRequest mLocationRequest = LocationRequest.create();
            mLocationRequest.setPriority(LocationRequest.PRIORITY_LOW_POWER);
            mLocationRequest.setInterval(locCheckTime * MINUTE);
            mLocationRequest.setFastestInterval((locCheckTime * MINUTE) / 2);
            mLocationRequest.setSmallestDisplacement(minDistance);
            PendingIntent pendingIntent;

            // Request code 0 with FLAG_UPDATE_CURRENT reuses any matching PendingIntent. The
            // action differs from the one in setLocationCheckRate, so the two registrations stay
            // separate. FLAG_MUTABLE lets the provider add the location result to the intent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Intent intent = new Intent(context, GeoLocationBroadcastReceiver.class);
                intent.setAction(LOCATION_CHECK_ACTION);
                pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            } else {
                Intent intent = new Intent(context, GeoLocationService.class);
                intent.setAction(LOCATION_CHECK_ACTION);
                pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            }

            if (mFusedLocationProviderClient == null) {
                //Create the client if it has not been set yet
                setFusedLocationProviderClient(context);
            }

            // Without location permission this throws, and the catch logs the error without
            // registering anything.
            mFusedLocationProviderClient.requestLocationUpdates(mLocationRequest, pendingIntent);
        } catch (Exception e){
            LogEventsUtils.sendLogTextMessage(TAG, "Location runtime permission revoked?");
            LogEventsUtils.sendLogErrorMessage(TAG, e.getMessage());
        }
    }

    private void setLocationCheckRate(Context context, long locUpdateTime ) {
        try {
            LocationRequest mLocationRequest = LocationRequest.create();
            mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
            // Here the value is in seconds, so 30 gives a 30000 ms interval; no fastest interval
            // or displacement is set.
            mLocationRequest.setInterval(locUpdateTime * SECOND);

            PendingIntent pendingIntent;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Intent intent = new Intent(context, GeoLocationBroadcastReceiver.class);
                intent.setAction(LOCATION_UPDATE_ACTION);
                pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            } else {
                Intent intent = new Intent(context, GeoLocationService.class);
                intent.setAction(LOCATION_UPDATE_ACTION);
                pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            }

            LogEventsUtils.sendLogTextMessage(TAG, "Google API Connected - setLocationCheckRate");

            if (mFusedLocationProviderClient == null) {
                //Create the client if it has not been set yet
                setFusedLocationProviderClient(context);
            }

            mFusedLocationProviderClient.requestLocationUpdates(mLocationRequest, pendingIntent);

        } catch( Exception e){
            LogEventsUtils.sendLogTextMessage(TAG, "Location runtime permission revoked?");
            LogEventsUtils.sendLogErrorMessage(TAG, e.getMessage());
        }
    }

    public void onStop(LocationCallback mLocationCallback) {
        try {
            mFusedLocationProviderClient.removeLocationUpdates(mLocationCallback);
        } catch( Exception e){
            LogEventsUtils.sendLogTextMessage(TAG, "Location runtime permission revoked?");
            LogEventsUtils.sendLogErrorMessage(TAG, e.getMessage());
        }
    }

    /**
     * Returns the cached fix at once. With refresh true the new fix arrives later in the listener,
     * so the returned value can be older than the one being fetched. If the client was never set,
     * the exception path returns the same cached value.
     */
    public Location getLastKnownLocation(boolean refresh){
        try {
            if(refresh) {
                mFusedLocationProviderClient.getLastLocation()
                        .addOnSuccessListener(new OnSuccessListener<Location>() {
                            @Override
                            public void onSuccess(Location location) {

                                if (location != null) {
                                    lastLocation = location;
                                    // Each fresh fix rebuilds the exit geofence around itself and
                                    // may trigger a server location check.
                                    LocationsCheckGeofence.createGeoFence(location);
                                }
                            }
                        });
            }
            return lastLocation;
        } catch( Exception e){
            LogEventsUtils.sendLogTextMessage(TAG, "Location runtime permission revoked?");
            LogEventsUtils.sendLogErrorMessage(TAG, e.getMessage());
            return lastLocation;
        }
    }
}
