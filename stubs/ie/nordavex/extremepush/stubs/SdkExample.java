/*
 * The README's SDK example (not a test: run it with -Dtest=SdkExample): restores the push SDK
 * against the PushServer stand-in, sends a tag, an impression, an event, a device update and a
 * user update, and prints what the server received.
 */
package ie.nordavex.extremepush.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import ie.nordavex.extremepush.PushConnector;
import ie.nordavex.extremepush.network.ConnectionManager;
import ie.nordavex.extremepush.util.XPCallbackHandler;
import it.privodex.stubs.FakeAndroidKeyStore;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class SdkExample {
    private static final String[] METHODS = {"registerOnServer", "hitDeviceConfig", "hitTag", "hitImpression",
            "hitEvent", "hitDeviceUpdate", "hitUpdateUser"};
    private PushServer server;

    @Test
    public void run() throws Exception {
        FakeAndroidKeyStore.install();
        Application app = RuntimeEnvironment.getApplication();
        WorkManager.initialize(app, new Configuration.Builder().build());
        server = PushServer.start();
        app.getSharedPreferences("ie.nordavex.extremepush.prefs", Context.MODE_PRIVATE).edit()
                .putString("ServerUrl", server.url()).putString("AppKey", "example-app-key").commit();

        PushConnector.Builder.restore(app);
        waitFor(() -> ConnectionManager.getInstance().getRegistered());

        ConnectionManager connectionManager = ConnectionManager.getInstance();
        connectionManager.hitTag("example_tag");
        connectionManager.hitImpression("example_impression");
        connectionManager.hitEvent("purchase", "action", "42");
        connectionManager.updateDevice(app);
        connectionManager.updateUser(app, new JSONObject().put("user_id", "example-user"), new XPCallbackHandler() {
            @Override
            public void onSuccess(String response) {
                System.out.println("updateUser answered: " + response);
            }

            @Override
            public void onFailure(String errorDetail) {
                System.out.println("updateUser failed: " + errorDetail);
            }
        });
        waitFor(() -> {
            for (String method : METHODS) {
                if (server.received(method).isEmpty()) {
                    return false;
                }
            }
            return true;
        });

        System.out.println("Push server at " + server.url() + " received:");
        for (String method : METHODS) {
            for (JSONObject body : server.received(method)) {
                System.out.println("  " + method + " " + body);
            }
        }
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("the push server did not receive everything in time");
        }
    }

    @After
    public void tearDown() throws Exception {
        if (server != null) {
            server.shutdown();
        }
        PushConnector.mPushConnector = null;
        WorkManagerImpl.setDelegate(null);
    }
}
