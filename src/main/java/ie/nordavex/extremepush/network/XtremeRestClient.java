/*
 * Sends the push server calls as JSON POSTs through one shared OkHttp client, which init can
 * replace with a client that pins certificates. Most public calls build their parameters with
 * params and go through post, which records the method and parameters in the UnauthorizedHandler
 * so that a 401 can trigger re-registration and a replay, and then through send. registerOnServer
 * calls send directly, without the server device id, and hitDevStatistics enqueues with a raw
 * OkHttp Callback. send uses buildRequest to add appkey and device_id, then maps OkHttp's outcome
 * onto XPResponseHandler.
 */
package ie.nordavex.extremepush.network;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import ie.nordavex.extremepush.api.model.ImpressionItem;
import ie.nordavex.extremepush.api.model.TagItem;
import ie.nordavex.extremepush.beacons.BeaconData;
import ie.nordavex.extremepush.network.security.TrustManagerHandler;
import ie.nordavex.extremepush.util.LibVersion;
import ie.nordavex.extremepush.util.LogEventsUtils;
import ie.nordavex.extremepush.util.SharedPrefUtils;
import ie.nordavex.extremepush.util.TimeUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * The push server's REST calls. Each is a POST of a JSON object to {ServerUrl}{method} carrying
 * "appkey", "device_id" (the server device id, except for registerOnServer) and the method's
 * parameters. Answers reach the handler on OkHttp's callback thread.
 */
public class XtremeRestClient {
    private static final String TAG = "XtremeRestClient";
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    /**
     * The default client is used until init runs, so calls made earlier have no pinning. A call
     * already enqueued keeps the client it was made on.
     */
    private static OkHttpClient client = new OkHttpClient();

    /**
     * Builds the HTTP client. With a set of public keys (hex, upper case), server certificates
     * must also carry one of them (TrustManagerHandler).
     */
    public static void init(Context context, Set dimensions) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // Null dimensions, a null trust manager or a failed TLS setup all leave the default
        // certificate checks in place, and a new client is still built.
        if (dimensions != null) {
            X509TrustManager trustManager = TrustManagerHandler.getTrustManager(null, dimensions);
            if (trustManager != null) {
                try {
                    SSLContext sslContext = SSLContext.getInstance("TLS");
                    sslContext.init(null, new TrustManager[]{trustManager}, null);
                    builder.sslSocketFactory(sslContext.getSocketFactory(), trustManager);
                } catch (Exception e) {
                    LogEventsUtils.sendLogErrorMessage(TAG, "Pinning not set up", e);
                }
            }
        }
        // Replaces the shared client for every later call.
        client = builder.build();
    }

    /**
     * Carries the device values that RegisterOnServerHandler then records as sent
     * (FingerPrintManager.saveDefaultValues), from the same sources and under its field names.
     */
    @SuppressLint("HardwareIds")
    public static void registerOnServer(Context context, UnauthorizedHandler handler) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // "none" is sent when the package cannot be found. Otherwise, versionName "2.1" and
        // versionCode 21 give "2.1 21".
        String bundleVersion = "none";
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            bundleVersion = pi.versionName + " " + pi.versionCode;
        } catch (PackageManager.NameNotFoundException ignore) {
        }
        // Sent without post and with withDeviceId false. The "device_id" here is therefore
        // ANDROID_ID and buildRequest does not overwrite it. Because setRequest is never called,
        // the handler's method stays null, and a 401 on registration goes straight to its inner
        // handler instead of registering again.
        send(context, "registerOnServer", params("device_os", Build.VERSION.RELEASE,
                "device_id", Settings.Secure.getString(context.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID),
                "name", Build.BRAND, "carrier_name", manager.getSimOperatorName(), "timezone", TimeUtils.getUtcTimeZone(),
                "bundle_version", bundleVersion, "lib_version", LibVersion.VER,
                "language", Locale.getDefault().getLanguage()), false, handler);
    }

    /**
     * Uses a raw Callback, so there is no 401 re-registration and no XPResponseHandler mapping. An
     * exception while building the request is only logged, and the callback is never called.
     */
    public static void hitDevStatistics(Context context, Callback handler, Map<Long, String> statistics) {
        try {
            JSONObject stats = new JSONObject();
            for (Map.Entry<Long, String> entry : statistics.entrySet()) {
                // JSON names must be strings, so each Long key is written in decimal; for example,
                // key 1700 becomes "1700".
                stats.put(String.valueOf(entry.getKey()), entry.getValue());
            }
            client.newCall(buildRequest(context, "hitDevStatistics", new JSONObject().put("statistics", stats), true)).enqueue(handler);
        } catch (Exception e) {
            LogEventsUtils.sendLogErrorMessage(TAG, "hitDevStatistics not sent", e);
        }
    }

    public static void hitImpression(Context context, UnauthorizedHandler handler, String impression) {
        post(context, "hitImpression", params("impression", impression), handler);
    }

    public static void hitTag(Context context, UnauthorizedHandler handler, String tag) {
        post(context, "hitTag", params("tag", tag), handler);
    }

    /**
     * Each tag becomes {"tag","value","timestamp"} through item. An empty list sends an empty
     * array.
     */
    public static void hitTagsBundle(Context context, UnauthorizedHandler handler, List<TagItem> tags) {
        JSONArray array = new JSONArray();
        for (TagItem item : tags) {
            array.put(item(item.tag, item.value, item.timestamp, "tag"));
        }
        post(context, "hitTagsBundle", params("tags", array), handler);
    }

    /**
     * Same layout as tags, with "impression" as the name key.
     */
    public static void hitImpressionsBundle(Context context, UnauthorizedHandler handler, List<ImpressionItem> impressions) {
        JSONArray array = new JSONArray();
        for (ImpressionItem item : impressions) {
            array.put(item(item.impression, item.value, item.timestamp, "impression"));
        }
        post(context, "hitImpressionsBundle", params("impressions", array), handler);
    }

    public static void hitEvent(Context context, UnauthorizedHandler handler, String name, String type, String value) {
        post(context, "hitEvent", params("name", name, "type", type, "value", value), handler);
    }

    public static void hitEventMap(Context context, UnauthorizedHandler handler, String name, String type, HashMap<String, String> value) {
        // The map is sent as a nested JSON object, not as a string.
        post(context, "hitEventMap", params("name", name, "type", type, "value", new JSONObject(value)), handler);
    }

    public static void hitAction(Context context, UnauthorizedHandler handler, String actionId, String button,
                                 Integer click, Integer close, Integer open, JSONObject messageContext, boolean isInbox) {
        // A null click, close or open is left out of the body, while inbox is always sent as true
        // or false.
        post(context, "hitAction", params("action_id", actionId, "button", button, "click", click, "close", close,
                "open", open, "context", messageContext, "inbox", isInbox), handler);
    }

    public static void deleteInboxMessage(Context context, UnauthorizedHandler handler, String actionId) {
        post(context, "deleteInboxMessage", params("action_id", actionId), handler);
    }

    public static void actionDelivered(Context context, UnauthorizedHandler handler, String actionId, JSONObject messageContext) {
        post(context, "actionDelivered", params("action_id", actionId, "context", messageContext), handler);
    }

    public static void actionDeliveredCustomEndpoint(Context context, UnauthorizedHandler handler, String campaignId, String messageType) {
        post(context, "actionDeliveredCustomEndpoint", params("campaign_id", campaignId, "message_type", messageType), handler);
    }

    public static void actionRedeem(Context context, UnauthorizedHandler handler, String actionId) {
        post(context, "actionRedeem", params("action_id", actionId), handler);
    }

    public static void locationHit(Context context, UnauthorizedHandlerLocation handler, String action, Location location) {
        post(context, "locationHit", params("action", action, "latitude", location.getLatitude(), "longitude", location.getLongitude()), handler);
    }

    public static void locationExit(Context context, UnauthorizedHandlerLocation handler, String action, Location location) {
        post(context, "locationExit", params("action", action, "latitude", location.getLatitude(), "longitude", location.getLongitude()), handler);
    }

    /**
     * The beacon is sent as a nested object and the timestamp sits at the top level of the body.
     */
    public static void beaconHit(Context context, UnauthorizedHandlerLocation handler, BeaconData beacon, long timestamp) {
        post(context, "beaconHit", params("beacon", beacon(beacon), "timestamp", timestamp), handler);
    }

    public static void beaconExit(Context context, UnauthorizedHandlerLocation handler, BeaconData beacon, long timestamp) {
        post(context, "beaconExit", params("beacon", beacon(beacon), "timestamp", timestamp), handler);
    }

    public static void hitPushList(Context context, UnauthorizedHandler handler, String offset, String limit, String read) {
        // offset, limit and read are sent as JSON strings here, while getInboxList sends its
        // offset and limit as numbers.
        post(context, "hitPushList", params("offset", offset, "limit", limit, "read", read), handler);
    }

    public static void getInbox(Context context, UnauthorizedHandler handler) {
        // The body then carries only appkey and device_id.
        post(context, "getInbox", new JSONObject(), handler);
    }

    public static void getInboxBadge(Context context, UnauthorizedHandler handler) {
        post(context, "getInboxBadge", new JSONObject(), handler);
    }

    public static void getInboxList(Context context, UnauthorizedHandler handler, int offset, int limit) {
        post(context, "getInboxList", params("offset", offset, "limit", limit), handler);
    }

    public static void locationCheck(Context context, UnauthorizedHandlerLocation handler, Location location) {
        post(context, "locationCheck", params("latitude", location.getLatitude(), "longitude", location.getLongitude()), handler);
    }

    public static void hitDeviceUpdate(Context context, UnauthorizedHandler handler, Map<String, String> fields) {
        post(context, "hitDeviceUpdate", params("fields", new JSONObject(fields)), handler);
    }

    public static void importProfile(Context context, UnauthorizedHandler handler, JSONObject profile) {
        post(context, "importProfile", params("profile", profile), handler);
    }

    public static void hitUpdateUser(Context context, UnauthorizedHandler handler, JSONObject user) {
        post(context, "hitUpdateUser", params("user", user), handler);
    }

    public static void hitDeviceConfig(Context context, UnauthorizedHandler handler) {
        post(context, "hitDeviceConfig", new JSONObject(), handler);
    }

    /**
     * Sends with the current server device id and keeps the call in the handler, so it can be
     * repeated after a 401 has made the SDK register again.
     */
    static void post(Context context, String method, JSONObject params, UnauthorizedHandler handler) {
        // This must run before send, so that a 401 answering this call finds the method and
        // parameters to replay. A replay passes the same handler back here, so it records the same
        // request again.
        handler.setRequest(method, params);
        send(context, method, params, true, handler);
    }

    private static void send(Context context, String method, JSONObject params, boolean withDeviceId, final XPResponseHandler handler) {
        Request request;
        try {
            request = buildRequest(context, method, params, withDeviceId);
        } catch (Exception e) {
            LogEventsUtils.sendLogErrorMessage(TAG, method + " not sent", e);
            // A build failure reaches the handler at once, on the caller's thread rather than
            // OkHttp's, with status 0.
            handler.onFailure(0, e.toString(), e);
            return;
        }
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // No response arrived (network error, timeout or cancellation), so the status is
                // 0.
                handler.onFailure(0, e.toString(), e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                int code = response.code();
                String body;
                // try-with-resources closes the body and frees the connection. A null body is read
                // as "".
                try (ResponseBody responseBody = response.body()) {
                    body = responseBody == null ? "" : responseBody.string();
                }
                // isSuccessful covers 200 to 299. Any other code, such as 401, goes to onFailure
                // with the body as its detail and a null exception, and that status is what
                // UnauthorizedHandler checks.
                if (response.isSuccessful()) {
                    handler.onSuccess(code, body);
                } else {
                    handler.onFailure(code, body, null);
                }
            }
        });
    }

    private static Request buildRequest(Context context, String method, JSONObject params, boolean withDeviceId) throws JSONException {
        // A copy, so a repeated call gets the device id current at that time.
        JSONObject body = new JSONObject(params.toString());
        // Put after the copy, so appkey and device_id override any parameter of the same name.
        // registerOnServer keeps its own device_id because withDeviceId is false.
        body.put("appkey", SharedPrefUtils.getAppKey(context));
        if (withDeviceId) {
            body.put("device_id", SharedPrefUtils.getServerDeviceId(context));
        }
        // The method name is appended directly to the stored server URL, with no separator added.
        return new Request.Builder()
                .url(SharedPrefUtils.getServerUrl(context) + method)
                .post(RequestBody.create(body.toString(), JSON))
                .build();
    }

    /**
     * Name/value pairs; a null value leaves the name out.
     */
    private static JSONObject params(Object... namesAndValues) {
        JSONObject params = new JSONObject();
        try {
            // Steps by two: each even index is a name and the next element is its value. For
            // example, params("a", 1, "b", null) gives {"a":1}.
            for (int i = 0; i < namesAndValues.length; i += 2) {
                params.put((String) namesAndValues[i], namesAndValues[i + 1]);
            }
        } catch (JSONException e) {
            // If put throws, for example on a non-finite double, the loop stops. Pairs already put
            // are kept, the rest are dropped, and the partial object is returned.
            LogEventsUtils.sendLogErrorMessage(TAG, "Bad parameter", e);
        }
        return params;
    }

    private static JSONObject item(String name, String value, long timestamp, String nameKey) {
        // nameKey chooses the first key; for example, item("t", "v", 5, "tag") gives
        // {"tag":"t","value":"v","timestamp":5}.
        return params(nameKey, name, "value", value, "timestamp", timestamp);
    }

    /**
     * A beacon as the server reads it, in REST calls and FCM upstream messages (RequestBuilder).
     */
    static JSONObject beacon(BeaconData beacon) {
        return params("uuid", beacon.uuid, "major", beacon.major, "minor", beacon.minor);
    }
}
