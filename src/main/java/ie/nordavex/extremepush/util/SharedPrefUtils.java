/*
 * Reads and writes the SDK settings in one app-private SharedPreferences file, opened again on
 * each call through getPrefs. The private getBoolean, getString, putBoolean and putString helpers
 * fix the defaults and write through apply, which changes the in-memory values at once and saves
 * to disk in the background, so a read right after a set already sees the new value. OldLocations,
 * LocationDistance and RegisteredVersion bypass the helpers for their own type or default.
 */
package ie.nordavex.extremepush.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

/**
 * The SDK settings: one private preferences file, each value stored under its getter's name
 * without "get" (getGeoEnabled -> "GeoEnabled"). Booleans default to false, strings to "",
 * except OldLocations, which is null when unset.
 */
public class SharedPrefUtils {

    /**
     * Every value lives in the file of this name; renaming it would make all getters fall back to
     * their defaults.
     */
    private static final String PREFS_NAME = "ie.nordavex.extremepush.prefs";

    private static SharedPreferences getPrefs(Context context) {
        // MODE_PRIVATE keeps the file readable only by this app, and the framework returns its
        // cached instance for a name, so calling this on each access does not reload the file.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static boolean getBoolean(Context context, String key) {
        // A missing key reads as false, so a flag that was never set counts as off.
        return getPrefs(context).getBoolean(key, false);
    }

    private static String getString(Context context, String key) {
        // A missing key reads as an empty string rather than null.
        return getPrefs(context).getString(key, "");
    }

    private static void putBoolean(Context context, String key, boolean value) {
        // apply reports no failure to the caller; the new value is in memory for this process at
        // once either way.
        getPrefs(context).edit().putBoolean(key, value).apply();
    }

    private static void putString(Context context, String key, String value) {
        getPrefs(context).edit().putString(key, value).apply();
    }

    public static boolean getActivityVisible(Context context) {
        // PushConnectorTest expects this true while an activity of the app is started and false
        // once the last one stops.
        return getBoolean(context, "ActivityVisible");
    }

    public static boolean getShowForegroundNotifications(Context context) {
        return getBoolean(context, "ShowForegroundNotifications");
    }

    public static boolean getImmediatePushProcessing(Context context) {
        return getBoolean(context, "ImmediatePushProcessing");
    }

    public static boolean getAttributionsEnabled(Context context) {
        return getBoolean(context, "AttributionsEnabled");
    }

    public static boolean getBeaconsEnabled(Context context) {
        return getBoolean(context, "BeaconsEnabled");
    }

    public static boolean getDefaultBeaconXMPP(Context context) {
        return getBoolean(context, "DefaultBeaconXMPP");
    }

    public static boolean getDefaultGeoXMPP(Context context) {
        return getBoolean(context, "DefaultGeoXMPP");
    }

    public static boolean getFileLogsEnabled(Context context) {
        return getBoolean(context, "FileLogsEnabled");
    }

    public static boolean getGCMEnabled(Context context) {
        return getBoolean(context, "GCMEnabled");
    }

    public static boolean getGeoEnabled(Context context) {
        return getBoolean(context, "GeoEnabled");
    }

    public static boolean getLogIntentsEnabled(Context context) {
        return getBoolean(context, "LogIntentsEnabled");
    }

    public static boolean getLogsEnabled(Context context) {
        return getBoolean(context, "LogsEnabled");
    }

    public static boolean getLowPowerGeo(Context context) {
        return getBoolean(context, "LowPowerGeo");
    }

    public static String getAdID(Context context) {
        return getString(context, "AdID");
    }

    public static String getFallbackLocations(Context context) {
        return getString(context, "FallbackLocations");
    }

    public static String getGeocode(Context context) {
        return getString(context, "Geocode");
    }

    public static String getPushRSAPublic(Context context) {
        return getString(context, "PushRSAPublic");
    }

    public static String getReferrer(Context context) {
        return getString(context, "Referrer");
    }

    public static String getRegistrationId(Context context) {
        return getString(context, "RegistrationId");
    }

    public static String getSenderId(Context context) {
        return getString(context, "SenderId");
    }

    public static String getServerDeviceId(Context context) {
        return getString(context, "ServerDeviceId");
    }

    public static String getSharedAuthToken(Context context) {
        return getString(context, "SharedAuthToken");
    }

    public static String getSharedExternalId(Context context) {
        return getString(context, "SharedExternalId");
    }

    public static String getSharedUserId(Context context) {
        return getString(context, "SharedUserId");
    }

    public static String getSubscriptionStatus(Context context) {
        return getString(context, "SubscriptionStatus");
    }

    public static String getUserAgent(Context context) {
        return getString(context, "UserAgent");
    }

    public static String getServerUrl(Context context) {
        return getString(context, "ServerUrl");
    }

    public static String getAppKey(Context context) {
        return getString(context, "AppKey");
    }

    public static String getOldLocations(Context context) {
        // Null as the default makes an unset value and one cleared through setOldLocations(null)
        // both read as null, unlike the other strings here.
        return getPrefs(context).getString("OldLocations", null);
    }

    public static float getLocationDistance(Context context) {
        // Reads 100 when nothing was stored; no setter in this class writes this key.
        return getPrefs(context).getFloat("LocationDistance", 100f);
    }

    public static int getRegisteredVersion(Context context) {
        // Integer.MIN_VALUE as the default makes a never-stored version differ from any positive
        // version code, e.g. 12 != MIN_VALUE.
        return getPrefs(context).getInt("RegisteredVersion", Integer.MIN_VALUE);
    }

    public static void setRegisteredVersion(Context context, int version) {
        getPrefs(context).edit().putInt("RegisteredVersion", version).apply();
    }

    /**
     * A null value removes the stored locations, so getOldLocations returns null again.
     */
    public static void setOldLocations(Context context, String locationsJson) {
        putString(context, "OldLocations", locationsJson);
    }

    public static void setFallbackLocations(String locationsJson, Context context) {
        // Takes the value before the context, the reverse of setOldLocations; getFallbackLocations
        // reads it back, as "" when unset.
        putString(context, "FallbackLocations", locationsJson);
    }

    public static void setFileLogsEnabled(boolean enabled, Context context) {
        putBoolean(context, "FileLogsEnabled", enabled);
    }

    public static void setActivityVisible(boolean visible, Context context) {
        // Written under the key getActivityVisible reads, so the flag set here is what that getter
        // returns.
        putBoolean(context, "ActivityVisible", visible);
    }

    /**
     * Stored as "latitude,longitude".
     */
    public static void setLastLocation(Location location, Context context) {
        // Double-to-string concatenation is locale-independent, so 53.35 and -6.26 are always
        // stored as "53.35,-6.26" with dot decimals.
        putString(context, "LastLocation", location.getLatitude() + "," + location.getLongitude());
    }

    public static void setPushRSAPrivate(String key, Context context) {
        // Stores the private half of the push key pair; PushConnectorTest reads it back under
        // PushRSAPrivate to decrypt.
        putString(context, "PushRSAPrivate", key);
    }

    /**
     * Written under the same key getPushRSAPublic reads.
     */
    public static void setPushRsaPublic(String key, Context context) {
        putString(context, "PushRSAPublic", key);
    }

    public static void setRegistrationId(String registrationId, Context context) {
        putString(context, "RegistrationId", registrationId);
    }

    public static void setServerUrl(String serverUrl, Context context) {
        putString(context, "ServerUrl", serverUrl);
    }

    public static void setAppKey(String appKey, Context context) {
        putString(context, "AppKey", appKey);
    }

    public static void setServerDeviceId(String serverDeviceId, Context context) {
        // PushConnectorTest expects a new value here after the server stops knowing the device and
        // registration runs again.
        putString(context, "ServerDeviceId", serverDeviceId);
    }
}
