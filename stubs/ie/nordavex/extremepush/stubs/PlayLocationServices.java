/*
 * Stand-in for Play services location, which Robolectric lacks (its clients fail with
 * API_UNAVAILABLE): shadows of GeofencingClient and FusedLocationProviderClient keep the geofences
 * and location requests added with their PendingIntents, and send those PendingIntents what Play
 * services would (a geofence transition, a location result). Use with
 * @Config(shadows = {PlayLocationServices.Geofencing.class, PlayLocationServices.Fused.class},
 *         instrumentedPackages = "com.google.android.gms.location"); call reset() in @After.
 */
package ie.nordavex.extremepush.stubs;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class PlayLocationServices {
    private static final Map<String, Geofence> geofences = new LinkedHashMap<>();
    private static final Map<String, PendingIntent> geofenceIntents = new LinkedHashMap<>();
    private static final List<PendingIntent> locationIntents = new ArrayList<>();

    @Implements(GeofencingClient.class)
    public static class Geofencing {
        /**
         * Unlike Play services, which fails without location permission and can send an initial
         * enter transition, this stub accepts every request at once with a successful task. It
         * also ignores expiry; transitions come only from transition().
         */
        @Implementation
        protected Task<Void> addGeofences(GeofencingRequest request, PendingIntent intent) {
            for (Geofence geofence : request.getGeofences()) {
                geofences.put(geofence.getRequestId(), geofence);
                geofenceIntents.put(geofence.getRequestId(), intent);
            }
            return Tasks.forResult(null);
        }

        @Implementation
        protected Task<Void> removeGeofences(List<String> ids) {
            geofences.keySet().removeAll(ids);
            geofenceIntents.keySet().removeAll(ids);
            return Tasks.forResult(null);
        }
    }

    @Implements(FusedLocationProviderClient.class)
    public static class Fused {
        /**
         * The request's interval and priority are ignored. Results arrive only when
         * locationUpdate() is called, not on Play services' schedule.
         */
        @Implementation
        protected Task<Void> requestLocationUpdates(LocationRequest request, PendingIntent intent) {
            // The same PendingIntent replaces its earlier request.
            if (!locationIntents.contains(intent)) {
                locationIntents.add(intent);
            }
            return Tasks.forResult(null);
        }
    }

    public static Set<String> geofenceIds() {
        return Collections.unmodifiableSet(geofences.keySet());
    }

    /** The device entered (1) or left (2) the geofence at location. */
    public static void transition(Context context, String id, int transition, Location location) throws PendingIntent.CanceledException {
        Parcel parcel = Parcel.obtain();
        ((Parcelable) geofences.get(id)).writeToParcel(parcel, 0);
        ArrayList<byte[]> list = new ArrayList<>();
        list.add(parcel.marshall());
        parcel.recycle();
        geofenceIntents.get(id).send(context, 0, new Intent()
                .putExtra("com.google.android.location.intent.extra.transition", transition)
                .putExtra("com.google.android.location.intent.extra.geofence_list", list)
                .putExtra("com.google.android.location.intent.extra.triggering_location", location));
    }

    /** A new location for every location request. */
    public static void locationUpdate(Context context, Location location) throws PendingIntent.CanceledException {
        for (PendingIntent intent : locationIntents) {
            intent.send(context, 0, new Intent().putExtra("com.google.android.gms.location.EXTRA_LOCATION_RESULT",
                    LocationResult.create(Collections.singletonList(location))));
        }
    }

    public static int locationRequests() {
        return locationIntents.size();
    }

    public static void reset() {
        geofences.clear();
        geofenceIntents.clear();
        locationIntents.clear();
    }
}
