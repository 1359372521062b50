package ie.nordavex.extremepush.network;

import android.content.Context;

import ie.nordavex.extremepush.util.FingerPrintManager;
import ie.nordavex.extremepush.util.LogEventsUtils;

import java.lang.ref.WeakReference;
import java.util.Map;

/**
 * Ends one device update: on success the sent fields are saved as the device's known values (so
 * they are not sent again); either way the next queued update may start.
 */
class DeviceUpdateHandler implements XPResponseHandler {
    private static final String TAG = "DeviceUpdateHandler";

    /**
     * Weak, so a pending request does not keep the context alive. If it is gone, the fields are
     * not saved and count as unsent.
     */
    private final WeakReference<Context> contextHolder;
    private final Map<String, String> sentFields;

    public DeviceUpdateHandler(Context context, Map<String, String> sentFields) {
        contextHolder = new WeakReference<>(context);
        this.sentFields = sentFields;
    }

    @Override
    public void onSuccess(int statusCode, String response) {
        Context context = contextHolder.get();
        if (context != null) {
            FingerPrintManager.saveChangedFields(context, sentFields);
        }
        LogEventsUtils.sendLogTextMessage(TAG, "Device updated: " + sentFields.keySet());
        next();
    }

    @Override
    public void onFailure(int statusCode, String errorDetail, Throwable exception) {
        LogEventsUtils.sendLogTextMessage(TAG, "Device update failed: " + statusCode + " " + errorDetail);
        next();
    }

    /**
     * Runs on success and failure alike, so one failed update never stalls the queue.
     */
    private void next() {
        ConnectionManager.getInstance().setUpdateOngoing(false);
        ConnectionManager.getInstance().processDUpdateQueue();
    }
}
