/*
 * Builds the bodies of FCM upstream messages for location and beacon events. Each public method
 * names its call and delegates to buildLocationEntity or buildBeaconEntity, which first call
 * buildEntity for the common method, appkey and device_id fields. The beacon layout comes from
 * XtremeRestClient.beacon, so REST calls and upstream messages describe a beacon the same way.
 */
package ie.nordavex.extremepush.network;

import android.content.Context;
import android.location.Location;

import ie.nordavex.extremepush.beacons.BeaconData;
import ie.nordavex.extremepush.util.SharedPrefUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the JSON entities sent as FCM upstream messages (FCMSender) when the geo or beacon XMPP
 * setting is on. They carry the same fields as the REST call of the same method, plus the method
 * name.
 */
public class RequestBuilder {

    /**
     * Private constructor; the class has static methods only.
     */
    private RequestBuilder() {
    }

    public static JSONObject buildJsonEntityForGCMLocationHit(Context context, String action, Location location) throws JSONException {
        return buildLocationEntity(context, "locationHit", action, location);
    }

    public static JSONObject buildJsonEntityForGCMLocationExit(Context context, String action, Location location) throws JSONException {
        return buildLocationEntity(context, "locationExit", action, location);
    }

    public static JSONObject buildJsonEntityForGCMBeaconHit(Context context, BeaconData beacon) throws JSONException {
        return buildBeaconEntity(context, "beaconHit", beacon);
    }

    public static JSONObject buildJsonEntityForGCMBeaconExit(Context context, BeaconData beacon) throws JSONException {
        return buildBeaconEntity(context, "beaconExit", beacon);
    }

    /**
     * The appkey and server device id are read from preferences when each entity is built, so an
     * entity built after re-registration carries the new id.
     */
    private static JSONObject buildEntity(Context context, String method) throws JSONException {
        JSONObject entity = new JSONObject();
        entity.put("method", method);
        entity.put("appkey", SharedPrefUtils.getAppKey(context));
        entity.put("device_id", SharedPrefUtils.getServerDeviceId(context));
        return entity;
    }

    /**
     * A non-finite latitude or longitude makes put throw JSONException, which reaches the caller.
     */
    private static JSONObject buildLocationEntity(Context context, String method, String action, Location location) throws JSONException {
        JSONObject entity = buildEntity(context, method);
        entity.put("action", action);
        entity.put("latitude", location.getLatitude());
        entity.put("longitude", location.getLongitude());
        return entity;
    }

    private static JSONObject buildBeaconEntity(Context context, String method, BeaconData beacon) throws JSONException {
        JSONObject entity = buildEntity(context, method);
        // A nested object from the shared helper, so the uuid, major and minor keys match the REST
        // beacon calls.
        entity.put("beacon", XtremeRestClient.beacon(beacon));
        return entity;
    }
}
