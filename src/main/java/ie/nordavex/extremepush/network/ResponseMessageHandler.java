/*
 * Processes a server response that carries messages and dispatches each one by its kind. Native
 * in-app messages go to PushConnector's native handler. In-app messages with neither text nor
 * title are broadcast to the app's own package and also added to
 * PushConnector.responseMessagesUnhandled. Every other message is reported as presented, then
 * either handed to the app by broadcast, dropped, or shown as a notification, depending on the
 * visibility and foreground settings.
 */
package ie.nordavex.extremepush.network;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import ie.nordavex.extremepush.PushConnector;
import ie.nordavex.extremepush.api.model.Message;
import ie.nordavex.extremepush.api.model.ResponseMessage;
import ie.nordavex.extremepush.util.LogEventsUtils;
import ie.nordavex.extremepush.util.SharedPrefUtils;
import ie.nordavex.extremepush.util.UrlUtils;

import java.lang.ref.WeakReference;

final class ResponseMessageHandler extends LogResponseHandler {
    private static final String TAG = "ResponseMessageHandler";

    private WeakReference<Context> contextHolder;

    public ResponseMessageHandler(Context context, String successMessageTag, String successMessage) {
        super(successMessageTag, successMessage);
        contextHolder = new WeakReference<>(context);
    }

    @Override
    public void onSuccess(int statusCode, String response) {

        LogEventsUtils.sendLogTextMessage(TAG, "Received message:" + response);

        // The weak reference itself is passed to the parser; a null result ends processing before
        // the context is even checked.
        ResponseMessage responseMessage = ResponseParser.parseResponseMessage(response, contextHolder);

        if (responseMessage == null)
            return;

        Context context = contextHolder.get();
        if (context == null)
            return;

        for (Message message : responseMessage.getMessages()) {
            // Checked first, so the native in-app flag wins even when the message also has an
            // inapp payload, text or title.
            if (message.data.containsKey("inapp_native") && message.data.get("inapp_native").equals("1")) {
                PushConnector.mPushConnector.nativeInappReceived(message);
            } else if (message.inapp != null && TextUtils.isEmpty(message.text) && TextUtils.isEmpty(message.title)) {
                Intent intent = new Intent("ie.nordavex.extremepush.action_message")
                        .putExtra("ie.nordavex.extremepush.GCMIntenService.extras_push_message", message)
                        .putExtra("inapp_message_broadcast", true)
                        .setPackage(context.getPackageName());
                // The intent is stored in the unhandled list as well as broadcast, so the list
                // keeps a copy after sending.
                PushConnector.responseMessagesUnhandled.add(intent);
                context.sendBroadcast(intent);
                LogEventsUtils.sendLogTextMessage(TAG, "Local broadcast sent: in-app intent with action_message");
            } else {
                PushConnector.mPushConnector.pushOpened("push", message, "present", null);
                // App in foreground without foreground notifications: optionally hand the push to the app directly
                if (SharedPrefUtils.getActivityVisible(context) && !SharedPrefUtils.getShowForegroundNotifications(context)) {
                    // With immediate processing off, the push is neither broadcast nor shown; the
                    // continue below skips the notification step either way.
                    if (SharedPrefUtils.getActivityVisible(context) && SharedPrefUtils.getImmediatePushProcessing(context)) {
                        context.sendBroadcast(new Intent("ie.nordavex.extremepush.action_message")
                                .putExtra("ie.nordavex.extremepush.GCMIntenService.extras_push_message", message)
                                .putExtra("ie.nordavex.extremepush.extras_immediate_processing", true)
                                .setPackage(context.getPackageName()));
                        LogEventsUtils.sendLogTextMessage(TAG, "Local broadcast sent: notification intent with action_message");
                    }
                    continue;
                }
                // Reached when the app is not visible or foreground notifications are enabled; for
                // example, a visible app with foreground notifications on still gets a
                // notification here.
                UrlUtils.checkCarousel(message, null, contextHolder.get().getApplicationContext());
                LogEventsUtils.sendLogTextMessage(TAG, "Local broadcast not sent. Notification generated");
            }
        }
    }
}
