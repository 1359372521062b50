/*
 * Turns a push Message into a system notification. checkCarousel picks the activity a tap opens,
 * makes sure the channel exists on Android 8 and later, builds the notification and hands it to
 * postNotification. When the message has an icon, picture or wear background, it also starts
 * ImageHandlerJob with the same builder, intent and flag. postNotification posts under an id taken
 * from the message, so a later post for that message replaces the first.
 */
package ie.nordavex.extremepush.util;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import ie.nordavex.extremepush.api.model.Message;

public class UrlUtils {
    private static final String TAG = "UrlUtils";

    public static final String CHANNEL_ID = "ie.nordavex.extremepush.notifications";
    private static final String CHANNEL_NAME = "Push notifications";
    private static final String EXTRAS_PUSH_MESSAGE = "ie.nordavex.extremepush.GCMIntenService.extras_push_message";

    /*
     * Builds the notification of a message and posts it. The notification opens the given navigation activity,
     * or the app's launch activity when none is given, with the message under the push message extra.
     * Images (icon, picture, wear background) are then fetched by ImageHandlerJob, which posts it again.
     */
    public static void checkCarousel(Message message, Class<? extends Activity> navigationActivity, Context context) {
        // True only when the caller passes an activity; beyond choosing the intent, it reaches
        // postNotification, where it only changes the log line, and ImageHandlerJob.
        boolean carouselNav = navigationActivity != null;
        Intent intent = carouselNav ? new Intent(context, navigationActivity)
                : context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // getLaunchIntentForPackage returns null when the package has no launcher activity; then
        // nothing is posted.
        if (intent == null) {
            LogEventsUtils.sendLogTextMessage(TAG, "No activity to open the notification with");
            return;
        }
        // The whole message travels in the intent; MsgResponseMessagesTest reads it back with
        // getParcelableExtra after a parcel round trip.
        intent.putExtra(EXTRAS_PUSH_MESSAGE, message);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            // Before Android 8 the channel id is ignored and setPriority below decides how
            // prominently the notification shows.
            if (notificationManager.getNotificationChannel(CHANNEL_ID) == null) {
                notificationManager.createNotificationChannel(
                        new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH));
            }
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(message.title)
                .setContentText(message.text)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true);

        postNotification(builder, message, context, intent, carouselNav);

        // TextUtils.isEmpty counts null as empty, so a message without these fields keeps the
        // text-only notification posted above.
        if (!TextUtils.isEmpty(message.icon) || !TextUtils.isEmpty(message.picture)
                || !TextUtils.isEmpty(message.data.get("wearBackground"))) {
            ImageHandlerJob.handleNotificationImage(new ImageHandlerJob(builder, message, intent, carouselNav), context);
        }
    }

    /*
     * Posts (or replaces) the notification of a message under ImageHandlerJob.notificationId, the id
     * ImageHandlerJob.checkNotificationExists looks for.
     */
    public static void postNotification(NotificationCompat.Builder builder, Message message, Context context,
                                        Intent intent, boolean carouselNav) {
        // The id doubles as the PendingIntent request code, giving each message its own tap
        // intent; the tests post message 1234567890123 as 567890123 and 17 as 17.
        int notificationId = ImageHandlerJob.notificationId(message);

        PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(notificationId, builder.build());
        LogEventsUtils.sendLogTextMessage(TAG, "Notification posted: " + notificationId
                + (carouselNav ? " (navigation activity)" : ""));
    }
}
