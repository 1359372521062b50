package ie.nordavex.extremepush.network;

import ie.nordavex.extremepush.util.LogEventsUtils;
import ie.nordavex.extremepush.util.XPCallbackHandler;

/**
 * Hands the answer to the caller's XPCallbackHandler, when one was given.
 */
class ImportUserResponseHandler implements XPResponseHandler {
    private static final String TAG = "ImportUserResponseHandler";

    private final XPCallbackHandler callbackHandler;

    public ImportUserResponseHandler(XPCallbackHandler callbackHandler) {
        this.callbackHandler = callbackHandler;
    }

    @Override
    public void onSuccess(int statusCode, String response) {
        LogEventsUtils.sendLogTextMessage(TAG, "Import user: " + response);
        if (callbackHandler != null) {
            callbackHandler.onSuccess(response);
        }
    }

    @Override
    public void onFailure(int statusCode, String errorDetail, Throwable exception) {
        LogEventsUtils.sendLogTextMessage(TAG, "Import user failed: " + statusCode + " " + errorDetail);
        if (callbackHandler != null) {
            callbackHandler.onFailure(errorDetail);
        }
    }
}
