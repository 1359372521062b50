/*
 * Logs an answer through LogResponseHandler, then forwards it to an optional XPCallbackHandler.
 * Only the response text or error detail reaches the caller; the status code and exception are not
 * passed on.
 */
package ie.nordavex.extremepush.network;

import ie.nordavex.extremepush.util.XPCallbackHandler;

/**
 * Logs the answer, then hands it to the caller's XPCallbackHandler, when one was given.
 */
class CallbackResponseHandler extends LogResponseHandler {

    private final XPCallbackHandler callbackHandler;

    CallbackResponseHandler(String tag, String failureMessage, XPCallbackHandler callbackHandler) {
        super(tag, failureMessage);
        this.callbackHandler = callbackHandler;
    }

    @Override
    public void onSuccess(int statusCode, String response) {
        // Calls super first, so the answer is logged before the caller's handler runs.
        super.onSuccess(statusCode, response);
        // With a null handler the answer is only logged.
        if (callbackHandler != null) {
            callbackHandler.onSuccess(response);
        }
    }

    @Override
    public void onFailure(int statusCode, String errorDetail, Throwable exception) {
        super.onFailure(statusCode, errorDetail, exception);
        if (callbackHandler != null) {
            callbackHandler.onFailure(errorDetail);
        }
    }
}
