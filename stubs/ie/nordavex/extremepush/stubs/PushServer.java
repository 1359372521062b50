/*
 * Stand-in for the push server that ie.nordavex.extremepush.network.XtremeRestClient talks to:
 * an okhttp3 MockWebServer on 127.0.0.1 whose Dispatcher computes each answer from the request
 * body and keeps state (issued device ids, queued messages, locations, push list, inbox,
 * redeemable actions, device fields and user data). Point the SDK at it with the preference
 * "ServerUrl" = url().
 */
package ie.nordavex.extremepush.stubs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public final class PushServer {
    private final MockWebServer server = new MockWebServer();
    private final Map<String, List<JSONObject>> received = new HashMap<>();
    private final Set<String> devices = new HashSet<>();
    private final List<JSONObject> queuedMessages = new ArrayList<>();
    private final List<JSONObject> locations = new ArrayList<>();
    private final List<JSONObject> pushList = new ArrayList<>();
    private final List<JSONObject> inbox = new ArrayList<>();
    private final Set<String> redeemable = new HashSet<>();
    private final Map<String, JSONObject> deviceFields = new HashMap<>();
    private final Map<String, JSONObject> users = new HashMap<>();
    private int lastDeviceId = 0;

    public static PushServer start() throws IOException {
        PushServer pushServer = new PushServer();
        pushServer.server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return pushServer.answer(request);
            }
        });
        pushServer.server.start(InetAddress.getByName("127.0.0.1"), 0);
        return pushServer;
    }

    /** Base URL, ending in "/". */
    public String url() {
        return "http://127.0.0.1:" + server.getPort() + "/";
    }

    /** Request bodies received for a method, in order (401-answered ones included). */
    public synchronized List<JSONObject> received(String method) {
        List<JSONObject> bodies = received.get(method);
        return bodies == null ? new ArrayList<>() : new ArrayList<>(bodies);
    }

    /** Returned once by the next hitEvent / hitEventMap / location / beacon call. */
    public synchronized void queueMessage(JSONObject message) {
        queuedMessages.add(message);
    }

    public synchronized void addLocation(JSONObject location) {
        locations.add(location);
    }

    public synchronized void addPushListItem(JSONObject item) {
        pushList.add(item);
    }

    public synchronized void addInboxMessage(JSONObject message) {
        inbox.add(message);
    }

    public synchronized void addRedeemable(String actionId) {
        redeemable.add(actionId);
    }

    /** Every device id issued so far becomes unknown: calls with it get 401. */
    public synchronized void forgetDevices() {
        devices.clear();
    }

    public void shutdown() throws IOException {
        server.shutdown();
    }

    private synchronized MockResponse answer(RecordedRequest request) {
        String method = request.getRequestUrl().pathSegments().get(request.getRequestUrl().pathSize() - 1);
        try {
            JSONObject body = new JSONObject(request.getBody().readUtf8());
            received.computeIfAbsent(method, m -> new ArrayList<>()).add(body);
            if (method.equals("registerOnServer")) {
                String id = String.valueOf(++lastDeviceId);
                devices.add(id);
                return ok(new JSONObject().put("id", id));
            }
            String deviceId = body.optString("device_id");
            if (!devices.contains(deviceId)) {
                return new MockResponse().setResponseCode(401).setBody("{\"error\":\"unknown device\"}");
            }
            switch (method) {
                case "hitEvent":
                case "hitEventMap":
                case "locationHit":
                case "locationExit":
                case "beaconHit":
                case "beaconExit":
                    JSONArray messages = new JSONArray(queuedMessages);
                    queuedMessages.clear();
                    return ok(new JSONObject().put("messages", messages));
                case "locationCheck":
                    return ok(new JSONObject().put("locations", new JSONArray(locations)));
                case "hitPushList":
                    return ok(new JSONObject().put("pushmessageList", slice(pushList, body)));
                case "getInbox":
                    return ok(new JSONObject().put("inbox", new JSONArray(inbox)).put("badge", unread()));
                case "deleteInboxMessage":
                    inbox.removeIf(m -> m.optString("id").equals(body.optString("action_id")));
                    return ok(new JSONObject().put("badge", unread()));
                case "getInboxBadge":
                    return ok(new JSONObject().put("badge", unread()));
                case "getInboxList":
                    return ok(new JSONObject().put("messages", slice(inbox, body)));
                case "actionRedeem":
                    if (redeemable.remove(body.optString("action_id"))) {
                        return ok(new JSONObject().put("redeemed", body.optString("action_id")));
                    }
                    return new MockResponse().setResponseCode(409).setBody("{\"error\":\"not redeemable\"}");
                case "hitDeviceUpdate":
                    merge(deviceFields, deviceId, body.optJSONObject("fields"));
                    return ok(new JSONObject().put("status", "ok"));
                case "importProfile":
                    merge(users, deviceId, body.optJSONObject("profile"));
                    return ok(new JSONObject().put("status", "ok"));
                case "hitUpdateUser":
                    merge(users, deviceId, body.optJSONObject("user"));
                    return ok(new JSONObject().put("status", "ok"));
                case "hitDeviceConfig":
                    JSONObject config = new JSONObject().put("device_id", deviceId)
                            .put("fields", copy(deviceFields.get(deviceId))).put("user", copy(users.get(deviceId)));
                    return ok(new JSONObject().put("config", config));
                case "hitTag":
                case "hitImpression":
                case "hitTagsBundle":
                case "hitImpressionsBundle":
                case "hitAction":
                case "actionDelivered":
                case "actionDeliveredCustomEndpoint":
                case "hitDevStatistics":
                    return ok(new JSONObject().put("status", "ok"));
                default:
                    return new MockResponse().setResponseCode(404).setBody("{\"error\":\"no method " + method + "\"}");
            }
        } catch (JSONException e) {
            return new MockResponse().setResponseCode(400).setBody("{\"error\":\"bad json\"}");
        }
    }

    private static MockResponse ok(JSONObject body) {
        return new MockResponse().setResponseCode(200).setHeader("Content-Type", "application/json").setBody(body.toString());
    }

    private static JSONArray slice(List<JSONObject> items, JSONObject body) {
        int offset = Math.max(0, body.optInt("offset", 0));
        int limit = body.optInt("limit", items.size());
        JSONArray slice = new JSONArray();
        for (int i = offset; i < items.size() && i < offset + limit; i++) {
            slice.put(items.get(i));
        }
        return slice;
    }

    private int unread() {
        int unread = 0;
        for (JSONObject message : inbox) {
            if (!message.optBoolean("read", false)) {
                unread++;
            }
        }
        return unread;
    }

    private static void merge(Map<String, JSONObject> store, String deviceId, JSONObject values) throws JSONException {
        JSONObject stored = store.computeIfAbsent(deviceId, d -> new JSONObject());
        if (values == null) {
            return;
        }
        for (java.util.Iterator<String> keys = values.keys(); keys.hasNext(); ) {
            String key = keys.next();
            stored.put(key, values.get(key));
        }
    }

    private static JSONObject copy(JSONObject object) throws JSONException {
        return object == null ? new JSONObject() : new JSONObject(object.toString());
    }
}
