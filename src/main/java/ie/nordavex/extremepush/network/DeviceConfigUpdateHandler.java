package ie.nordavex.extremepush.network;

import ie.nordavex.extremepush.util.XPCallbackHandler;

/**
 * Answers the device config call: logged, then handed to the caller's XPCallbackHandler.
 */
class DeviceConfigUpdateHandler extends CallbackResponseHandler {

    public DeviceConfigUpdateHandler(XPCallbackHandler callbackHandler) {
        // Only the log tag and failure text set this apart from CallbackResponseHandler.
        super("DeviceConfigUpdateHandler", "Device config failed: ", callbackHandler);
    }
}
