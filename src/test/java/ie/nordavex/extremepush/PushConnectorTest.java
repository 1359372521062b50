/*
 * Covers PushConnector's start-up against the test server: one registration even when restore runs
 * twice or on another looper thread, early calls sent with the new device id, and an unknown
 * device registering again and repeating its call. It also checks the foreground flag and
 * lifecycle listeners driven by activities, the FCM token reaching the server, and the stored push
 * key pair. Each test polls with waitFor for the server requests it needs.
 */
package ie.nordavex.extremepush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Base64;

import androidx.work.Configuration;

import com.google.firebase.FirebaseApp;

import ie.nordavex.extremepush.network.ConnectionManager;
import ie.nordavex.extremepush.network.security.SecurePushCredentials;
import ie.nordavex.extremepush.util.ApplicationStateObserver;
import ie.nordavex.extremepush.util.SavedConfiguration;
import ie.nordavex.extremepush.util.SharedPrefUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class PushConnectorTest extends SdkTestBase {

    @Test
    public void restoreRegistersOnceAndSendsQueuedWorkAfterRegistration() throws Exception {
        PushConnector.Builder.restore(app);
        PushConnector connector = PushConnector.mPushConnector;
        // Called right after the first restore without waiting, yet it must reach the server with
        // the device id registration gives.
        ConnectionManager.getInstance().hitTag("early");
        // A second restore keeps the same PushConnector and does not register again.
        PushConnector.Builder.restore(app);
        waitFor(() -> !server.received("hitTag").isEmpty() && !server.received("hitDeviceConfig").isEmpty());

        String deviceId = SharedPrefUtils.getServerDeviceId(app);
        assertSame(connector, PushConnector.mPushConnector);
        assertEquals(1, server.received("registerOnServer").size());
        assertEquals("test-key", server.received("registerOnServer").get(0).getString("appkey"));
        assertEquals(deviceId, server.received("hitTag").get(0).getString("device_id"));
        assertEquals(deviceId, server.received("hitDeviceConfig").get(0).getString("device_id"));
        assertEquals(Build.VERSION.RELEASE, SavedConfiguration.getSavedDeviceOS(app));
        JSONObject registration = server.received("registerOnServer").get(0);
        // Registration sends the OS release and the default locale's language.
        assertEquals(Build.VERSION.RELEASE + " " + Locale.getDefault().getLanguage(),
                registration.getString("device_os") + " " + registration.getString("language"));

        ConnectionManager.getInstance().updateDevice(app);
        waitFor(() -> !server.received("hitDeviceUpdate").isEmpty());
        JSONObject fields = server.received("hitDeviceUpdate").get(0).getJSONObject("fields");
        // An update right after registration, which saved the OS in SavedConfiguration, sends
        // neither device_os nor language.
        assertFalse(fields.has("device_os") || fields.has("language"));
    }

    @Test
    public void restoreOnAThreadWithItsOwnLooperRegisters() {
        HandlerThread thread = new HandlerThread("app-thread");
        thread.start();
        // restore runs on a thread with its own looper instead of the main one, and registration
        // still happens once.
        new Handler(thread.getLooper()).post(() -> PushConnector.Builder.restore(app));
        waitFor(() -> !server.received("hitDeviceConfig").isEmpty());
        // quitSafely lets messages already queued on that thread finish before it stops.
        thread.quitSafely();

        assertEquals(1, server.received("registerOnServer").size());
    }

    @Test
    public void unknownDeviceRegistersAgainAndRepeatsTheCall() throws Exception {
        restore();
        waitFor(() -> !server.received("hitDeviceConfig").isEmpty());
        String oldId = SharedPrefUtils.getServerDeviceId(app);
        // The server drops its known devices, so the next call finds this device unknown.
        server.forgetDevices();
        ConnectionManager.getInstance().hitTag("after");
        waitFor(() -> server.received("hitTag").size() == 2);

        String newId = SharedPrefUtils.getServerDeviceId(app);
        assertFalse(newId.equals(oldId));
        // The tag call went out twice, first with the old id and then, after a second
        // registration, with the new one.
        assertEquals(2, server.received("registerOnServer").size());
        assertEquals(oldId, server.received("hitTag").get(0).getString("device_id"));
        assertEquals(newId, server.received("hitTag").get(1).getString("device_id"));
        assertEquals("after", server.received("hitTag").get(1).getString("tag"));
    }

    @Test
    public void activityLifecycleDrivesForegroundFlagAndListeners() {
        restore();
        List<String> events = new ArrayList<>();
        ApplicationStateObserver.getInstance().addListener(new ApplicationStateObserver.ApplicationStateListener() {
            public void onApplicationStart(Activity a) { events.add("start"); }
            public void onApplicationForeground(Activity a) { events.add("foreground"); }
            public void onApplicationBackground(Activity a) { events.add("background"); }
            public void onApplicationStop(Activity a) { events.add("stop"); }
        });
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        assertTrue(SharedPrefUtils.getActivityVisible(app));
        ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).setup();
        // The holder follows the most recently set up activity.
        assertSame(second.get(), PushConnector.mPushConnector.mActivityHolder.get());
        first.pause().stop().destroy();
        // Destroying the first activity while the second is shown keeps the flag true; it turns
        // false only once the second stops.
        assertTrue(SharedPrefUtils.getActivityVisible(app));
        second.pause().stop();
        assertFalse(SharedPrefUtils.getActivityVisible(app));
        second.destroy();
        // Two activities still give one start, foreground, background and stop, in that order,
        // since the listeners follow the whole app.
        assertEquals(List.of("start", "foreground", "background", "stop"), events);
    }

    @Test
    public void tokenWorkerStoresTheFcmTokenAndSendsItWithADeviceUpdate() throws Exception {
        useWorkManager(new Configuration.Builder().setDefaultProcessName(app.getPackageName()).build());
        FirebaseApp.initializeApp(app);
        // FCM's own token cache, so the token is there without Google's servers
        String appVersion = String.valueOf(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode);
        // The cached entry carries the installed versionCode and the current time next to the
        // token.
        app.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE).edit()
                .putString("|T|123456789012|*", new JSONObject().put("token", "fcm-token-1")
                        .put("appVersion", appVersion).put("timestamp", System.currentTimeMillis()).toString())
                .commit();
        restore();
        waitFor(() -> !server.received("hitDeviceUpdate").isEmpty());

        // The cached token is stored as the registration id and sent as fields.token in a device
        // update.
        assertEquals("fcm-token-1", SharedPrefUtils.getRegistrationId(app));
        assertEquals("fcm-token-1", server.received("hitDeviceUpdate").get(0).getJSONObject("fields").getString("token"));
    }

    @Test
    public void undecryptablePushMakesNewCredentialsThatReachTheServerAndDecrypt() throws Exception {
        restore();
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // A fresh 1024-bit key that did not encrypt the data below.
        generator.initialize(1024);
        String otherKey = Base64.encodeToString(generator.genKeyPair().getPrivate().getEncoded(), Base64.DEFAULT);
        String garbage = Base64.encodeToString(new byte[128], Base64.DEFAULT);
        // decryptRSA gives an empty result instead of throwing when the key does not fit.
        assertEquals("", SecurePushCredentials.decryptRSA(garbage, otherKey));

        String publicKey = prefs().getString("PushRSAPublic", "");
        String privateKey = prefs().getString("PushRSAPrivate", "");
        // The key pair is read from the preferences first; the device update must then carry that
        // same public key as push_keys.
        waitFor(() -> !server.received("hitDeviceUpdate").isEmpty());
        assertEquals(publicKey, server.received("hitDeviceUpdate").get(0).getJSONObject("fields").getString("push_keys"));

        Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPWITHSHA-1ANDMGF1PADDING");
        rsa.init(Cipher.ENCRYPT_MODE, SecurePushCredentials.getPublicKey(publicKey));
        String sealed = Base64.encodeToString(rsa.doFinal("push secret".getBytes()), Base64.DEFAULT);
        // Encrypting with the stored public key using OAEP with SHA-1 and decrypting with the
        // stored private key proves the two halves match and fit decryptRSA's scheme.
        assertEquals("push secret", SecurePushCredentials.decryptRSA(sealed, privateKey));

        Cipher aes = Cipher.getInstance("AES/ECB/PKCS5Padding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("0123456789abcdef".getBytes(), "AES"));
        String aesSealed = Base64.encodeToString(aes.doFinal("payload".getBytes()), Base64.DEFAULT);
        // decryptAES takes a 16-character key as raw bytes and reads AES in ECB mode with PKCS5
        // padding.
        assertEquals("payload", SecurePushCredentials.decryptAES(aesSealed, "0123456789abcdef"));
    }
}
