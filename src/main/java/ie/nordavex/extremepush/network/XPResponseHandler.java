package ie.nordavex.extremepush.network;

/**
 * Result of one push server request. Called on OkHttp's callback thread: onSuccess with the 2xx
 * status and body, onFailure with the status (0 when no response arrived), the body or error
 * message, and the exception if there was one.
 */
public interface XPResponseHandler {

    /**
     * Runs off the main thread, so UI work must be moved to the main thread first.
     */
    void onSuccess(int statusCode, String response);

    void onFailure(int statusCode, String errorDetail, Throwable exception);
}
