/*
 * Persists device, user and push identifiers as strings in one encrypted SharedPreferences file,
 * through a static getter and setter per key. Every accessor goes through getSharedPreferences,
 * which builds the encrypted store on first use and caches it in a static field shared by all
 * callers, so only the context of the first successful call is used to create it. Getters return
 * the empty string for a key never written. Setters write with apply. Storing the device id also
 * reports it to the current PushConnector when one exists.
 */
package ie.nordavex.extremepush.util;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;

import ie.nordavex.extremepush.PushConnector;

/**
 * Has no instance state; every member is static and works on the one cached preferences object.
 */
public class SavedConfiguration {

    /**
     * Name of the preferences file the encrypted store lives in; changing it leaves values saved
     * earlier behind in the old file, and every getter would return empty again.
     */
    private static final String SHARED_PREF_NAME = "gcmlib_pref_encrypted";
    /**
     * For these keys, the string text is what gets persisted, not the constant name, so editing a
     * key's text makes values saved under the old text unreachable.
     */
    private static final String SHARED_SAVED_SENDER_ID = "SHARED_SAVED_SENDER_ID";
    private static final String SHARED_SAVED_DEVICE_ID = "SHARED_SAVED_DEVICE_ID";
    private static final String SHARED_SAVED_ANDROID_NAME = "SHARED_SAVED_ANDROID_NAME";
    private static final String SHARED_SAVED_ANDROID_ID = "SHARED_SAVED_ANDROID_ID";
    private static final String SHARED_SAVED_DEVICE_OS = "SHARED_SAVED_DEVICE_OS";
    private static final String SHARED_SAVED_GEOCODE = "SHARED_SAVED_GEOCODE";
    private static final String SHARED_SAVED_CARRIER_NAME = "SHARED_SAVED_CARRIER_NAME";
    private static final String SHARED_SAVED_TIME_ZONE = "SHARED_SAVED_TIME_ZONE";
    private static final String SHARED_SAVED_VERSION_NAME = "SHARED_SAVED_VERSION_NAME";
    /**
     * Backs the library-version accessors despite its name; the stored key text must stay as it is
     * to keep existing values readable.
     */
    private static final String SHARED_SAVED_LIBRARY_NAME = "SHARED_SAVED_LIBRARY_NAME";
    private static final String SHARED_SAVED_LANGUAGE = "SHARED_SAVED_LANGUAGE";
    private static final String SHARED_SAVED_TOKEN = "SHARED_SAVED_TOKEN";
    /**
     * Its stored text is shorter than the constant name; setAuthToken and getAuthToken are the
     * only accessors for it.
     */
    private static final String SHARED_SAVED_AUTHENTICATION_TOKEN = "SHARED_SAVED_AUTH_TOKEN";
    private static final String SHARED_SAVED_ADID = "SHARED_SAVED_ADID";
    private static final String SHARED_SAVED_REFERRER = "SHARED_SAVED_REFERRER";
    private static final String SHARED_SAVED_USERAGENT = "SHARED_SAVED_USERAGENT";
    private static final String SHARED_SAVED_SUBSCRIPTION_STATUS = "SHARED_SAVED_SUBSCRIPTION_STATUS";
    private static final String SHARED_SAVED_EXTERNAL_ID = "SHARED_SAVED_EXTERNAL_ID";
    private static final String SHARED_SAVED_USER_ID = "SHARED_SAVED_USER_ID";
    private static final String SHARED_SAVED_TEMP_ID = "SHARED_SAVED_TEMP_ID";
    private static final String SHARED_SAVED_RSA_PUBLIC_KEY = "SHARED_SAVED_RSA_PUBLIC_KEY";

    private static String TAG = SavedConfiguration.class.getSimpleName();
    /**
     * Cached encrypted store, null until creation succeeds once; shared by every accessor in the
     * class.
     */
    private static SharedPreferences mPrefs;
    private static SharedPreferences.Editor mEditor;

    /**
     * Returns the cached store, creating it on the first call only. If creation throws, the
     * exception is logged and not rethrown, null is returned, and mPrefs stays null, so the next
     * call tries to create the store again.
     */
    private static SharedPreferences getSharedPreferences(Context context) {
        SharedPreferences encryptedSharedPreferences = null;
        if (mPrefs == null) {
            try {
                // Gets or creates an AES-256-GCM master key in the Android Keystore and returns
                // its alias; the same alias comes back on later runs, so data written earlier can
                // still be decrypted.
                String masterKeyAlias = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC);
                // Key names use deterministic AES-256-SIV, so the same plain key always maps to
                // the same stored name and lookups by key work; values use AES-256-GCM.
                encryptedSharedPreferences =
                        EncryptedSharedPreferences.create(
                                SHARED_PREF_NAME,
                                masterKeyAlias,
                                context,
                                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
                        );
                // Cached only after create returns, so a throwing attempt leaves mPrefs untouched.
                mPrefs = encryptedSharedPreferences;
                mEditor = mPrefs.edit();
            } catch (Exception e) {
                LogEventsUtils.sendLogTextMessage(TAG, e.toString());
            }
        }
        return mPrefs;
    }


    /**
     * Returns the empty string when nothing was saved; a stored empty string reads back the same,
     * so callers cannot tell "never set" from "set to empty".
     */
    public static String getSavedAndroidName(Context context) {
        return getSharedPreferences(context).getString(SHARED_SAVED_ANDROID_NAME, "");
    }

    /**
     * apply updates the in-memory store at once and writes to disk in the background, so a getter
     * called right after sees the new value even before the write finishes.
     */
    public static void setSavedAndroidName(Context context, String value) {
        SharedPreferences.Editor edit = getSharedPreferences(context).edit();
        edit.putString(SHARED_SAVED_ANDROID_NAME, value);
        edit.apply();
    }

    public static String getSavedAndroidID(Context context) {
        return getSharedPreferences(context).getString(SHARED_SAVED_ANDROID_ID, "");
    }

    public static void setSavedAndroidID(Context context, String value) {
        SharedPreferences.Editor edit = getSharedPreferences(context).edit();
        edit.putString(SHARED_SAVED_ANDROID_ID, value);
        edit.apply();
    }

    public static String getSavedDeviceOS(Context context) {
        return getSharedPreferences(context).getString(SHARED_SAVED_DEVICE_OS, "");
    }

    public static void setSavedDeviceOS(Context context, String value) {
        SharedPreferences.Editor edit = getSharedPreferences(context).edit();
        edit.putString(SHARED_SAVED_DEVICE_OS, value);
        edit.apply();
    }

    public static String getSavedGeocode(Context context) {
        return getSharedPreferences(context).getString(SHARED_SAVED_GEOCODE, "");
    }

    public static void setSavedGeocode(Context context, String value) {
        SharedPreferences.Editor edit = getSharedPreferences(context).edit();
        edit.putString(SHARED_SAVED_GEOCODE, value);
        edit.apply();
    }

    public static String getSavedCarrierName(Context context) {
        return getSharedPreferences(context).getString(SHARED_SAVED_CARRIER_NAME, "");
    }

    public static void setSavedCarrierName(Context context, String value) {
        SharedPreferences.Editor edit = getSharedPreferences(context).edit();
        edit.putString(SHARED_SAVED_CARRIER_NAME, value);
        edit.apply();
    }

    public static String getSavedTimeZone(Context context) {
        return getSharedPreferences(context).getString(SHARED_SAVED_TIME_ZONE, "");
    }

    public static void setSavedTimeZone(Context context, String value) {
        SharedPreferences.Editor edit = getSharedPreferences(context).edit();
        edit.putString(SHARED_SAVED_TIME_ZONE, value);
        edit.apply();
    }

    public static String getSavedVersionName(Context context) {
        return getSharedPreferences(context).getString(SHARED_SAVED_VERSION_NAME, "");
    }

    public static void setSavedVersionName(Context context, String value) {
        SharedPreferences.Editor edit = getSharedPreferences(context).edit();
        edit.putString(SHARED_SAVED_VERSION_NAME, value);
        edit.apply();
    }

    public static String getSavedLibraryVersion(Context context) {
        return getSharedPreferences(context).getString(SHARED_SAVED_LIBRARY_NAME, "");
    }

    public static void setSavedLibraryVersion(Context context, String value) {
        SharedPreferences.Editor edit = getSharedPreferences(context).edit();
        edit.putString(SHARED_SAVED_LIBRARY_NAME, value);
        edit.apply();
    }

    public static String getSavedLanguage(Context context) {
        return getSharedPreferences(context).getString(SHARED_SAVED_LANGUAGE, "");
    }

    public static void setSavedLanguage(Context context, String value) {
        SharedPreferences.Editor edit = getSharedPreferences(context).edit();
        edit.putString(SHARED_SAVED_LANGUAGE, value);
        edit.apply();
    }

    /**
     * Uses its own key, separate from the auth token, so setting one never changes the other.
     */
    public static String getSavedToken(Context context) {
        return getSharedPreferences(context).getString(SHARED_SAVED_TOKEN, "");
    }

    public static void setSavedToken(Context context, String value) {
        SharedPreferences.Editor edit = getSharedPreferences(context).edit();
        edit.putString(SHARED_SAVED_TOKEN, value);
        edit.apply();
    }

    /**
     * Writes only the auth-token key; the value kept by setSavedToken is left alone.
     */
    public static void setAuthToken(Context context, String value) {
        SharedPreferences.Editor edit = getSharedPreferences(context).edit();
        edit.putString(SHARED_SAVED_AUTHENTICATION_TOKEN, value);
        edit.apply();
    }

    public static String getAuthToken(Context context) {
        return getSharedPreferences(context).getString(SHARED_SAVED_AUTHENTICATION_TOKEN, "");
    }

    public static String getSavedAdID(Context context) {
        return getSharedPreferences(context).getString(SHARED_SAVED_ADID, "");
    }

    public static void setSavedAdID(Context context, String value) {
        SharedPreferences.Editor edit = getSharedPreferences(context).edit();
        edit.putString(SHARED_SAVED_ADID, value);
        edit.apply();
    }

    public static String getSavedReferrer(Context context) {
        return getSharedPreferences(context).getString(SHARED_SAVED_REFERRER, "");
    }

    public static void setSavedReferrer(Context context, String value) {
        SharedPreferences.Editor edit = getSharedPreferences(context).edit();
        edit.putString(SHARED_SAVED_REFERRER, value);
        edit.apply();
    }

    public static String getSavedUserAgent(Context context) {
        return getSharedPreferences(context).getString(SHARED_SAVED_USERAGENT, "");
    }

    public static void setSavedUserAgent(Context context, String value) {
        SharedPreferences.Editor edit = getSharedPreferences(context).edit();
        edit.putString(SHARED_SAVED_USERAGENT, value);
        edit.apply();
    }

    /**
     * Stored as free text; no particular set of status values is enforced here.
     */
    public static void setSavedSubscriptionStatus(Context context, String value) {
        SharedPreferences.Editor edit = getSharedPreferences(context).edit();
        edit.putString(SHARED_SAVED_SUBSCRIPTION_STATUS, value);
        edit.apply();

    }

    public static String getSavedSubscriptionStatus(Context context) {
        return getSharedPreferences(context).getString(SHARED_SAVED_SUBSCRIPTION_STATUS, "");

    }

    public static void setSavedExternalId(Context context, String value) {
        SharedPreferences.Editor edit = getSharedPreferences(context).edit();
        edit.putString(SHARED_SAVED_EXTERNAL_ID, value);
        edit.apply();
    }

    public static String getSavedExternalId(Context context) {
        return getSharedPreferences(context).getString(SHARED_SAVED_EXTERNAL_ID, "");
    }

    public static void setSavedUserId(Context context, String value) {
        SharedPreferences.Editor edit = getSharedPreferences(context).edit();
        edit.putString(SHARED_SAVED_USER_ID, value);
        edit.apply();

    }

    public static String getSavedUserId(Context context) {
        return getSharedPreferences(context).getString(SHARED_SAVED_USER_ID, "");
    }

    public static void setSavedTempId(Context context, String value) {
        SharedPreferences.Editor edit = getSharedPreferences(context).edit();
        edit.putString(SHARED_SAVED_TEMP_ID, value);
        edit.apply();

    }

    public static String getSavedTempId(Context context) {
        return getSharedPreferences(context).getString(SHARED_SAVED_TEMP_ID, "");
    }

    /**
     * Stores the device id and notifies the current PushConnector under the "XPushDeviceID"
     * credential name.
     */
    public static void setSavedDeviceId(Context context, String value) {
        SharedPreferences.Editor edit = getSharedPreferences(context).edit();
        edit.putString(SHARED_SAVED_DEVICE_ID, value);
        // The notification is sent only when a PushConnector instance exists; otherwise the id is
        // stored without any callback.
        if (PushConnector.mPushConnector != null)
            PushConnector.mPushConnector.credentialUpdated("XPushDeviceID", value);
        // Applied after the callback, so while credentialUpdated runs, a read of the saved device
        // id from this store still returns the previous value.
        edit.apply();

    }


    /**
     * Reads the key written by setSavedDeviceId; returns empty until that has run.
     */
    public static String getSharedSavedDeviceId(Context context) {
        return getSharedPreferences(context).getString(SHARED_SAVED_DEVICE_ID, "");
    }


    /**
     * Unlike setSavedDeviceId, this setter triggers no callback, only the store write.
     */
    public static void setSavedSenderId(Context context, String value) {
        SharedPreferences.Editor edit = getSharedPreferences(context).edit();
        edit.putString(SHARED_SAVED_SENDER_ID, value);
        edit.apply();
    }

    public static String getSharedSavedSenderId(Context context) {
        return getSharedPreferences(context).getString(SHARED_SAVED_SENDER_ID, "");
    }

    /**
     * Stores whatever string the caller passes; no key format is checked before saving.
     */
    public static void setSavedRSAPublicKey(Context context, String value) {
        SharedPreferences.Editor edit = getSharedPreferences(context).edit();
        edit.putString(SHARED_SAVED_RSA_PUBLIC_KEY, value);
        edit.apply();
    }

    /**
     * Returns empty if no key was saved, so callers need to handle the empty string before parsing
     * it as a key.
     */
    public static String getSharedSavedRsaPublicKey(Context context) {
        return getSharedPreferences(context).getString(SHARED_SAVED_RSA_PUBLIC_KEY, "");
    }


}
