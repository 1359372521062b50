package ie.nordavex.extremepush.network;

import ie.nordavex.extremepush.util.LogEventsUtils;
import ie.nordavex.extremepush.util.XPCallbackHandler;

/**
 * Hands the answer to the caller's XPCallbackHandler, when one was given.
 */
class DeviceConfigUpdateHandler implements XPResponseHandler {
    private static final String TAG = "DeviceConfigUpdateHandler";

    private final XPCallbackHandler callbackHandler;

    public DeviceConfigUpdateHandler(XPCallbackHandler callbackHandler) {
        this.callbackHandler = callbackHandler;
    }

    @Override
    public void onSuccess(int statusCode, String response) {
        LogEventsUtils.sendLogTextMessage(TAG, "Device config: " + response);
        if (callbackHandler != null) {
            callbackHandler.onSuccess(response);
        }
    }

    @Override
    public void onFailure(int statusCode, String errorDetail, Throwable exception) {
        LogEventsUtils.sendLogTextMessage(TAG, "Device config failed: " + statusCode + " " + errorDetail);
        if (callbackHandler != null) {
            callbackHandler.onFailure(errorDetail);
        }
    }
}
