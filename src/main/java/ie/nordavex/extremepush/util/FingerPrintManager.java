/*
 * Detects which device and user attributes differ from the last values saved in
 * SavedConfiguration, and records new baselines. getChangedFields reads each current value from
 * the device, the system or SharedPrefUtils and compares it with its cached copy. It returns only
 * the differing values, keyed by the string constants. saveChangedFields writes such a map back so
 * the next comparison starts from it, and saveDefaultValues seeds a first baseline. A field keeps
 * showing up in getChangedFields until saveChangedFields stores it.
 */
package ie.nordavex.extremepush.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Utility manager for handling finger print.
 */
public class FingerPrintManager {

    /**
     * Each constant is both a key in the map from getChangedFields and a case in
     * saveChangedFields; a key added to one must be added to the other, or its value is never
     * saved.
     */
    private static final String AUTHENTICATION_TOKEN = "auth_token";
    private static final String TOKEN = "token";
    private static final String NAME = "name";
    private static final String DEVICE_ID = "device_id";
    private static final String DEVICE_OS = "device_os";
    private static final String COUNTRY = "country";
    private static final String CARRIER_NAME = "carrier_name";
    private static final String TIMEZONE = "timezone";
    private static final String BUNDLE_VERSION = "bundle_version";
    private static final String LIB_VERSION = "lib_version";
    private static final String LANGUAGE = "language";
    private static final String ADID = "device_adid";
    private static final String REFERRER = "referrer";
    private static final String USER_ID = "user_id";
    private static final String EXTERNAL_ID = "external_id";
    private static final String USERAGENT = "user_agent";
    private static final String SUBSCRIPTION = "subscription";
    private static final String XP_DEVICE_ID = "xp_device_id";
    private static final String XP_SENDER_ID = "push_sender_id";
    private static final String RSA_PUBLIC_KEY = "push_keys";


    /**
     * Every comparison calls equals on the cached value, so SavedConfiguration getters must not
     * return null. For most fields a null current value simply counts as changed and is put into
     * the map.
     */
    public static Map<String, String> getChangedFields(final Context context) {
        Map<String, String> changedFields = new HashMap<>();
        String cachedAuthenticationToken = SavedConfiguration.getAuthToken(context);
        String authenticationToken = SharedPrefUtils.getSharedAuthToken(context);
        if (!cachedAuthenticationToken.equals(authenticationToken)) {
            changedFields.put(AUTHENTICATION_TOKEN, authenticationToken);
        }
        String cachedRegistrationId = SavedConfiguration.getSavedToken(context);
        String registrationId = SharedPrefUtils.getRegistrationId(context);
        if (!cachedRegistrationId.equals(registrationId)) {
            changedFields.put(TOKEN, registrationId);
        }
        // The tracked device name is Build.BRAND, not a user-set name.
        String cachedDeviceName = SavedConfiguration.getSavedAndroidName(context);
        String androidName = Build.BRAND;
        if (!cachedDeviceName.equals(androidName)) {
            changedFields.put(NAME, androidName);
        }

        String cachedDeviceId = SavedConfiguration.getSavedAndroidID(context);
        // ANDROID_ID is read through the application context's content resolver, the same source
        // saveDefaultValues seeds from.
        String deviceId = android.provider.Settings.Secure.getString(context.getApplicationContext().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        if (!cachedDeviceId.equals(deviceId)) {
            changedFields.put(DEVICE_ID, deviceId);
        }

        String cachedDeviceOs = SavedConfiguration.getSavedDeviceOS(context);
        String deviceOs = Build.VERSION.RELEASE;
        if (!cachedDeviceOs.equals(deviceOs)) {
            changedFields.put(DEVICE_OS, deviceOs);
        }

        String cachedCountry = SavedConfiguration.getSavedGeocode(context);
        String country = SharedPrefUtils.getGeocode(context);
        // An empty stored geocode falls back to GeocodeUtils. The stored value must be non-null,
        // since isEmpty is called on it.
        if (country.isEmpty()) {
            country = GeocodeUtils.getUserCountry(context);
        }
        if (!cachedCountry.equals(country)) {
            changedFields.put(COUNTRY, country);
        }

        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String cachedCarrierName = SavedConfiguration.getSavedCarrierName(context);
        String simOperatorName = manager.getSimOperatorName();
        String networkOperatorName = manager.getNetworkOperatorName();
        // The SIM operator name wins over the network operator name. When both are null or empty
        // no carrier entry is added, so an empty carrier is never reported. A cached name that
        // equals the SIM name yields nothing, even if the network name differs.
        if (simOperatorName != null && !simOperatorName.equals("")) {
            if (!cachedCarrierName.equals(simOperatorName)) {
                changedFields.put(CARRIER_NAME, simOperatorName);
            }
        } else if (networkOperatorName != null && !networkOperatorName.equals("")) {
            if (!cachedCarrierName.equals(networkOperatorName)) {
                changedFields.put(CARRIER_NAME, networkOperatorName);
            }
        }

        String cachedTimeZone = SavedConfiguration.getSavedTimeZone(context);
        // Compared as the string TimeUtils.getUtcTimeZone returns, the same call saveDefaultValues
        // stores.
        String timezone = TimeUtils.getUtcTimeZone();
        if (!cachedTimeZone.equals(timezone)) {
            changedFields.put(TIMEZONE, timezone);
        }

        String cachedBundleVersionName = SavedConfiguration.getSavedVersionName(context);
        String bundleVersion = null;
        final PackageManager pm = context.getPackageManager();
        if (pm != null) {
            // bundleVersion stays null only when there is no PackageManager and becomes none if
            // the package lookup fails. Otherwise it reads as versionName, a space and
            // versionCode, such as 2.1 57.
            bundleVersion = "none";
            try {
                PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
                bundleVersion = pi.versionName + " " + pi.versionCode;
            } catch (PackageManager.NameNotFoundException ignore) {
            }
        }
        if (!cachedBundleVersionName.equals(bundleVersion)) {
            changedFields.put(BUNDLE_VERSION, bundleVersion);
            // A bundle version change also puts the current registration id under the token key,
            // even if the token did not change, so each new bundle version carries a token entry.
            changedFields.put(TOKEN, registrationId);
        }

        String cachedLibVersion = SavedConfiguration.getSavedLibraryVersion(context);
        // Compared against the library's own version constant, so it is reported after a library
        // upgrade until saved.
        if (!cachedLibVersion.equals(LibVersion.VER)) {
            changedFields.put(LIB_VERSION, LibVersion.VER);
        }

        String cachedLanguage = SavedConfiguration.getSavedLanguage(context);
        // Only the language code of the default locale is tracked, so switching between regions of
        // the same language is not reported.
        String language = Locale.getDefault().getLanguage();
        if (!cachedLanguage.equals(language)) {
            changedFields.put(LANGUAGE, language);
        }

        String cachedUserAgent = SavedConfiguration.getSavedUserAgent(context);
        String userAgent = SharedPrefUtils.getUserAgent(context);
        if (!cachedUserAgent.equals(userAgent)) {
            changedFields.put(USERAGENT, userAgent);
        }

        boolean isAttributionsTrackingEnabled = SharedPrefUtils.getAttributionsEnabled(context);
        // Advertising id and referrer are only compared while attribution tracking is on. When it
        // is off, their cached values are left as they are.
        if (isAttributionsTrackingEnabled) {
            String cachedAdId = SavedConfiguration.getSavedAdID(context);
            String adId = SharedPrefUtils.getAdID(context);
            if (!cachedAdId.equals(adId)) {
                changedFields.put(ADID, adId);
            }

            String cachedReferrer = SavedConfiguration.getSavedReferrer(context);
            String referrer = SharedPrefUtils.getReferrer(context);
            if (!cachedReferrer.equals(referrer)) {
                changedFields.put(REFERRER, referrer);
            }
        }

        String cachedSubscription = SavedConfiguration.getSavedSubscriptionStatus(context);
        String subscription = SharedPrefUtils.getSubscriptionStatus(context);
        if (!cachedSubscription.equals(subscription)) {
            changedFields.put(SUBSCRIPTION, subscription);
        }


        String cachedExternalId = SavedConfiguration.getSavedExternalId(context);
        String externalId = SharedPrefUtils.getSharedExternalId(context);
        if (!cachedExternalId.equals(externalId)) {
            changedFields.put(EXTERNAL_ID, externalId);
        }

        String cachedUserId = SavedConfiguration.getSavedUserId(context);
        String userId = SharedPrefUtils.getSharedUserId(context);
        if (!cachedUserId.equals(userId)) {
            changedFields.put(USER_ID, userId);
        }

        String cachedXPDeviceId = SavedConfiguration.getSharedSavedDeviceId(context);
        String serverDeviceId = SharedPrefUtils.getServerDeviceId(context);
        // Server device id, sender id and RSA public key are reported only when the new value is
        // non-empty, so a cleared value never replaces the cached one. Passing null to equals is
        // allowed here, since equals returns false for it.
        if (!cachedXPDeviceId.equals(serverDeviceId) && serverDeviceId != null && !serverDeviceId.equals("")) {
            changedFields.put(XP_DEVICE_ID, serverDeviceId);
        }

        String cachedXPSenderId = SavedConfiguration.getSharedSavedSenderId(context);
        String senderId = SharedPrefUtils.getSenderId(context);
        if (!cachedXPSenderId.equals(senderId) && senderId != null && !senderId.equals("")) {
            changedFields.put(XP_SENDER_ID, senderId);
        }

        String cachedRSAPublicKey = SavedConfiguration.getSharedSavedRsaPublicKey(context);
        String rsaPublicKey = SharedPrefUtils.getPushRSAPublic(context);
        if (!cachedRSAPublicKey.equals(rsaPublicKey) && rsaPublicKey != null && !rsaPublicKey.equals("")) {
            changedFields.put(RSA_PUBLIC_KEY, rsaPublicKey);
        }
        return changedFields;
    }

    public static void saveChangedFields(final Context context, final Map<String, String> changedFields) {
        // Keys without a matching case are ignored.
        for (String field : changedFields.keySet()) {
            switch (field) {
                case AUTHENTICATION_TOKEN:
                    SavedConfiguration.setAuthToken(context, changedFields.get(field));
                    break;
                case TOKEN:
                    SavedConfiguration.setSavedToken(context, changedFields.get(field));
                    break;
                case NAME:
                    SavedConfiguration.setSavedAndroidName(context, changedFields.get(field));
                    break;
                case DEVICE_ID:
                    SavedConfiguration.setSavedAndroidID(context, changedFields.get(field));
                    break;
                case DEVICE_OS:
                    SavedConfiguration.setSavedDeviceOS(context, changedFields.get(field));
                    break;
                case COUNTRY:
                    SavedConfiguration.setSavedGeocode(context, changedFields.get(field));
                    break;
                case CARRIER_NAME:
                    SavedConfiguration.setSavedCarrierName(context, changedFields.get(field));
                    break;
                case TIMEZONE:
                    SavedConfiguration.setSavedTimeZone(context, changedFields.get(field));
                    break;
                case BUNDLE_VERSION:
                    SavedConfiguration.setSavedVersionName(context, changedFields.get(field));
                    break;
                case LIB_VERSION:
                    SavedConfiguration.setSavedLibraryVersion(context, changedFields.get(field));
                    break;
                case LANGUAGE:
                    SavedConfiguration.setSavedLanguage(context, changedFields.get(field));
                    break;
                case USERAGENT:
                    SavedConfiguration.setSavedUserAgent(context, changedFields.get(field));
                    break;
                case ADID:
                    // The attribution flag is checked again at save time. If tracking was switched
                    // off after getChangedFields ran, the advertising id and referrer are not
                    // saved.
                    if (SharedPrefUtils.getAttributionsEnabled(context)) {
                        SavedConfiguration.setSavedAdID(context, changedFields.get(field));
                    }
                    break;
                case REFERRER:
                    if (SharedPrefUtils.getAttributionsEnabled(context)) {
                        SavedConfiguration.setSavedReferrer(context, changedFields.get(field));
                    }
                    break;
                case SUBSCRIPTION:
                    SavedConfiguration.setSavedSubscriptionStatus(context, changedFields.get(field));
                    break;
                case EXTERNAL_ID:
                    SavedConfiguration.setSavedExternalId(context, changedFields.get(field));
                    break;
                case USER_ID:
                    SavedConfiguration.setSavedUserId(context, changedFields.get(field));
                    break;
                case XP_DEVICE_ID:
                    SavedConfiguration.setSavedDeviceId(context, changedFields.get(field));
                    break;
                case XP_SENDER_ID:
                    SavedConfiguration.setSavedSenderId(context, changedFields.get(field));
                    break;
                case RSA_PUBLIC_KEY:
                    SavedConfiguration.setSavedRSAPublicKey(context, changedFields.get(field));
                    break;
            }
        }
    }

    @SuppressLint("HardwareIds")
    public static void saveDefaultValues(final Context context) {
        SavedConfiguration.setSavedDeviceOS(context, Build.VERSION.RELEASE);
        SavedConfiguration.setSavedAndroidID(context, Settings.Secure.getString(context.getApplicationContext().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID));
        SavedConfiguration.setSavedAndroidName(context, Build.BRAND);
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Only the SIM operator name is saved, without the network-name fallback used in
        // getChangedFields. With an empty SIM name but a network name, the next comparison reports
        // that carrier.
        SavedConfiguration.setSavedCarrierName(context, manager.getSimOperatorName());
        SavedConfiguration.setSavedTimeZone(context, TimeUtils.getUtcTimeZone());

        String bundleVersion = null;
        final PackageManager pm = context.getPackageManager();
        if (pm != null) {
            bundleVersion = "none";
            try {
                PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
                bundleVersion = pi.versionName + " " + pi.versionCode;
            } catch (PackageManager.NameNotFoundException ignore) {
            }
        }
        // Uses the same null, none or versionName versionCode rules as getChangedFields, so the
        // two produce matching strings.
        SavedConfiguration.setSavedVersionName(context, bundleVersion);
        SavedConfiguration.setSavedLibraryVersion(context, LibVersion.VER);
        SavedConfiguration.setSavedLanguage(context, Locale.getDefault().getLanguage());

        // These four are reset to empty, so the next getChangedFields reports any of them that
        // currently has a non-empty value, such as a stored user agent. The advertising id and
        // referrer are reported only while attribution is on.
        SavedConfiguration.setSavedAdID(context, "");
        SavedConfiguration.setSavedReferrer(context, "");
        SavedConfiguration.setSavedUserAgent(context, "");
        SavedConfiguration.setSavedExternalId(context, "");
    }

}
