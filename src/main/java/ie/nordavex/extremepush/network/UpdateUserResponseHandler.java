package ie.nordavex.extremepush.network;

import ie.nordavex.extremepush.util.XPCallbackHandler;

/**
 * Answers the update user call: logged, then handed to the caller's XPCallbackHandler.
 */
class UpdateUserResponseHandler extends CallbackResponseHandler {

    public UpdateUserResponseHandler(XPCallbackHandler callbackHandler) {
        super("UpdateUserResponseHandler", "Update user failed: ", callbackHandler);
    }
}
