/*
 * Handles the response to a push-message list request. On success it parses the body and, if a
 * message list is present, wraps it in an EventsPushlistWrapper and posts it on the event bus.
 * Failures are only logged. The context is held weakly so a pending request does not keep it
 * alive.
 */
package ie.nordavex.extremepush.network;

import android.content.Context;

import ie.nordavex.extremepush.PushConnector;
import ie.nordavex.extremepush.api.model.EventsPushlistWrapper;
import ie.nordavex.extremepush.api.model.PushmessageListItem;
import ie.nordavex.extremepush.util.LogEventsUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

class PushListResponseHandler implements XPResponseHandler {
    private static final String TAG = "PushListResponseHandler";

    private WeakReference<Context> contextHolder;

    public PushListResponseHandler(Context context) {
        contextHolder = new WeakReference<>(context);
    }

    @Override
    public void onFailure(int statusCode, String errorDetail, Throwable exception) {
        LogEventsUtils.sendLogTextMessage(TAG, "Failed to obtain locations: ");
    }

    @Override
    public void onSuccess(int statusCode, String response) {
        Context context = contextHolder.get();
        LogEventsUtils.sendLogTextMessage(TAG, "Caught response: " + response);
        // The response is logged before this check, so it is recorded even when the context has
        // gone; parsing and posting are skipped in that case.
        if (context == null)
            return;
        ArrayList<PushmessageListItem> pushmessageList = ResponseParser.parseEvent(response).pushmessageList;
        // A response without a message list posts nothing to the event bus.
        if (pushmessageList != null) {
            EventsPushlistWrapper wrapper = new EventsPushlistWrapper(pushmessageList);
            PushConnector.postInEventBus(wrapper);
        }
    }
}
