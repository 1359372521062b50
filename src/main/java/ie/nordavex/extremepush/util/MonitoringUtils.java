package ie.nordavex.extremepush.util;

/**
 * The statistics lock that ConnectionManager.sendStatistics releases when nothing can be sent.
 * Nothing in this app takes that lock, so releasing it only logs.
 */
public class MonitoringUtils {
    private static final String TAG = "MonitoringUtils";

    /**
     * Releases the lock without waiting for an answer, e.g. when nothing could be sent.
     */
    public static void forceReleaseLock() {
        // This only logs and changes no state, so calling it repeatedly does no harm.
        LogEventsUtils.sendLogTextMessage(TAG, "Statistics lock released");
    }
}
