package ie.nordavex.extremepush.network;

import ie.nordavex.extremepush.util.LogEventsUtils;
import ie.nordavex.extremepush.util.XPCallbackHandler;

/**
 * Hands the answer to the caller's XPCallbackHandler, when one was given.
 */
class UpdateUserResponseHandler implements XPResponseHandler {
    private static final String TAG = "UpdateUserResponseHandler";

    private final XPCallbackHandler callbackHandler;

    public UpdateUserResponseHandler(XPCallbackHandler callbackHandler) {
        this.callbackHandler = callbackHandler;
    }

    @Override
    public void onSuccess(int statusCode, String response) {
        LogEventsUtils.sendLogTextMessage(TAG, "Update user: " + response);
        if (callbackHandler != null) {
            callbackHandler.onSuccess(response);
        }
    }

    @Override
    public void onFailure(int statusCode, String errorDetail, Throwable exception) {
        LogEventsUtils.sendLogTextMessage(TAG, "Update user failed: " + statusCode + " " + errorDetail);
        if (callbackHandler != null) {
            callbackHandler.onFailure(errorDetail);
        }
    }
}
