/*
 * Starts and stops background location monitoring according to the Android version. From O upward,
 * startService hands off to LocationsCheckGeofence.start and stopService does nothing. Below O,
 * both methods start or stop GeoLocationService directly. Security exceptions are logged rather
 * than thrown.
 */
package ie.nordavex.extremepush.location;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import ie.nordavex.extremepush.util.LogEventsUtils;

@SuppressWarnings("ALL")
public class GeoServiceController {

    private static String TAG = GeoServiceController.class.getSimpleName();

    /**
     * Starts location monitoring: through LocationsCheckGeofence on Android O and above,
     * otherwise by starting GeoLocationService
     *
     * @param context - Application context
     */
    public static void startService(Context context) {
        // The intent is built on every call but is used only below O.
        Intent intent = new Intent(context, GeoLocationService.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                LocationsCheckGeofence.getInstance().start(context);
            } else {
                context.startService(intent);
            }
        } catch (SecurityException ex) {
            LogEventsUtils.sendLogTextMessage(TAG, "Problem starting service");
        }
    }

    public static void stopService(Context context) {
        if(context == null)
            return;
        // On O and above nothing is stopped here, so monitoring started through
        // LocationsCheckGeofence keeps running.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            Intent intent = new Intent(context, GeoLocationService.class);
            try {
                context.stopService(intent);
            } catch (SecurityException ex) {
                LogEventsUtils.sendLogTextMessage(TAG, "Problem stopping service");
            }
        }
    }
}
