package ie.nordavex.extremepush.util;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import ie.nordavex.extremepush.api.model.Message;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Data holder for one notification whose images are fetched later; the task copies these fields
 * once, when it is constructed.
 */
public class ImageHandlerJob {

    public NotificationCompat.Builder mBuilder;
    public Intent mIntent;
    public Message mMessage;
    public boolean mCarouselNav;

    public static final String TAG = ImageHandlerJob.class.getSimpleName();

    /* Initialise the ImageHandlerJob data object */
    public ImageHandlerJob(NotificationCompat.Builder notificationCompatBuilder, Message message, Intent intent, boolean isNavActAvailable) {
        mBuilder = notificationCompatBuilder;
        mMessage = message;
        mIntent = intent;
        mCarouselNav = isNavActAvailable;
    }

    /* Handle the retrieval and setting of images as necessary by delegating to the NotificationImageHandler */
    public static void handleNotificationImage(ImageHandlerJob imageHandlerJob, Context context)
    {
        //Start the AsyncTask to retrieve bitmap data for the appropriate images
        new NotificationImageHandler(imageHandlerJob , context).execute();
    }

    /* Check that the notification has not been dismissed before running setting images. */
    public static boolean checkNotificationExists(Context context, Message message)
    {
        // A null context, which happens once the weak reference is cleared, or a null id ends in
        // the NullPointerException below. The method then returns false, so the images are
        // dropped.
        try {
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);

            StatusBarNotification[] activeNotifications = notificationManager.getActiveNotifications();

            // With no active notifications the loop does not run and false is returned. Matching
            // uses the id only, not the tag.
            for (StatusBarNotification activeNotification : activeNotifications) {
                int messageIdInt = notificationId(message);

                int notificationId = activeNotification.getId();

                if (notificationId == messageIdInt) {
                    return true;
                }
            }

        } catch (NullPointerException e){
            return false;
        }

        return false;
    }

    /* The notification id of a message: its id, or the id's last 9 digits when longer */
    static int notificationId(Message message)
    {
        // Ten or more digits can overflow an int, so only the last 9 are kept: "1234567890123"
        // gives 567890123. At most 999,999,999, well under 2,147,483,647. A non-numeric id throws
        // NumberFormatException, which is not caught here.
        if(message.id.length() >= 9)
        {
            return Integer.parseInt(message.id.substring(message.id.length() - 9));
        }
        return Integer.parseInt(message.id);
    }

    /* AsyncTask that retrieves images from the message that it is passed and notifies UI thread with bitmaps to set */
    public static class NotificationImageHandler extends AsyncTask <Void, Void, Bitmap>
    {
        private NotificationCompat.Builder mBuilder;
        private Message mMessage;
        private WeakReference<Context> mContextHolder;
        private Intent mIntent;
        private boolean mCarouselNav;

        private Bitmap mIcon;
        private Bitmap mPicture;
        private Bitmap mWearableBackground;

        /* Construct the inner static NotificationImageHandler class using the data object passed */
        public NotificationImageHandler(ImageHandlerJob imageHandlerJob, Context context)
        {
            mBuilder = imageHandlerJob.mBuilder;
            mMessage = imageHandlerJob.mMessage;
            // Held weakly so a pending download does not keep the context alive; get() may return
            // null by the time the task finishes.
            mContextHolder = new WeakReference<>(context);
            mIntent = imageHandlerJob.mIntent;
            mCarouselNav = imageHandlerJob.mCarouselNav;
        }

        /* Get the URL and return the correct image as a Bitmap object */
        private Bitmap getImage(String pathToImage) {

            // Stays null for a null or empty path, on IOException (a malformed URL is one too), or
            // when the bytes cannot be decoded.
            Bitmap result = null;

            if (!TextUtils.isEmpty(pathToImage))
            {
                try
                {
                    URL url = new URL(pathToImage);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setDoInput(true);
                    connection.connect();
                    InputStream inputStream = connection.getInputStream();
                    result = BitmapFactory.decodeStream(inputStream);
                    inputStream.close();
                    connection.disconnect();
                }
                catch (IOException exception)
                {
                    LogEventsUtils.sendLogErrorMessage(TAG, exception);
                }
            }

            return result;
        }

        /* Call getImage method to populate bitmaps */
        @Override
        protected Bitmap doInBackground(Void... params)
        {
            // The three downloads run one after another, and each fails on its own. A missing
            // "wearBackground" key gives null, which is skipped as empty.
            mIcon =  getImage(mMessage.icon);
            mPicture =  getImage(mMessage.picture);
            mWearableBackground =  getImage(mMessage.data.get("wearBackground"));

            return null;
        }

        /* Use the Bitmaps to set necessary images in notification and call postNotification() */
        @Override
        protected void onPostExecute(Bitmap result)
        {
            super.onPostExecute(result);

            //Check to see if the notification still exists. This is because the user is able to dismiss the
            //notification before the images have been set.
            if(mContextHolder != null && ImageHandlerJob.checkNotificationExists(mContextHolder.get(), mMessage))
            {
                //If an icon was retrieved, set it as the large icon
                if (mIcon != null) {
                    mBuilder.setLargeIcon(mIcon);
                }

                //If a picture was retrieved, show it in a big picture style
                if (mPicture != null) {
                    // BigPictureStyle replaces the expanded text, so the message text goes in as
                    // the summary. Without a picture, BigTextStyle is still set.
                    mBuilder.setStyle(new NotificationCompat.BigPictureStyle()
                            .bigPicture(mPicture).setSummaryText(mMessage.text));
                } else {
                    mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(mMessage.text));
                }

                //If a wear background was retrieved, set it on the wearable extender
                if (mWearableBackground != null)
                {
                    NotificationCompat.WearableExtender wearableExtender = new NotificationCompat.WearableExtender()
                            .setBackground(mWearableBackground);

                    mBuilder.extend(wearableExtender);
                }

                // Reached only while the notification is still active, so a dismissed one is not
                // shown again.
                UrlUtils.postNotification(mBuilder, mMessage, mContextHolder.get(), mIntent, mCarouselNav);
            }
        }
    }
}
