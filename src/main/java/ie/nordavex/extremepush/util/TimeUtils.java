/*
 * Returns the default time zone's ID with backslashes stripped.
 */
package ie.nordavex.extremepush.util;

import java.util.TimeZone;

public class TimeUtils {
    public static String getUtcTimeZone() {
        return TimeZone.getDefault().getID().replace("\\", "");
    }

}
