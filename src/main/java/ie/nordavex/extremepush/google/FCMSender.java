package ie.nordavex.extremepush.google;

import android.content.Context;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import ie.nordavex.extremepush.util.LogEventsUtils;
import ie.nordavex.extremepush.util.SharedPrefUtils;

import org.json.JSONObject;

import java.util.Iterator;
import java.util.UUID;

/**
 * Sends SDK hits to the server as FCM upstream messages instead of REST calls.
 */
public class FCMSender {

    private static final String TAG = "FCMSender";

    public FCMSender() {
    }

    /**
     * Sends the entity built by RequestBuilder to the sender id's upstream address. Every top-level
     * field becomes one data entry, nested objects as their JSON text.
     */
    public void sendUpstream(Context context, JSONObject entity) {
        // Each message gets a random UUID as its id, so no two sends share one.
        RemoteMessage.Builder builder = new RemoteMessage.Builder(SharedPrefUtils.getSenderId(context) + "@fcm.googleapis.com")
                .setMessageId(UUID.randomUUID().toString());

        Iterator<String> keys = entity.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // FCM data values are strings. String.valueOf gives nested objects and arrays as their
            // JSON text, and JSONObject.NULL as "null".
            builder.addData(key, String.valueOf(entity.opt(key)));
        }

        FirebaseMessaging.getInstance().send(builder.build());
        LogEventsUtils.sendLogTextMessage(TAG, "Upstream message sent: " + entity.optString("method"));
    }
}
