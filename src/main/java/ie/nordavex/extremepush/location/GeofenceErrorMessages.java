/*
 * Turns a geofencing status code into a log message. For the unavailable-geofence code it also
 * moves the stored locations over to a fallback set.
 */
package ie.nordavex.extremepush.location;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.location.GeofenceStatusCodes;

import ie.nordavex.extremepush.network.LocationsResponseHandler;
import ie.nordavex.extremepush.network.ResponseParser;
import ie.nordavex.extremepush.util.LogEventsUtils;
import ie.nordavex.extremepush.util.SharedPrefUtils;

@SuppressWarnings("ALL")
public class GeofenceErrorMessages {

    private GeofenceErrorMessages() {
    }

    public static String getErrorString(Context context, int errorCode){

        switch(errorCode) {
            // Before the message is returned: when old locations are stored, they become the
            // fallback locations, the old value is cleared, and proximity alerts are rebuilt from
            // the parsed fallback. A failure there is logged, and the message is still returned.
            case GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE:
                try{
                    if(!TextUtils.isEmpty(SharedPrefUtils.getOldLocations(context))){
                        SharedPrefUtils.setFallbackLocations(SharedPrefUtils.getOldLocations(context), context);
                        SharedPrefUtils.setOldLocations(context, null);
                        LocationsResponseHandler handler = new LocationsResponseHandler(context.getApplicationContext());
                        handler.createProximityAlerts(ResponseParser.parseLocations(SharedPrefUtils.getFallbackLocations(context), context));
                    }
                } catch(Exception e){
                    LogEventsUtils.sendLogTextMessage("Geofence", "Did not initialise fallback procedure");
                }

                return "Geofence not available";
            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES:
                return "Too many geofences";
            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS:
                return "Too many pending intents";
            default:
                // Any other code, including success, ends up here with its number appended.
                return "Unknown geofence error. Code = " + errorCode;
        }
    }
}
