package ie.nordavex.extremepush.util;

/**
 * The statistics lock: held while device statistics are being sent, so only one report is in
 * flight.
 */
public class MonitoringUtils {
    private static final String TAG = "MonitoringUtils";

    private static volatile boolean statisticsLock = false;

    /**
     * Releases the lock without waiting for an answer, e.g. when nothing could be sent.
     */
    public static void forceReleaseLock() {
        statisticsLock = false;
        LogEventsUtils.sendLogTextMessage(TAG, "Statistics lock released");
    }
}
