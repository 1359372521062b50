package ie.nordavex.extremepush.util;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.util.Locale;

public class GeocodeUtils {

    /**
     * The user's country as an upper-case ISO 3166 code: the SIM's country, else the network's
     * (not reliable on CDMA), else the default locale's. Never null.
     */
    public static String getUserCountry(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            String simCountry = manager.getSimCountryIso();
            // Only two-letter codes count, so an empty or malformed value falls through to the
            // next source.
            if (simCountry != null && simCountry.length() == 2) {
                // Locale.US keeps upper-casing independent of the device's language.
                return simCountry.toUpperCase(Locale.US);
            }
            if (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
                String networkCountry = manager.getNetworkCountryIso();
                if (networkCountry != null && networkCountry.length() == 2) {
                    return networkCountry.toUpperCase(Locale.US);
                }
            }
        }
        // This is empty when the default locale has no country, so never null does not mean
        // non-empty.
        return Locale.getDefault().getCountry().toUpperCase(Locale.US);
    }
}
