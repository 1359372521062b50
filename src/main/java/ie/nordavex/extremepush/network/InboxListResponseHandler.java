/*
 * Handles the answer to the inbox list call. It logs the raw body, drops the answer once the
 * context has been collected, parses the body into EventsInboxListWrapper and posts it on the
 * event bus only when it holds a messages list.
 */
package ie.nordavex.extremepush.network;

import android.content.Context;

import ie.nordavex.extremepush.PushConnector;
import ie.nordavex.extremepush.api.model.EventsInboxListWrapper;
import ie.nordavex.extremepush.util.LogEventsUtils;

import java.lang.ref.WeakReference;

class InboxListResponseHandler implements XPResponseHandler {
    private static final String TAG = "InboxListResponseHandler";

    /**
     * Weak, so a pending call does not keep the context alive.
     */
    private WeakReference<Context> contextHolder;

    public InboxListResponseHandler(Context context) {
        contextHolder = new WeakReference<>(context);
    }

    @Override
    public void onFailure(int statusCode, String errorDetail, Throwable exception) {
        LogEventsUtils.sendLogTextMessage(TAG, "Failed to obtain inbox list: " + errorDetail);
    }

    @Override
    public void onSuccess(int statusCode, String response) {
        LogEventsUtils.sendLogTextMessage(TAG, "Caught response: " + response);
        if (contextHolder.get() == null)
            return;
        EventsInboxListWrapper list = ResponseParser.parse(response, EventsInboxListWrapper.class);
        // A body that fails to parse yields null, so nothing is posted.
        if (list != null && list.messages != null) {
            PushConnector.postInEventBus(list);
        }
    }
}
