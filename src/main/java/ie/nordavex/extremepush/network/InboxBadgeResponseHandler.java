/*
 * Handles the answers to getInboxBadge and deleteInboxMessage, which both return the unread count.
 * A successful answer is parsed into an EventsInboxBadgeWrapper and posted on the event bus, while
 * a failure is only logged.
 */
package ie.nordavex.extremepush.network;

import android.app.Activity;
import android.content.Context;

import ie.nordavex.extremepush.PushConnector;
import ie.nordavex.extremepush.api.model.EventsInboxBadgeWrapper;
import ie.nordavex.extremepush.util.LogEventsUtils;

import java.lang.ref.WeakReference;

/* Answers getInboxBadge and deleteInboxMessage: both return the unread count */
class InboxBadgeResponseHandler implements XPResponseHandler {
    private static final String TAG = "InboxBadgeResponseHandler";

    /**
     * Both references are weak, so a pending request does not keep the context or activity alive.
     */
    private WeakReference<Context> contextHolder;
    private WeakReference<Activity> activityHolder;

    public InboxBadgeResponseHandler(Context context, WeakReference<Activity> activity) {
        contextHolder = new WeakReference<>(context);
        activityHolder = activity;
    }

    @Override
    public void onFailure(int statusCode, String errorDetail, Throwable exception) {
        LogEventsUtils.sendLogTextMessage(TAG, "Failed to obtain inbox badge: " + errorDetail);
    }

    @Override
    public void onSuccess(int statusCode, String response) {
        LogEventsUtils.sendLogTextMessage(TAG, "Caught response: " + response);
        // If the context has been collected, the answer is dropped without parsing.
        if (contextHolder.get() == null)
            return;
        // Declared final so the Runnable below can capture it.
        final EventsInboxBadgeWrapper badge = ResponseParser.parse(response, EventsInboxBadgeWrapper.class);
        // When parsing yields null, no badge is posted.
        if (badge == null)
            return;
        // With an activity the badge is posted on its UI thread, so subscribers can update its views
        Activity activity = activityHolder != null ? activityHolder.get() : null;
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    PushConnector.postInEventBus(badge);
                }
            });
        } else {
            // With no live activity, the badge is posted on the thread that delivered the answer.
            PushConnector.postInEventBus(badge);
        }
    }
}
