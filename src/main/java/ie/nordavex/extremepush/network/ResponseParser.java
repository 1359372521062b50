package ie.nordavex.extremepush.network;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import ie.nordavex.extremepush.api.model.EventsPushlistWrapper;
import ie.nordavex.extremepush.api.model.LocationItem;
import ie.nordavex.extremepush.api.model.ResponseMessage;
import ie.nordavex.extremepush.util.LogEventsUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Gson parsing of push server answers. Parse failures are logged and turned into null or empty
 * results.
 */
public class ResponseParser {
    private static final String TAG = "ResponseParser";

    /**
     * Gson instances are thread-safe, so one shared instance serves every OkHttp callback thread.
     */
    private static final Gson GSON = new Gson();

    /* Parses {"messages":[<message>...]}; null when the response is not such an object */
    public static ResponseMessage parseResponseMessage(String response, WeakReference<Context> contextHolder) {
        ResponseMessage responseMessage = parse(response, ResponseMessage.class);
        if (responseMessage == null || responseMessage.messages == null) {
            LogEventsUtils.sendLogTextMessage(TAG, "No messages in response");
            return null;
        }
        return responseMessage;
    }

    /* Parses {"pushmessageList":[...]}; the list is null when the response holds none */
    public static EventsPushlistWrapper parseEvent(String response) {
        EventsPushlistWrapper wrapper = parse(response, EventsPushlistWrapper.class);
        // A response that does not parse yields a wrapper with a null list. Callers never get a
        // null wrapper but must check the list.
        return wrapper != null ? wrapper : new EventsPushlistWrapper(null);
    }

    /* Parses {"locations":[{"id","title","latitude","longitude","radius"}...]}; empty when the response holds none */
    public static List<LocationItem> parseLocations(String response, Context context) {
        JsonObject json = parse(response, JsonObject.class);
        if (json == null || !json.has("locations")) {
            LogEventsUtils.sendLogTextMessage(TAG, "No locations in response");
            return new ArrayList<>();
        }
        // Copied into an ArrayList so callers get a modifiable list; Arrays.asList alone is
        // fixed-size.
        return new ArrayList<>(Arrays.asList(GSON.fromJson(json.get("locations"), LocationItem[].class)));
    }

    /* Parses a JSON object response into the given type; null when it is not one */
    static <T> T parse(String response, Class<T> type) {
        try {
            // Gson also returns null for an empty body, which send passes when the response had
            // none. Callers therefore see the same null as for malformed JSON.
            return GSON.fromJson(response, type);
        } catch (JsonParseException e) {
            LogEventsUtils.sendLogTextMessage(TAG, "Failed to parse response: " + e.getMessage());
            return null;
        }
    }
}
