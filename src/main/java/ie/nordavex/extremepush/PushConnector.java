package ie.nordavex.extremepush;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import ie.nordavex.extremepush.api.model.Message;
import ie.nordavex.extremepush.location.GeoServiceController;
import ie.nordavex.extremepush.network.ConnectionManager;
import ie.nordavex.extremepush.network.HitStrategy;
import ie.nordavex.extremepush.network.security.SecurePushCredentials;
import ie.nordavex.extremepush.util.ApplicationStateObserver;
import ie.nordavex.extremepush.util.LogEventsUtils;
import ie.nordavex.extremepush.util.SharedPrefUtils;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * The SDK's entry point. Builder.restore(context) starts it once per process; the connector then
 * follows the app's activities (foreground flag, current activity) and reports message events.
 */
public class PushConnector implements ApplicationStateObserver.ApplicationStateListener {
    /**
     * Used as the log tag and passed to init; renaming it changes both.
     */
    private static final String TAG = "PushConnector";

    private static final int TAG_LIMIT = 10;
    private static final int IMPRESSION_LIMIT = 10;

    /**
     * Non-null marks the SDK as started: restore checks it and returns at once.
     */
    public static PushConnector mPushConnector;
    /**
     * Set only by restore, and always with the application context. Before that it is null, so
     * pushOpened and generateCredentials need restore to have run.
     */
    public static WeakReference<Context> appContextHolder;
    /**
     * In-app broadcasts sent while no receiver may have been listening.
     */
    public static List<Intent> responseMessagesUnhandled = new ArrayList<>();

    /**
     * The activity last resumed.
     */
    public WeakReference<Activity> mActivityHolder = new WeakReference<>(null);

    private PushConnector() {
    }

    public static void postInEventBus(Object event) {
        EventBus.getDefault().post(event);
    }

    /**
     * Only the credential's name is logged; the value never goes to the log.
     */
    public void credentialUpdated(String name, String value) {
        LogEventsUtils.sendLogTextMessage(TAG, "Credential updated: " + name);
    }

    /**
     * Native in-app messages are for the app to show: they go out on the event bus.
     */
    public void nativeInappReceived(Message message) {
        LogEventsUtils.sendLogTextMessage(TAG, "Native in-app message " + message.id);
        postInEventBus(message);
    }

    /**
     * Reports what happened to a message: "present" as delivered, "open" as opened, any other
     * action as a click on that button. type "inbox" marks messages from the inbox.
     */
    public void pushOpened(String type, Message message, String action, JSONObject messageContext) {
        // Throws a NullPointerException if restore has not run, since appContextHolder is still
        // null then.
        Context context = appContextHolder.get();
        boolean isInbox = "inbox".equals(type);
        if ("present".equals(action)) {
            ConnectionManager.getInstance().actionDelivered(context, message.id, messageContext);
        } else if ("open".equals(action)) {
            ConnectionManager.getInstance().hitOpenAction(context, message.id, null, 1, null, messageContext, isInbox);
        } else {
            ConnectionManager.getInstance().hitAction(context, message.id, action, 1, null, messageContext, isInbox);
        }
    }

    /**
     * A new RSA key pair for encrypted pushes; its public key goes to the server with the next
     * device update.
     */
    public void generateCredentials() {
        SecurePushCredentials.generateCredentials(appContextHolder.get());
    }

    /**
     * The activity was recreated (configuration change): it is the current activity now.
     */
    public void onRotation(Activity activity) {
        mActivityHolder = new WeakReference<>(activity);
    }

    @Override
    public void onApplicationStart(Activity activity) {
        LogEventsUtils.sendLogTextMessage(TAG, "Application started");
    }

    @Override
    public void onApplicationForeground(Activity activity) {
        SharedPrefUtils.setActivityVisible(true, activity);
    }

    @Override
    public void onApplicationBackground(Activity activity) {
        SharedPrefUtils.setActivityVisible(false, activity);
    }

    @Override
    public void onApplicationStop(Activity activity) {
        LogEventsUtils.sendLogTextMessage(TAG, "Application stopped");
    }

    /**
     * Create, start, stop and destroy go to ApplicationStateObserver. Resume only updates
     * mActivityHolder, and pause and save state do nothing.
     */
    private final Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            ApplicationStateObserver.getInstance().onCreate(activity);
        }

        @Override
        public void onActivityStarted(Activity activity) {
            ApplicationStateObserver.getInstance().onStart(activity);
        }

        @Override
        public void onActivityResumed(Activity activity) {
            // Paused leaves the holder as it is, so between a pause and the next resume it names
            // an activity no longer in front.
            mActivityHolder = new WeakReference<>(activity);
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
            ApplicationStateObserver.getInstance().onStop(activity);
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            ApplicationStateObserver.getInstance().onDestroy(activity);
        }
    };

    public static class Builder {

        /**
         * Starts the SDK with the stored settings, once: logging, the connection manager (REST
         * client, token worker, registration when there is no server device id), the activity
         * lifecycle feed, and location monitoring when geo is enabled. Later calls do nothing.
         */
        public static void restore(Context context) {
            // A null context starts nothing and sets nothing, so a later call with a real context
            // can still start the SDK.
            if (mPushConnector != null || context == null) {
                return;
            }
            // Only the application context is kept, so the static fields never hold an activity or
            // service.
            Context appContext = context.getApplicationContext();
            // Set before the init steps, so any restore call made while they run returns at once.
            mPushConnector = new PushConnector();
            appContextHolder = new WeakReference<>(appContext);
            LogEventsUtils.init(appContext);
            // With SINGLE strategies HitStrategyFactory ignores the limits; TAG_LIMIT and
            // IMPRESSION_LIMIT only count for BUNDLE.
            ConnectionManager.getInstance().init(appContext, HitStrategy.Type.SINGLE, HitStrategy.Type.SINGLE,
                    null, TAG_LIMIT, IMPRESSION_LIMIT);
            ApplicationStateObserver.getInstance().addListener(mPushConnector);
            // Without an Application no lifecycle callbacks are registered. mActivityHolder then
            // changes only through onRotation, and the observer gets no activity events.
            if (appContext instanceof Application) {
                ((Application) appContext).registerActivityLifecycleCallbacks(mPushConnector.lifecycleCallbacks);
            }
            // Geo monitoring starts only if the stored setting is on; restore never stops it.
            if (SharedPrefUtils.getGeoEnabled(appContext)) {
                GeoServiceController.startService(appContext);
            }
        }
    }
}
