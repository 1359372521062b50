package ie.nordavex.extremepush.network;

import ie.nordavex.extremepush.util.XPCallbackHandler;

/**
 * Answers the import user call: logged, then handed to the caller's XPCallbackHandler.
 */
class ImportUserResponseHandler extends CallbackResponseHandler {

    public ImportUserResponseHandler(XPCallbackHandler callbackHandler) {
        // Only the log tag and failure text set this apart from CallbackResponseHandler.
        super("ImportUserResponseHandler", "Import user failed: ", callbackHandler);
    }
}
