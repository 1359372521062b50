package ie.nordavex.extremepush.location;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import ie.nordavex.extremepush.PushConnector;
import ie.nordavex.extremepush.util.LogEventsUtils;
import ie.nordavex.extremepush.util.SharedPrefUtils;

/**
 * Location monitoring below Android O (GeoServiceController starts it). Started without an action
 * it requests the coarse location streams; the location_check and location_update intents those
 * streams send back are handled as GeoLocationBroadcastReceiver handles them from O on.
 */
public class GeoLocationService extends Service {

    private static final String TAG = "GeoLocationService";
    // Minutes between location checks (CoarseLocationProvider retries after as many seconds while
    // location is off).
    private static final long LOCATION_CHECK_TIME = 15;
    // Seconds between location updates.
    private static final long LOCATION_UPDATE_TIME = 300;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        PushConnector.Builder.restore(this);

        // An intent with an action is a delivery from the location streams. A start without one,
        // whether the first start or a sticky restart with a null intent, requests the streams
        // again.
        if (intent != null && intent.getAction() != null) {
            GeoLocationBroadcastReceiver.handleLocationIntent(this, intent);
        } else {
            LogEventsUtils.sendLogTextMessage(TAG, "Starting location monitoring");
            CoarseLocationProvider.getInstance().requestCoarseLocation(this, LOCATION_CHECK_TIME,
                    SharedPrefUtils.getLocationDistance(this), LOCATION_UPDATE_TIME);
        }
        // After a kill the system restarts the service with a null intent, which takes the else
        // branch and re-requests location.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started only, never bound.
        return null;
    }
}
