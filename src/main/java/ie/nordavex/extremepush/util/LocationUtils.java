/*
 * Decides whether the library may use device location. It checks the stored geo-enabled flag
 * first, then requires both coarse and fine location permissions through ContextCompat. If that
 * call is missing at runtime, it probes instead by registering a no-power location request with
 * the fused provider, and any exception there counts as no permission. A separate helper reports
 * whether the GPS or network provider is switched on.
 */
package ie.nordavex.extremepush.util;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;

import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import ie.nordavex.extremepush.location.CoarseLocationProvider;
import ie.nordavex.extremepush.location.GeoLocationService;

public final class LocationUtils
{
    private static String TAG = LocationUtils.class.getSimpleName();
    /**
     * Set only by the fallback branch of isLocationEnabled; it holds the PendingIntent handed to
     * the fused provider for that probe.
     */
    public static PendingIntent pi;
    private static FusedLocationProviderClient mFusedLocationProviderClient;

    private LocationUtils()
    {

    }

    /**
     * Returns true only when the geo flag is on and permission is confirmed, either by both
     * permission checks or by a probe request that does not throw; each outcome is logged.
     */
    public static boolean isLocationEnabled(Context context)
    {
        boolean result;

        if (context.checkCallingOrSelfPermission (Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED && context.checkCallingOrSelfPermission (Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
        {
        }

        //Check XPush location functionality is enabled
        if(!SharedPrefUtils.getGeoEnabled(context))
        {
            result = false;

            LogEventsUtils.sendLogTextMessage(TAG, "Location functionality not enabled in PushConnector");

            return result;
        }

        try //For >= api level 23
        {
            // Both permissions must be granted; coarse alone still gives false.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            {
                result = true;

                LogEventsUtils.sendLogTextMessage(TAG, "Android >= 23: Location permissions granted");
            }
            else
            {
                result = false;

                LogEventsUtils.sendLogTextMessage(TAG, "Android >= 23: Location permissions not granted");
            }
        }
        catch (NoSuchMethodError error) //Else for < api level 23
        {
            try
            {
                //Can't use ContextCompat.checkSelfPermission so use alt method instead.
                //If permission has been disabled the exception will be captured below.
                LocationRequest mLocationRequest = LocationRequest.create();
                // No-power priority means the probe only receives fixes that other apps trigger,
                // so the check itself does not switch on location hardware.
                mLocationRequest.setPriority(LocationRequest.PRIORITY_NO_POWER);
                mLocationRequest.setInterval(1);

                Intent i = new Intent(context, GeoLocationService.class);
                i.setAction (CoarseLocationProvider.LOCATION_PERMISSION_CHECK_ACTION);

                // Request code 0 and an identical intent make repeat calls reuse and update one
                // PendingIntent; mutability lets the fused provider add location results to it.
                pi = PendingIntent.getService(context, 0, i, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                LocationServices.getFusedLocationProviderClient(context).requestLocationUpdates(mLocationRequest, pi);

                // True here only means the request call returned without an exception.
                result = true;
            }
            catch (Exception e)
            {
                result = false;

                LogEventsUtils.sendLogTextMessage(TAG, "Android >= 23: Support-v4 < 23 and location permissions manually revoked by user");
            }
        }

        return result;
    }

    /**
     * True when either GPS or network is enabled; other providers, such as passive, are not
     * considered.
     */
    public static boolean isLocationProvidersEnabled(LocationManager locationManager)
    {
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

    }
}
