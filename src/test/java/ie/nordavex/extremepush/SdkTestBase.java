/*
 * Gives Robolectric tests a running SDK pointed at a local PushServer stub, and clears the SDK's
 * static state both before and after each test. startServer does the following in order: it resets
 * statics, installs the fake Android keystore, sets a fixed ANDROID_ID, installs a fresh
 * WorkManager, starts the server, and writes the server's URL and an app key into the SDK
 * preferences. Subclasses then call restore to boot the SDK. waitFor polls a condition while
 * idling the main looper, so callbacks posted there run in between background work. resetSdk stops
 * the server and clears the WorkManager and Firebase singletons before resetting statics again.
 */
package ie.nordavex.extremepush;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.Settings;

import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.google.firebase.FirebaseApp;

import ie.nordavex.extremepush.network.ConnectionManager;
import ie.nordavex.extremepush.stubs.PushServer;
import ie.nordavex.extremepush.util.ApplicationStateObserver;
import ie.nordavex.extremepush.util.LogEventsUtils;
import ie.nordavex.extremepush.util.SavedConfiguration;
import it.privodex.stubs.FakeAndroidKeyStore;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/** The SDK against a fresh PushServer; resets the SDK's singletons afterwards. */
public abstract class SdkTestBase {
    protected Application app;
    protected PushServer server;

    @Before
    public void startServer() throws Exception {
        resetStatics();
        // The fake keystore is in place before the SDK starts, because SavedConfiguration keeps
        // its values encrypted.
        FakeAndroidKeyStore.install();
        app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "android-id-1");
        useWorkManager(new Configuration.Builder().build());
        server = PushServer.start();
        // commit writes synchronously, so the URL and key are stored before restore reads them.
        prefs().edit().putString("ServerUrl", server.url()).putString("AppKey", "test-key").commit();
    }

    /** A fresh WorkManager per test (initialize would keep the first one of the JVM). */
    protected void useWorkManager(Configuration configuration) {
        // setDelegate replaces the process-wide instance that WorkManagerImpl.getInstance returns;
        // the task executor wraps the configuration's own executor.
        WorkManagerImpl.setDelegate(new WorkManagerImpl(app, configuration,
                new WorkManagerTaskExecutor(configuration.getTaskExecutor())));
    }

    protected SharedPreferences prefs() {
        return app.getSharedPreferences("ie.nordavex.extremepush.prefs", Context.MODE_PRIVATE);
    }

    /** Starts the SDK and waits for its registration. */
    protected void restore() {
        PushConnector.Builder.restore(app);
        // Blocks until ConnectionManager reports registration with the stub server, or fails
        // through waitFor.
        waitFor(() -> ConnectionManager.getInstance().getRegistered());
    }

    /**
     * Each pass idles the main looper and then sleeps 20 ms, for at most 300 passes (about 6 s of
     * sleep). The condition is checked once more after the loop, so a condition met on the last
     * pass still succeeds. An interrupt is turned into an AssertionError.
     */
    public static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("condition not met in time");
        }
    }

    @After
    public void resetSdk() throws Exception {
        server.shutdown();
        // The work database is closed while the delegate still points at this test's instance.
        WorkManagerImpl.getInstance().getWorkDatabase().close();
        WorkManagerImpl.setDelegate(null);
        FirebaseApp.clearInstancesForTest();
        resetStatics();
    }

    /** Also before each test: another test may have left them set. */
    private static void resetStatics() throws Exception {
        PushConnector.mPushConnector = null;
        PushConnector.responseMessagesUnhandled.clear();
        // setStatic hands back the old singleton, so its HandlerThread can be stopped and does not
        // keep running into the next test.
        ConnectionManager connectionManager = (ConnectionManager) setStatic(ConnectionManager.class, "mInstance", null);
        if (connectionManager != null) {
            Field thread = ConnectionManager.class.getDeclaredField("mThread");
            thread.setAccessible(true);
            ((HandlerThread) thread.get(connectionManager)).quitSafely();
        }
        setStatic(SavedConfiguration.class, "mPrefs", null);
        setStatic(ApplicationStateObserver.class, "instance", null);
        Class<?> bundleMemory = Class.forName("ie.nordavex.extremepush.network.BundleMemory");
        // Clears both bundle flags, so a flag still set by an earlier test cannot hold back the
        // next release.
        setStatic(bundleMemory, "tLock", false);
        setStatic(bundleMemory, "iLock", false);
        LogEventsUtils.init(null);
    }

    /**
     * Sets a static field through reflection, including private ones, and returns the previous
     * value so the caller can clean up whatever it held.
     */
    private static Object setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        Object old = field.get(null);
        field.set(null, value);
        return old;
    }
}
