/*
 * Drives ConnectionManager against the stub server and checks the JSON bodies each call produces.
 * connectionManager boots the SDK and waits for registration before returning the singleton. tags
 * flattens an array of tags or impressions into one string, so a single comparison checks both
 * order and values. The tests cover the default, bundle and manual hit strategies; tags kept after
 * failed manual releases; device updates that send only changed fields; events, actions and user
 * calls with their callbacks; and statistics sent before and after registration. Some tests point
 * the server URL at a closed port or at a socket that never answers, to make requests fail.
 */
package ie.nordavex.extremepush.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ie.nordavex.extremepush.PushConnector;
import ie.nordavex.extremepush.SdkTestBase;
import ie.nordavex.extremepush.api.model.Message;
import ie.nordavex.extremepush.util.FingerPrintManager;
import ie.nordavex.extremepush.util.SharedPrefUtils;
import ie.nordavex.extremepush.util.XPCallbackHandler;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Response;

@RunWith(RobolectricTestRunner.class)
public class ConnectionManagerTest extends SdkTestBase {

    private ConnectionManager connectionManager() {
        restore();
        return ConnectionManager.getInstance();
    }

    /**
     * Each item becomes "name" or "name=value", separated by spaces. For example,
     * [{"tag":"b1"},{"tag":"b2","value":"v2"}] gives "b1 b2=v2". trim removes the last space, and
     * an empty array gives "".
     */
    private static String tags(JSONArray items, String key) throws Exception {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            text.append(item.getString(key)).append(item.has("value") ? "=" + item.getString("value") : "").append(" ");
        }
        return text.toString().trim();
    }

    @Test
    public void eachStrategyTypeDeliversItsWay() throws Exception {
        ConnectionManager manager = connectionManager();
        // Before any strategy is set, the tag goes out on its own as hitTag.
        manager.hitTag("single");
        manager.setTagStrategy(HitStrategy.Type.BUNDLE, 2);
        // With BUNDLE and 2, b1 and b2 arrive together as one hitTagsBundle.
        manager.hitTag("b1");
        manager.hitTag("b2", "v2");
        // Under MANUAL the impressions wait until releaseImpressions; the assertion below checks
        // that none were sent before it.
        manager.setImpressionStrategy(HitStrategy.Type.MANUAL, 0);
        manager.hitImpression("m1");
        manager.hitImpression("m2", "v");
        waitFor(() -> !server.received("hitTag").isEmpty() && !server.received("hitTagsBundle").isEmpty());
        assertTrue(server.received("hitImpressionsBundle").isEmpty());
        manager.releaseImpressions();
        waitFor(() -> !server.received("hitImpressionsBundle").isEmpty());

        assertEquals(1, server.received("hitTag").size());
        assertEquals("single", server.received("hitTag").get(0).getString("tag"));
        assertEquals("b1 b2=v2", tags(server.received("hitTagsBundle").get(0).getJSONArray("tags"), "tag"));
        assertEquals("m1 m2=v", tags(server.received("hitImpressionsBundle").get(0).getJSONArray("impressions"), "impression"));
    }

    @Test
    public void failedBundleKeepsItsTagsOnceForTheNextRelease() throws Exception {
        ConnectionManager manager = connectionManager();
        manager.setTagStrategy(HitStrategy.Type.MANUAL, 0);
        manager.hitTag("t1");
        manager.hitTag("t2");
        // Port 1 on loopback is expected to have no listener, so this release fails.
        SharedPrefUtils.setServerUrl("http://127.0.0.1:1/", app);
        manager.releaseTags();
        // The flag going false marks the end of the failed release.
        waitFor(() -> !BundleMemory.tLock);
        // the next release gets no answer within 30 s, and then an error
        try (ServerSocket slowServer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            SharedPrefUtils.setServerUrl("http://127.0.0.1:" + slowServer.getLocalPort() + "/", app);
            manager.releaseTags();
            Socket held = slowServer.accept();
            // Moving the clock 31 s past the 30 s limit lets the release give up while the request
            // is still open.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(31));
            waitFor(() -> !BundleMemory.tLock);
            // The late 500 reply, followed by waiting until the REST client has no running calls,
            // means the stalled request has ended before the URL is switched back.
            held.getOutputStream().write("HTTP/1.1 500 Error\r\nContent-Length: 0\r\n\r\n".getBytes());
            Field client = XtremeRestClient.class.getDeclaredField("client");
            client.setAccessible(true);
            OkHttpClient restClient = (OkHttpClient) client.get(null);
            waitFor(() -> restClient.dispatcher().runningCallsCount() == 0);
        }
        SharedPrefUtils.setServerUrl(server.url(), app);
        manager.hitTag("t3");
        manager.releaseTags();
        waitFor(() -> !server.received("hitTagsBundle").isEmpty());

        // The tags from both failed releases appear once each, followed by t3.
        assertEquals("t1 t2 t3", tags(server.received("hitTagsBundle").get(0).getJSONArray("tags"), "tag"));
    }

    @Test
    public void deviceUpdateSendsOnlyChangedFieldsAndSavesThem() throws Exception {
        ConnectionManager manager = connectionManager();
        manager.updateDevice(app);
        waitFor(() -> !server.received("hitDeviceUpdate").isEmpty());
        // Waits until the fingerprint reports no changed fields, meaning the sent values were
        // saved.
        waitFor(() -> FingerPrintManager.getChangedFields(app).isEmpty());
        JSONObject first = server.received("hitDeviceUpdate").get(0).getJSONObject("fields");
        assertEquals(SharedPrefUtils.getServerDeviceId(app), first.getString("xp_device_id"));

        SharedPrefUtils.setRegistrationId("token-2", app);
        manager.updateDevice(app);
        waitFor(() -> server.received("hitDeviceUpdate").size() == 2);
        // Only the registration token changed, so the second update's fields hold exactly that one
        // key.
        assertEquals("{\"token\":\"token-2\"}", server.received("hitDeviceUpdate").get(1).getJSONObject("fields").toString());
    }

    @Test
    public void eventsActionsAndUserCallsReachServerAndCallbacks() throws Exception {
        ConnectionManager manager = connectionManager();
        HashMap<String, String> values = new HashMap<>();
        values.put("sku", "42");
        manager.hitEventMap("checkout", "purchase", values);
        manager.actionDeliveredCustomEndpoint(app, "c2", "inapp");
        Message message = new Message();
        message.id = "123456789";
        // The message id becomes action_id; this opened push is reported with open 1 and click 0,
        // and its context is passed through.
        PushConnector.mPushConnector.pushOpened("push", message, "open", new JSONObject().put("campaign", "c1"));
        AtomicReference<String> imported = new AtomicReference<>();
        AtomicReference<String> updated = new AtomicReference<>();
        manager.importUser(app, new JSONObject().put("email", "a@b.it"), callback(imported));
        manager.updateUser(app, new JSONObject().put("user_id", "u1"), callback(updated));
        waitFor(() -> imported.get() != null && updated.get() != null && !server.received("hitAction").isEmpty());
        AtomicReference<String> config = new AtomicReference<>();
        // The config is fetched only after both user calls complete, so its user section shows the
        // imported email and the updated user_id.
        manager.retrieveDeviceConfig(app, callback(config));
        waitFor(() -> config.get() != null && !server.received("hitEventMap").isEmpty()
                && !server.received("actionDeliveredCustomEndpoint").isEmpty());

        assertEquals("42", server.received("hitEventMap").get(0).getJSONObject("value").getString("sku"));
        JSONObject action = server.received("hitAction").get(0);
        assertEquals("123456789 1 0 c1", action.getString("action_id") + " " + action.getInt("open") + " "
                + action.getInt("click") + " " + action.getJSONObject("context").getString("campaign"));
        JSONObject delivered = server.received("actionDeliveredCustomEndpoint").get(0);
        assertEquals("c2 inapp", delivered.getString("campaign_id") + " " + delivered.getString("message_type"));
        assertEquals("ok:{\"status\":\"ok\"}", imported.get());
        // substring(3) strips the "ok:" prefix that callback adds.
        JSONObject user = new JSONObject(config.get().substring(3)).getJSONObject("config").getJSONObject("user");
        assertEquals("a@b.it u1", user.getString("email") + " " + user.getString("user_id"));

        // With an unreachable URL, the update ends in onFailure.
        SharedPrefUtils.setServerUrl("http://127.0.0.1:1/", app);
        AtomicReference<String> failed = new AtomicReference<>();
        manager.updateUser(app, new JSONObject().put("user_id", "u2"), callback(failed));
        waitFor(() -> failed.get() != null);
        assertTrue(failed.get().startsWith("failed:"));
    }

    /**
     * Records "ok:" or "failed:" followed by the text; the tests wait for the reference to become
     * non-null.
     */
    private static XPCallbackHandler callback(AtomicReference<String> result) {
        return new XPCallbackHandler() {
            public void onSuccess(String response) { result.set("ok:" + response); }
            public void onFailure(String errorDetail) { result.set("failed:" + errorDetail); }
        };
    }

    @Test
    public void statisticsAreSentOnlyOnceRegistered() throws Exception {
        Map<Long, String> stats = new HashMap<>();
        stats.put(1000L, "cpu 3%");
        AtomicReference<Integer> status = new AtomicReference<>();
        Callback callback = new Callback() {
            public void onFailure(Call call, IOException e) { status.set(-1); }
            public void onResponse(Call call, Response response) { status.set(response.code()); response.close(); }
        };
        // This call comes before restore, and the server ends with exactly one hitDevStatistics,
        // which is from the registered call.
        ConnectionManager.getInstance().sendStatistics(app, stats, callback);
        ConnectionManager manager = connectionManager();
        manager.sendStatistics(app, stats, callback);
        waitFor(() -> status.get() != null);

        assertEquals(200, (int) status.get());
        assertEquals(1, server.received("hitDevStatistics").size());
        // The long key 1000 appears in the JSON as the string "1000".
        assertEquals("cpu 3%", server.received("hitDevStatistics").get(0).getJSONObject("statistics").getString("1000"));
    }
}
