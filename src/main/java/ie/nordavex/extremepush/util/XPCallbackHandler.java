package ie.nordavex.extremepush.util;

/**
 * Callback of the user and device config calls (importUser, updateUser, retrieveDeviceConfig):
 * receives the server's response body or the error detail.
 */
public interface XPCallbackHandler {

    /**
     * The raw response body as text. Parsing is left to the implementer.
     */
    void onSuccess(String response);

    void onFailure(String errorDetail);
}
