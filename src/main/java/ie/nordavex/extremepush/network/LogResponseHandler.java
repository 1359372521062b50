package ie.nordavex.extremepush.network;

import ie.nordavex.extremepush.util.LogEventsUtils;

/**
 * Only logs the result: the response on success, the given message and error detail on failure.
 */
public class LogResponseHandler implements XPResponseHandler {

    private final String mTag;
    private final String mMessage;

    public LogResponseHandler(String tag, String message) {
        mTag = tag;
        mMessage = message;
    }

    @Override
    public void onSuccess(int statusCode, String response) {
        LogEventsUtils.sendLogTextMessage(mTag, "Success: " + response);
    }

    @Override
    public void onFailure(int statusCode, String errorDetail, Throwable exception) {
        // mMessage is joined directly to the status code, so it carries its own trailing
        // separator. For example, "Tag failed: " with 500 gives "Tag failed: 500 <body>".
        LogEventsUtils.sendLogTextMessage(mTag, mMessage + statusCode + " " + errorDetail);
    }
}
