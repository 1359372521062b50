/*
 * Handles the answer to the inbox call. It logs the raw body, stops once the context has been
 * collected, parses the body into EventsInboxWrapper and posts the wrapper on the event bus only
 * when its inbox field is present.
 */
package ie.nordavex.extremepush.network;

import android.content.Context;

import ie.nordavex.extremepush.PushConnector;
import ie.nordavex.extremepush.api.model.EventsInboxWrapper;
import ie.nordavex.extremepush.util.LogEventsUtils;

import java.lang.ref.WeakReference;

class InboxResponseHandler implements XPResponseHandler {
    private static final String TAG = "InboxResponseHandler";

    /**
     * Weak, so an unanswered call does not hold the context in memory.
     */
    private WeakReference<Context> contextHolder;

    public InboxResponseHandler(Context context) {
        contextHolder = new WeakReference<>(context);
    }

    @Override
    public void onFailure(int statusCode, String errorDetail, Throwable exception) {
        LogEventsUtils.sendLogTextMessage(TAG, "Failed to obtain inbox: " + errorDetail);
    }

    @Override
    public void onSuccess(int statusCode, String response) {
        LogEventsUtils.sendLogTextMessage(TAG, "Caught response: " + response);
        if (contextHolder.get() == null)
            return;
        EventsInboxWrapper inbox = ResponseParser.parse(response, EventsInboxWrapper.class);
        // Null on a parse failure or a missing inbox field, and then nothing is posted.
        if (inbox != null && inbox.inbox != null) {
            PushConnector.postInEventBus(inbox);
        }
    }
}
