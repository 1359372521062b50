/*
 * Runs the SDK's network requests one at a time on a single background HandlerThread. Request
 * methods wrap each call in a TaskObject subclass, offer it to a blocking queue and post a
 * runnable that drains the queue while the device counts as registered. Each task holds its
 * Context weakly. When run, it passes its data to XtremeRestClient or to an FCM upstream sender,
 * with a response handler wrapped in UnauthorizedHandler. Tags and impressions first go through
 * configurable hit strategies, and the bundle tasks put failed items back into them. Device
 * updates wait in a second queue that is released one entry at a time under the updateOngoing
 * flag; init must run first because it sets the application context and both strategies.
 */
package ie.nordavex.extremepush.network;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import ie.nordavex.extremepush.PushConnector;
import ie.nordavex.extremepush.api.model.ImpressionItem;
import ie.nordavex.extremepush.api.model.TagItem;
import ie.nordavex.extremepush.beacons.BeaconData;
import ie.nordavex.extremepush.google.FCMSender;
import ie.nordavex.extremepush.location.CoarseLocationProvider;
import ie.nordavex.extremepush.util.FingerPrintManager;
import ie.nordavex.extremepush.util.LogEventsUtils;
import ie.nordavex.extremepush.util.MonitoringUtils;
import ie.nordavex.extremepush.util.SharedPrefUtils;
import ie.nordavex.extremepush.util.TokenWorkManager;
import ie.nordavex.extremepush.util.XPCallbackHandler;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.Callback;

import org.json.JSONObject;

/**
 * Process-wide singleton: almost every request method feeds the same FIFO queue, so tasks start
 * one at a time in the order they were offered; sendStatistics is the exception.
 */
public class ConnectionManager {

    private static final String TAG = "ConnectionManager";

    /**
     * Created lazily by getInstance; the drain runnable always works against this instance through
     * getInstance().
     */
    private static ConnectionManager mInstance;

    /**
     * Gate for the drain loop. It starts true, so queued tasks run unless init finds no server
     * device id and clears it. While false, tasks stay in mQueue until setRegistered is called
     * with true.
     */
    private boolean mRegistered = true;

    /**
     * Pending tasks in FIFO order, assigned in getInstance right after construction; any caller
     * thread can offer to it, but only mRunnable on mThread takes from it.
     */
    private BlockingQueue<TaskObject> mQueue;

    /**
     * Background thread with its own Looper, started in the constructor and not stopped anywhere
     * here, so every posted drain runs on it.
     */
    private final HandlerThread mThread;

    /**
     * Application context captured by init; stays null until init runs with a non-null context,
     * and the single hit and bundle tasks are built with it.
     */
    private Context appContext;

    /**
     * Batching policies chosen in init or the setters; hitTag, hitImpression and the release
     * methods delegate to them, and the bundle tasks save failed items back into them.
     */
    private HitStrategy<ImpressionItem> impressionStrategy;
    private HitStrategy<TagItem> tagStrategy;

    /**
     * Set when a device update is moved into mQueue. Cleared when an UpdateTask or
     * DeviceConfigTask finds nothing to send, or when setUpdateOngoing(false) is called. It is
     * volatile because caller threads and mThread both read and write it.
     */
    private volatile boolean updateOngoing = false;

    /**
     * Device updates waiting their turn; only processDUpdateQueue moves them into mQueue, one per
     * call.
     */
    private ArrayDeque<TaskObject> deviceUpdateQueue = new ArrayDeque<>();

    /**
     * Drains mQueue on mThread, running each doTask in turn until the queue is empty or
     * mRegistered turns false; extra posts of this runnable end at once when the queue is already
     * empty.
     */
    private final Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            // The registration flag is checked again before every task, so clearing it stops the
            // drain after the current task and leaves the rest queued.
            while (getInstance().mQueue.isEmpty() == false && mRegistered == true) {
                try {
                    // take() is reached only after isEmpty() returned false on this single
                    // consumer thread; an interrupt is logged and the loop then checks both
                    // conditions again.
                    getInstance().mQueue.take().doTask();
                } catch (InterruptedException e) {
                    LogEventsUtils.sendLogTextMessage(TAG, "Error retrieving task in mQueue");
                }
            }
        }
    };

    /**
     * Private, so instances come only from getInstance; the thread is started here so its Looper
     * is available when processPendingRequests asks for it.
     */
    private ConnectionManager() {
        mThread = new HandlerThread("apiHandlerThread");
        mThread.start();
    }

    /**
     * Returns the single instance, creating it and its empty queue on the first call; later calls
     * return the same object.
     */
    public static ConnectionManager getInstance() {
        if (mInstance == null) {
            mInstance = new ConnectionManager();
            // The queue is assigned after construction, so the constructor itself never touches
            // mQueue.
            mInstance.mQueue = new LinkedBlockingQueue<>();
        }

        return mInstance;
    }

    /**
     * Sets up the manager in a fixed order: strategies, the stored FCM token check, the REST
     * client, the periodic token worker, server registration when no server device id is stored,
     * and a device config request. A null context leaves everything unset. Any exception is logged
     * and skips the remaining steps.
     */
    public void init(final Context context,
                     HitStrategy.Type tagStrategyType,
                     HitStrategy.Type impressionStrategyType,
                     Set dimensions,
                     int tagLimit,
                     int impressionLimit) {
        if (context == null) {
            return;
        }
        try {
            // Stores the application context rather than the one passed in; the single hit and
            // bundle tasks are later built with this one.
            appContext = context.getApplicationContext();

            tagStrategy = HitStrategyFactory.getTagStrategy(this, tagStrategyType, tagLimit);
            impressionStrategy = HitStrategyFactory.getImpressionStrategy(this, impressionStrategyType, impressionLimit);

            // Empty when no token is stored or the app version changed since it was stored; in
            // both cases the FCM registration below runs if GCM is enabled.
            String gcmId = getRegistrationId(appContext);
            XtremeRestClient.init(context, dimensions);

            LogEventsUtils.sendLogTextMessage(TAG, "GCM id:" + gcmId);

            // A new token is requested only when none is usable and the GCM setting is on;
            // otherwise the stored token stays in use.
            if (gcmId.isEmpty() && SharedPrefUtils.getGCMEnabled(appContext)) {
                registerFCM(appContext);
            }

            // TokenWorkManager runs every 28 days. With KEEP, existing work under the same unique
            // name is left as is and this request is dropped, so calling init again does not reset
            // the schedule.
            PeriodicWorkRequest req =
                    new PeriodicWorkRequest.Builder(TokenWorkManager.class, 28, TimeUnit.DAYS)
                            .build();
            WorkManager.getInstance(context).enqueueUniquePeriodicWork("XP_TOKEN_WORKER", ExistingPeriodicWorkPolicy.KEEP, req);

            // No stored server device id means the device is not registered with the server yet,
            // so the drain loop is paused before server registration is started.
            if (SharedPrefUtils.getServerDeviceId(context).isEmpty()) {
                // Because the flag is cleared first, the DeviceConfigTask queued at the end of
                // init stays in mQueue until setRegistered(true) is called.
                setRegistered(false);
                // Prepares a Looper for the calling thread when it has none yet, before the
                // registration handlers are created here.
                if (Looper.myLooper() == null) {
                    Looper.prepare();
                }
                // The server registration result goes to RegisterOnServerHandler, wrapped in
                // UnauthorizedHandler like the other requests here.
                UnauthorizedHandler unauthorizedHandler = new UnauthorizedHandler(appContext, new RegisterOnServerHandler(appContext));
                XtremeRestClient.registerOnServer(appContext, unauthorizedHandler);
            }

            // Queued on every init, registered or not; a null callback means no caller is notified
            // of the config result.
            retrieveDeviceConfig(appContext, null);
        } catch (Exception e) {
            LogEventsUtils.sendLogTextMessage(TAG, "Init failed with error " + e.getMessage());
        }

    }

    /**
     * Replaces the tag strategy outright; items held by the previous strategy are not moved to the
     * new one here.
     */
    public void setTagStrategy(HitStrategy.Type tagStrategyType, int tagLimit) {
        tagStrategy = HitStrategyFactory.getTagStrategy(this, tagStrategyType, tagLimit);
    }

    /**
     * Replaces the impression strategy the same way; items held by the old one are not carried
     * over here.
     */
    public void setImpressionStrategy(HitStrategy.Type impressionStrategyType, int impressionLimit) {
        impressionStrategy = HitStrategyFactory.getImpressionStrategy(this, impressionStrategyType, impressionLimit);
    }

    /**
     * Returns the stored FCM token, or an empty string when a new one must be fetched.
     */
    private String getRegistrationId(Context context) {
        String registrationId = SharedPrefUtils.getRegistrationId(context);

        // No stored token: return empty without touching the stored version.
        if (registrationId.isEmpty()) {
            LogEventsUtils.sendLogTextMessage(TAG, "Registration not found.");
            return "";
        }

        // If the app version changed, the stored id is treated as missing
        int registeredVersion = SharedPrefUtils.getRegisteredVersion(context);
        int currentVersion = getAppVersion(context);

        if (registeredVersion != currentVersion) {
            // Stores the new version before returning empty, so a later call with the same version
            // returns whatever token is stored by then. Example: stored 5, current 6 gives empty
            // now; on the next launch 6 matches 6.
            SharedPrefUtils.setRegisteredVersion(context, currentVersion);
            LogEventsUtils.sendLogTextMessage(TAG, "App version changed.");
            return "";
        }

        return registrationId;
    }

    /**
     * Reads versionCode from the package manager. It returns Integer.MIN_VALUE when the lookup
     * fails, which getRegistrationId sees as a version change unless that same value was stored
     * before.
     */
    private int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            LogEventsUtils.sendLogErrorMessage(TAG, "Could not get package name", e);
            return Integer.MIN_VALUE;
        }
    }

    /**
     * Initializes Firebase and asks for the messaging token asynchronously; the listener runs
     * later, after init has returned.
     */
    private void registerFCM(final Context appContext) {
        FirebaseApp.initializeApp(appContext);

        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        // A failed token fetch is dropped here with no log and no retry.
                        if (!task.isSuccessful()) {
                            return;
                        }

                        String token = task.getResult();
                        // Only a non-empty token is passed on: the push connector is told first if
                        // it exists, then the token is stored and a device update is queued.
                        if (!TextUtils.isEmpty(token)) {
                            if (PushConnector.mPushConnector != null) {
                                PushConnector.mPushConnector.credentialUpdated("deviceToken", token);
                            }
                            SharedPrefUtils.setRegistrationId(token, appContext);
                            getInstance().updateDevice(appContext);
                        }
                    }
                });
    }

    public boolean getRegistered() {
        return mRegistered;
    }

    /**
     * Changing the flag also posts a drain. Setting it to true runs whatever queued up while it
     * was false; setting it to false posts a drain that stops before any task.
     */
    public void setRegistered(boolean registered) {
        mRegistered = registered;
        processPendingRequests();
    }

    /**
     * Posts mRunnable to mThread through a new Handler on each call; in the null-Looper branch the
     * tasks stay queued and only a log line is written.
     */
    public void processPendingRequests() {
        if (mThread.getLooper() == null) {
            LogEventsUtils.sendLogTextMessage(TAG, "processPendingRequests - Looper null");
        } else {
            Handler handler = new Handler(mThread.getLooper());
            handler.post(mRunnable);
        }
    }

    /**
     * Package-private; queues one impression string as its own request, using the application
     * context from init.
     */
    void sendHitImpression(String impressionString) {
        mQueue.offer(new HitImpressionTask(appContext, impressionString));
        processPendingRequests();
    }

    /**
     * Package-private; queues one tag string as its own request, using the application context
     * from init.
     */
    void sendHitTag(String tagString) {
        mQueue.offer(new HitTagTask(appContext, tagString));
        processPendingRequests();
    }

    /**
     * Queues a list of tags as one TagBundleTask; that same list is put back into the tag strategy
     * if the request fails or times out.
     */
    void sendTagsBundle(List<TagItem> tags) {
        mQueue.offer(new TagBundleTask(appContext, tags));
        processPendingRequests();
    }

    /**
     * Queues a list of impressions as one ImpressionBundleTask; that list goes back into the
     * impression strategy if the request fails.
     */
    void sendImpresssionsBundle(List<ImpressionItem> impressions) {
        mQueue.offer(new ImpressionBundleTask(appContext, impressions));
        processPendingRequests();
    }

    public Context getContext() {
        return appContext;
    }

    /**
     * Delegates to the tag strategy's releaseElements; init or setTagStrategy must have run first,
     * since tagStrategy starts null.
     */
    public void releaseTags() {
        tagStrategy.releaseElements();
    }

    /**
     * Delegates to the impression strategy's releaseElements; needs init or setImpressionStrategy
     * first, for the same reason.
     */
    public void releaseImpressions() {
        impressionStrategy.releaseElements();
    }

    /**
     * Tags are not sent from here; they go to the tag strategy, which was built with this manager.
     */
    public void hitTag(String tag) {
        tagStrategy.saveElement(tag);
    }

    public void hitTag(String tag, String value) {
        tagStrategy.saveElement(tag, value);
    }

    /**
     * Impressions are not sent from here; they go to the impression strategy, which was built with
     * this manager.
     */
    public void hitImpression(String message) {
        impressionStrategy.saveElement(message);
    }

    public void hitImpression(String message, String value) {
        impressionStrategy.saveElement(message, value);
    }

    /**
     * Events skip the strategies and are queued directly as single requests.
     */
    public void hitEvent(String eventName, String eventType, String value) {
        mQueue.offer(new HitEventTask(appContext, eventName, eventType, value));
        processPendingRequests();
    }

    /**
     * Same as hitEvent, but with a map of values passed through unchanged to the task.
     */
    public void hitEventMap(String eventName, String eventType, HashMap value) {
        mQueue.offer(new HitEventMapTask(appContext, eventName, eventType, value));
        processPendingRequests();

    }

    /**
     * Button-only action: click is passed as null, and the chain ends in the seven-argument
     * hitAction with no close value or message context.
     */
    public void hitAction(Context context, String actionId, String button, boolean isInbox) {
        hitAction(context, actionId, button, null, isInbox);
    }

    /**
     * Click-only action: button is passed as null.
     */
    public void hitAction(Context context, String actionId, Integer click, boolean isInbox) {
        hitAction(context, actionId, null, click, isInbox);
    }

    /**
     * Adds a null close value and a null message context before the final overload.
     */
    public void hitAction(Context context, String actionId, String button, Integer click, boolean isInbox) {
        hitAction(context, actionId, button, click, null, null, isInbox);
    }

    /**
     * All hitAction overloads end here. On this path open is always 0, while hitOpenAction fixes
     * click at 0 instead.
     */
    public void hitAction(Context context,
                          String actionId,
                          String button,
                          Integer click,
                          Integer close,
                          JSONObject message_context,
                          boolean isInbox) {
        mQueue.offer(new HitActionTask(context, actionId, button, click, close, 0, message_context, isInbox));
        processPendingRequests();
    }

    /**
     * Open variant of hitAction: the task gets click 0 and the given open value, in
     * HitActionTask's click, close, open argument order.
     */
    public void hitOpenAction(Context context,
                              String actionId,
                              String button,
                              Integer open,
                              Integer close,
                              JSONObject message_context,
                              boolean isInbox) {
        mQueue.offer(new HitActionTask(context, actionId, button, 0, close, open, message_context, isInbox));
        processPendingRequests();
    }

    /**
     * The Activity is held only weakly and also serves as the task's context, so if it is
     * collected before the task runs, no delete request is made.
     */
    public void deleteInboxMessage(Activity context, String actionId) {
        mQueue.offer(new DeleteInboxMessageTask(new WeakReference<>(context), actionId));
        processPendingRequests();
    }

    public void actionDelivered(Context context, String actionId, JSONObject message_context) {
        mQueue.offer(new ActionDeliveredTask(context, actionId, message_context));
        processPendingRequests();
    }

    /**
     * The caller's campaignId is stored as the task's mActionId and messageType as its
     * mCampaignId; both reach actionDeliveredCustomEndpoint in that order.
     */
    public void actionDeliveredCustomEndpoint(Context context, String campaignId, String messageType) {
        mQueue.offer(new ActionDeliveredCustomEndpointTask(context, campaignId, messageType));
        processPendingRequests();
    }

    public void actionRedeem(Context context, String actionId) {
        mQueue.offer(new ActionRedeemTask(context, actionId));
        processPendingRequests();
    }

    /**
     * A null location is allowed; the task fills it in from the last known coarse location when it
     * runs.
     */
    public void hitLocation(Context context, String action, Location location) {
        mQueue.offer(new HitLocationTask(context, action, location));
        processPendingRequests();
    }

    public void exitLocation(Context context, String action, Location location) {
        mQueue.offer(new ExitLocationTask(context, action, location));
        processPendingRequests();
    }

    /**
     * incoming is stored as the task's timestamp and used only on the REST path.
     */
    public void hitBeacon(Context context, BeaconData beacon, long incoming) {
        mQueue.offer(new HitBeaconTask(context, beacon, incoming));
        processPendingRequests();
    }

    public void exitBeacon(Context context, BeaconData beacon, long incoming) {
        mQueue.offer(new ExitBeaconTask(context, beacon, incoming));
        processPendingRequests();
    }

    /**
     * Paging values stay ints here and become strings only when the task runs.
     */
    public void getPushlist(Context context, int offset, int limit, int readFlag) {
        mQueue.offer(new GetPushlistTask(context, offset, limit, readFlag));
        processPendingRequests();

    }

    public void getInbox(Context context) {
        mQueue.offer(new GetInboxTask(context));
        processPendingRequests();
    }

    /**
     * The Activity reference stays weak all the way through the task to its badge response
     * handler.
     */
    public void getInboxBadge(Context context, WeakReference<Activity> activity) {
        mQueue.offer(new GetInboxBadgeTask(context, activity));
        processPendingRequests();
    }

    public void getInboxList(Context context, int offset, int limit) {
        mQueue.offer(new GetInboxListTask(context, offset, limit));
        processPendingRequests();
    }

    /**
     * A null location makes the queued task do nothing, unlike hitLocation.
     */
    public void checkLocations(Context context, Location location) {
        mQueue.offer(new LocationCheckTask(context, location));
        processPendingRequests();
    }

    /**
     * Bypasses both the queue and the mRegistered gate. Without a stored server device id it calls
     * MonitoringUtils.forceReleaseLock and returns without invoking the handler; otherwise the
     * statistics call is made from the calling thread.
     */
    public void sendStatistics(Context context, Map<Long, String> statsList, Callback handler) {
        if (!isRegistered(context)) {
            MonitoringUtils.forceReleaseLock();
            return;
        }
        XtremeRestClient.hitDevStatistics(context, handler, statsList);
    }

    /**
     * Registration as stored in preferences, which is separate from the mRegistered flag that
     * gates the queue.
     */
    private boolean isRegistered(Context context) {
        return !SharedPrefUtils.getServerDeviceId(context).isEmpty();
    }

    /**
     * Synchronized with processDUpdateQueue so the size check and the deque stay consistent.
     * Example: two calls in a row. The first finds size 1 and no update running, so it is moved
     * into mQueue and updateOngoing becomes true. The second finds size 1 but an update running,
     * so it waits for the next processDUpdateQueue call.
     */
    public synchronized void updateDevice(Context context) {
        if (context == null) {
            return;
        }
        // Each call adds one task even when another is already waiting; entries are not merged.
        deviceUpdateQueue.offer(new UpdateTask(context.getApplicationContext()));
        if (deviceUpdateQueue.size() == 1 && !updateOngoing)
            processDUpdateQueue();
    }

    /**
     * Queued with the given context; unlike updateUser, a null context is not rejected here, and
     * the task then skips the request when it runs.
     */
    public void importUser(Context context, JSONObject jo, XPCallbackHandler callbackHandler) {
        mQueue.offer(new ImportUserTask(context, jo, callbackHandler));
        processPendingRequests();
    }

    /**
     * A null context returns before queuing, so the callback is never invoked.
     */
    public void updateUser(Context context, JSONObject jo, XPCallbackHandler callbackHandler) {
        if (context == null) {
            return;
        }
        mQueue.offer(new UpdateUserTask(context.getApplicationContext(), jo, callbackHandler));
        processPendingRequests();
    }

    /**
     * Queues a config request on the normal queue; when its context is gone, the task restarts the
     * device update queue.
     */
    public void retrieveDeviceConfig(Context context, XPCallbackHandler callback) {
        if (context == null) {
            return;
        }
        mQueue.offer(new DeviceConfigTask(context.getApplicationContext(), callback));
        processPendingRequests();
    }

    /**
     * Moves at most one waiting device update into mQueue, marks an update as running, then posts
     * a drain. It is called by updateDevice and by tasks that finish without a server call.
     */
    public synchronized void processDUpdateQueue() {
        try {
            if (deviceUpdateQueue.size() > 0) {
                // When mQueue is null, nothing is moved and the flag is not set; the update stays
                // in the deque.
                if (mQueue != null) {
                    updateOngoing = true;
                    mQueue.offer(deviceUpdateQueue.poll());
                }
                processPendingRequests();
            }
        } catch (NullPointerException e) {
            LogEventsUtils.sendLogTextMessage(TAG, "process update queue null");
            updateOngoing = false;
        }

    }


    /**
     * Base for queued work. It holds the context weakly so a pending task does not keep it alive,
     * and its default doTask does nothing. Each subclass skips its request when the context has
     * been collected.
     */
    private abstract class TaskObject {
        protected final WeakReference<Context> contextHolder;

        protected TaskObject(Context context) {
            this.contextHolder = new WeakReference<>(context);
        }

        public void doTask() {
        }
    }

    /**
     * One impression string sent on its own; a failure only produces a log line through
     * LogResponseHandler.
     */
    private class HitImpressionTask extends TaskObject {

        private final String mImpression;

        public HitImpressionTask(Context context, String impressionString) {
            super(context);
            mImpression = impressionString;
        }

        @Override
        public void doTask() {
            Context context = contextHolder.get();
            if (context == null) {
                return;
            }

            LogResponseHandler responseHandler = new LogResponseHandler(TAG, "HitImpression failed: ");
            XtremeRestClient.hitImpression(context, new UnauthorizedHandler(context, responseHandler), mImpression);
        }
    }

    /**
     * One tag string sent on its own; a failure only produces a log line through
     * LogResponseHandler.
     */
    private class HitTagTask extends TaskObject {

        private final String mTag;

        public HitTagTask(Context context, String tagString) {
            super(context);
            mTag = tagString;
        }

        @Override
        public void doTask() {
            Context context = contextHolder.get();
            if (context == null) {
                return;
            }

            LogResponseHandler responseHandler = new LogResponseHandler(TAG, "HitTag failed: ");
            XtremeRestClient.hitTag(context, new UnauthorizedHandler(context, responseHandler), mTag);

        }
    }

    /**
     * Sends a batch of tags and acts as its own response handler. Whichever of a response and the
     * timeout below comes first releases BundleMemory.tLock.
     */
    private class TagBundleTask extends TaskObject implements XPResponseHandler {

        /**
         * The list passed in by sendTagsBundle; it is saved back into tagStrategy on failure or
         * timeout.
         */
        private List<TagItem> tags;
        /**
         * Set by whichever of the timeout, onFailure or onSuccess comes first; all three check and
         * set it while holding this task's lock.
         */
        private Boolean requestFinished = false;
        /**
         * Cleared only by onFailure.
         */
        boolean success = true;

        public TagBundleTask(Context context, List<TagItem> tags) {
            super(context);
            this.tags = tags;
        }

        public void setRequestFinished(boolean requestFinished) {
            this.requestFinished = requestFinished;
        }


        @Override
        public void doTask() {
            Context context = contextHolder.get();
            if (context == null) {
                return;
            }

            // Handler() binds to the current thread's Looper; doTask is called from mRunnable on
            // mThread, so the timeout is delivered on that thread.
            Handler handler = new Handler();

            // Puts the tags back if no response arrived within 30 seconds
            handler.postDelayed(new Runnable() {
                public void run() {
                    synchronized (TagBundleTask.this) {
                        // Example: no answer within 30000 ms, so the timeout saves the tags back
                        // and releases tLock. A response that arrives later finds requestFinished
                        // set, and a late success is only logged.
                        if (!requestFinished) {
                            setRequestFinished(true);
                            tagStrategy.saveElements(tags);
                            BundleMemory.tLock = false;
                        }
                    }
                }
            }, 30000);

            // The task itself is the response handler, wrapped in UnauthorizedHandler.
            XtremeRestClient.hitTagsBundle(context, new UnauthorizedHandler(context, this), tags);
        }

        /**
         * Puts the batch back into the strategy so it is resent later, then releases the lock. An
         * answer after the timeout changes nothing: the timeout has already done both.
         */
        @Override
        public synchronized void onFailure(final int responseCode, final String msg, final Throwable e) {
            if (requestFinished) {
                return;
            }
            // The tags go back before the lock is released, so they are in the strategy again by
            // the time tLock reads false.
            tagStrategy.saveElements(tags);
            success = false;
            BundleMemory.tLock = false;
            setRequestFinished(true);
        }

        @Override
        public synchronized void onSuccess(final int responseCode, final String msg) {
            // Logged even when the timeout has already fired.
            LogEventsUtils.sendLogTextMessage(TAG, msg);
            if (requestFinished) {
                return;
            }
            // On success the tags are not put back; the lock is released and the task is marked
            // done.
            BundleMemory.tLock = false;
            setRequestFinished(true);
        }

    }

    /**
     * Works like TagBundleTask but has no timeout and no finished flag, so each response callback
     * acts every time it is called.
     */
    private class ImpressionBundleTask extends TaskObject implements XPResponseHandler {

        private List<ImpressionItem> impressions;
        boolean success = true;

        public ImpressionBundleTask(Context context, List<ImpressionItem> impressions) {
            super(context);
            this.impressions = impressions;
        }

        @Override
        public void doTask() {
            Context context = contextHolder.get();
            if (context == null) {
                return;
            }

            XtremeRestClient.hitImpressionsBundle(context, new UnauthorizedHandler(context, this), impressions);
        }

        @Override
        public void onFailure(final int responseCode, final String msg, final Throwable e) {
            LogEventsUtils.sendLogTextMessage(TAG, msg);
            // Failed impressions return to the current impression strategy before iLock is
            // released.
            impressionStrategy.saveElements(impressions);
            success = false;
            BundleMemory.iLock = false;

        }

        @Override
        public void onSuccess(final int responseCode, final String msg) {
            // Success only releases iLock; the impressions are not kept.
            BundleMemory.iLock = false;
            LogEventsUtils.sendLogTextMessage(TAG, "Success: " + msg);
        }

    }

    /**
     * Single event request; ResponseMessageHandler gets the context and the failure text.
     */
    private class HitEventTask extends TaskObject {

        private final String mEventName;
        private final String mEventType;
        private final String mValue;

        public HitEventTask(Context context, String eventName, String eventType, String value) {
            super(context);
            mEventName = eventName;
            mEventType = eventType;
            mValue = value;
        }

        @Override
        public void doTask() {
            Context context = contextHolder.get();
            if (context == null) {
                return;
            }

            ResponseMessageHandler responseHandler = new ResponseMessageHandler(context, TAG, "Event hit failed.");

            XtremeRestClient.hitEvent(context, new UnauthorizedHandler(context, responseHandler), mEventName, mEventType, mValue);
        }
    }

    /**
     * Same as HitEventTask, but carries a map of values.
     */
    private class HitEventMapTask extends TaskObject {

        private final String mEventName;
        private final String mEventType;
        private final HashMap<String, String> mValue;

        public HitEventMapTask(Context context, String eventName, String eventType, HashMap<String, String> value) {
            super(context);
            mEventName = eventName;
            mEventType = eventType;
            mValue = value;
        }

        @Override
        public void doTask() {
            Context context = contextHolder.get();
            if (context == null) {
                return;
            }

            ResponseMessageHandler responseHandler = new ResponseMessageHandler(context, TAG, "Event hit failed.");

            XtremeRestClient.hitEventMap(context, new UnauthorizedHandler(context, responseHandler), mEventName, mEventType, mValue);
        }
    }

    /**
     * Carries the action fields as given: null button, click or close values and the 0 defaults
     * from the public overloads are all passed on unchanged.
     */
    private class HitActionTask extends TaskObject {

        private final String mActionId;
        private final String mButton;
        private final Integer mOpen;
        private final boolean mIsInbox;
        private final Integer mClick;
        private final Integer mClose;
        private final JSONObject message_context;

        public HitActionTask(Context context,
                             String actionId,
                             String button,
                             Integer click,
                             Integer close,
                             Integer open,
                             JSONObject message_context,
                             boolean isInbox) {
            super(context);
            mActionId = actionId;
            mButton = button;
            mClick = click;
            mClose = close;
            mOpen = open;
            this.message_context = message_context;
            mIsInbox = isInbox;
        }

        @Override
        public void doTask() {
            Context context = contextHolder.get();
            if (context == null) {
                return;
            }

            LogResponseHandler responseHandler = new LogResponseHandler(TAG, "HitAction failed.");

            XtremeRestClient.hitAction(context, new UnauthorizedHandler(context, responseHandler),
                    mActionId,
                    mButton,
                    mClick,
                    mClose,
                    mOpen,
                    message_context,
                    mIsInbox);
        }
    }

    /**
     * Keeps the weak context from the base class plus a separate weak reference to the same
     * Activity for the badge handler.
     */
    private class DeleteInboxMessageTask extends TaskObject {

        private final String mActionId;
        private WeakReference<Activity> mActivityHolder;

        public DeleteInboxMessageTask(WeakReference<Activity> activity, String actionId) {
            super(activity.get());
            mActionId = actionId;
            mActivityHolder = activity;
        }

        @Override
        public void doTask() {
            Context context = contextHolder.get();
            if (context == null) {
                return;
            }

            // The delete response is handled by InboxBadgeResponseHandler, the same handler
            // GetInboxBadgeTask uses.
            InboxBadgeResponseHandler responseHandler = new InboxBadgeResponseHandler(context, mActivityHolder);

            XtremeRestClient.deleteInboxMessage(context, new UnauthorizedHandler(context, responseHandler), mActionId);
        }
    }

    private class ActionDeliveredTask extends TaskObject {

        private final String mActionId;
        private final JSONObject message_context;

        public ActionDeliveredTask(Context context, String actionId, JSONObject message_context) {
            super(context);
            mActionId = actionId;
            this.message_context = message_context;
        }

        @Override
        public void doTask() {
            Context context = contextHolder.get();
            if (context == null) {
                return;
            }

            LogResponseHandler responseHandler = new LogResponseHandler(TAG, "ActionDelivered failed.");

            XtremeRestClient.actionDelivered(context, new UnauthorizedHandler(context, responseHandler), mActionId, message_context);
        }
    }

    private class ActionDeliveredCustomEndpointTask extends TaskObject {

        private final String mActionId;
        private final String mCampaignId;

        public ActionDeliveredCustomEndpointTask(Context context, String actionId, String campaignId) {
            super(context);
            mActionId = actionId;
            mCampaignId = campaignId;
        }

        @Override
        public void doTask() {
            Context context = contextHolder.get();
            if (context == null) {
                return;
            }

            LogResponseHandler responseHandler = new LogResponseHandler(TAG, "ActionDelivered failed.");

            XtremeRestClient.actionDeliveredCustomEndpoint(context, new UnauthorizedHandler(context, responseHandler), mActionId, mCampaignId);
        }
    }

    /**
     * Redemption responses go to RedeemResponseHandler.
     */
    private class ActionRedeemTask extends TaskObject {

        private final String mActionId;

        public ActionRedeemTask(Context context, String actionId) {
            super(context);
            mActionId = actionId;
        }

        @Override
        public void doTask() {
            Context context = contextHolder.get();
            if (context == null) {
                return;
            }

            RedeemResponseHandler responseHandler = new RedeemResponseHandler(context);

            XtremeRestClient.actionRedeem(context, new UnauthorizedHandler(context, responseHandler), mActionId);
        }
    }

    /**
     * Sends a location entry either upstream through FCM or over REST, chosen at run time by the
     * stored geo setting.
     */
    private class HitLocationTask extends TaskObject {

        private final String mAction;
        private Location mLocation;

        public HitLocationTask(Context context, String action, Location location) {
            super(context);
            mAction = action;
            mLocation = location;
        }

        @Override
        public void doTask() {
            Context context = contextHolder.get();
            if (context == null) {
                return;
            }

            // Filled on mThread at send time, so the fallback is the last known coarse location at
            // that moment, not when the call was queued; it can still be null.
            if (mLocation == null) {
                mLocation = CoarseLocationProvider.getInstance().getLastKnownLocation(false);
            }

            try {
                // True selects the FCM upstream path with a JSON body from RequestBuilder. False
                // selects REST with UnauthorizedHandlerLocation, which receives the location, the
                // action and the request name.
                if (SharedPrefUtils.getDefaultGeoXMPP(context)) {
                    new FCMSender().sendUpstream(
                            contextHolder.get(),
                            RequestBuilder.buildJsonEntityForGCMLocationHit(
                                    context,
                                    mAction,
                                    mLocation));
                } else {
                    XtremeRestClient.locationHit(context,
                            new UnauthorizedHandlerLocation(
                                    context,
                                    new ResponseMessageHandler(context, TAG, "HitLocation failed: "),
                                    mLocation,
                                    mAction,
                                    "locationHit"
                            ),
                            mAction,
                            mLocation);
                }
            } catch (Exception ex) {
                // An exception from either path is logged and the task ends; nothing is requeued.
                LogEventsUtils.sendLogErrorMessage("ConnectionManager", "Issue sending  location hit : " + ex.toString());
            }
        }
    }

    /**
     * Exit counterpart of HitLocationTask: same fallback and path choice, but it uses the exit
     * builders and the locationExit name.
     */
    private class ExitLocationTask extends TaskObject {

        private final String mAction;
        private Location mLocation;

        public ExitLocationTask(Context context, String action, Location location) {
            super(context);
            mAction = action;
            mLocation = location;
        }

        @Override
        public void doTask() {
            Context context = contextHolder.get();
            if (context == null) {
                return;
            }

            if (mLocation == null) {
                mLocation = CoarseLocationProvider.getInstance().getLastKnownLocation(false);
            }

            try {
                if (SharedPrefUtils.getDefaultGeoXMPP(context)) {
                    new FCMSender().sendUpstream(
                            contextHolder.get(),
                            RequestBuilder.buildJsonEntityForGCMLocationExit(
                                    context,
                                    mAction,
                                    mLocation));
                } else {
                    XtremeRestClient.locationExit(context,
                            new UnauthorizedHandlerLocation(
                                    context,
                                    new ResponseMessageHandler(context, TAG, "HitLocation failed: "),
                                    mLocation,
                                    mAction,
                                    "locationExit"),
                            mAction,
                            mLocation);
                }
            } catch (Exception ex) {
                LogEventsUtils.sendLogErrorMessage("ConnectionManager", "Issue sending  location exit : " + ex.toString());
            }
        }
    }

    /**
     * Beacon entry: the beacon setting picks FCM upstream or REST, and the timestamp is used only
     * on the REST path.
     */
    private class HitBeaconTask extends TaskObject {

        private final BeaconData mBeaconData;
        private final long mTimestamp;

        public HitBeaconTask(Context context, BeaconData beaconData, long timestamp) {
            super(context);
            mBeaconData = beaconData;
            mTimestamp = timestamp;
        }

        @Override
        public void doTask() {
            Context context = contextHolder.get();
            if (context == null) {
                return;
            }
            try {
                if (SharedPrefUtils.getDefaultBeaconXMPP(context)) {
                    new FCMSender().sendUpstream(
                            contextHolder.get(),
                            RequestBuilder.buildJsonEntityForGCMBeaconHit(
                                    context,
                                    mBeaconData));
                } else {
                    XtremeRestClient.beaconHit(context,
                            new UnauthorizedHandlerLocation(context, new ResponseMessageHandler(context, TAG, "On beaconHit failure: "),
                                    mBeaconData,
                                    "iBeaconHit"),
                            mBeaconData,
                            mTimestamp);
                }
            } catch (Exception ex) {
                LogEventsUtils.sendLogErrorMessage("ConnectionManager", "Issue sending  beacon hit : " + ex.toString());
            }
        }
    }

    /**
     * Beacon exit: same choice between FCM upstream and REST as HitBeaconTask, using the exit
     * builders and the iBeaconExit name.
     */
    private class ExitBeaconTask extends TaskObject {

        private final BeaconData mBeaconData;
        private final long mTimestamp;

        public ExitBeaconTask(Context context, BeaconData beaconData, long timestamp) {
            super(context);
            mBeaconData = beaconData;
            mTimestamp = timestamp;
        }

        @Override
        public void doTask() {
            Context context = contextHolder.get();
            if (context == null) {
                return;
            }
            try {
                if (SharedPrefUtils.getDefaultBeaconXMPP(context)) {
                    new FCMSender().sendUpstream(
                            contextHolder.get(),
                            RequestBuilder.buildJsonEntityForGCMBeaconExit(
                                    context,
                                    mBeaconData));
                } else {
                    XtremeRestClient.beaconExit(context,
                            new UnauthorizedHandlerLocation(context, new ResponseMessageHandler(context, TAG, "On beaconExit failure: "),
                                    mBeaconData, "iBeaconExit"),
                            mBeaconData,
                            mTimestamp);
                }
            } catch (Exception ex) {
                LogEventsUtils.sendLogErrorMessage("ConnectionManager", "Issue sending  beacon exit : " + ex.toString());

            }
        }
    }

    /**
     * Paging request for the push list; offset, limit and read flag are sent as decimal strings,
     * so offset 20 becomes "20".
     */
    private class GetPushlistTask extends TaskObject {

        private final int mOffset;
        private final int mLimit;
        private final int mRead;

        public GetPushlistTask(Context context, int offset, int limit, int readFlag) {
            super(context);
            mOffset = offset;
            mLimit = limit;
            mRead = readFlag;
        }

        @Override
        public void doTask() {
            Context context = contextHolder.get();
            if (context == null) {
                return;
            }

            PushListResponseHandler responseHandler = new PushListResponseHandler(context);

            XtremeRestClient.hitPushList(context, new UnauthorizedHandler(context, responseHandler), String.valueOf(mOffset), String.valueOf(mLimit), String.valueOf(mRead));
        }
    }

    /**
     * Fetches the whole inbox; the response goes to InboxResponseHandler.
     */
    private class GetInboxTask extends TaskObject {


        public GetInboxTask(Context context) {
            super(context);
        }

        @Override
        public void doTask() {
            Context context = contextHolder.get();
            if (context == null) {
                return;
            }

            InboxResponseHandler responseHandler = new InboxResponseHandler(context);

            XtremeRestClient.getInbox(context, new UnauthorizedHandler(context, responseHandler));
        }
    }

    /**
     * Badge fetch; the weak Activity reference goes to the response handler.
     */
    private class GetInboxBadgeTask extends TaskObject {

        WeakReference<Activity> mActivityHolder;

        public GetInboxBadgeTask(Context context, WeakReference<Activity> activity) {
            super(context);
            mActivityHolder = activity;
        }

        @Override
        public void doTask() {
            Context context = contextHolder.get();
            if (context == null) {
                return;
            }

            InboxBadgeResponseHandler responseHandler = new InboxBadgeResponseHandler(context, mActivityHolder);

            XtremeRestClient.getInboxBadge(context, new UnauthorizedHandler(context, responseHandler));
        }
    }

    /**
     * Inbox page request that sends int offset and limit, unlike GetPushlistTask, which converts
     * them to strings.
     */
    private class GetInboxListTask extends TaskObject {
        int offset;
        int limit;

        public GetInboxListTask(Context context, int offset, int limit) {
            super(context);
            this.offset = offset;
            this.limit = limit;
        }

        @Override
        public void doTask() {
            Context context = contextHolder.get();
            if (context == null) {
                return;
            }

            InboxListResponseHandler responseHandler = new InboxListResponseHandler(context);

            XtremeRestClient.getInboxList(context, new UnauthorizedHandler(context, responseHandler), offset, limit);
        }
    }

    /**
     * Needs both a live context and a non-null location; otherwise it does nothing and, unlike
     * HitLocationTask, has no fallback location.
     */
    private class LocationCheckTask extends TaskObject {

        private final Location mLocation;

        public LocationCheckTask(Context context, Location location) {
            super(context);
            mLocation = location;
        }

        @Override
        public void doTask() {
            final Context context = contextHolder.get();

            if (context != null && mLocation != null) {
                LocationsResponseHandler responseHandler = new LocationsResponseHandler(context);

                XtremeRestClient.locationCheck(context, new UnauthorizedHandlerLocation(
                        context,
                        responseHandler,
                        "locationCheck",
                        mLocation), mLocation);
            }
        }
    }

    /**
     * Sends only the device fields that FingerPrintManager reports as changed, and keeps the
     * device update queue moving when there is nothing to send.
     */
    private class UpdateTask extends TaskObject {

        protected UpdateTask(Context context) {
            super(context);
        }

        @Override
        public void doTask() {
            Context context = contextHolder.get();
            // Nothing to send or the context is gone: clear the running flag and release the next
            // waiting update, since no response handler will run.
            if (context == null || FingerPrintManager.getChangedFields(context).isEmpty()) {
                updateOngoing = false;
                processDUpdateQueue();
                return;
            }
            // The changed fields are read a second time; this result is both sent and handed to
            // DeviceUpdateHandler.
            Map<String, String> data = FingerPrintManager.getChangedFields(context);
            UnauthorizedHandler unauthorizedHandler = new UnauthorizedHandler(context, new DeviceUpdateHandler(context, data));
            // If the second read is empty, the queue moves on as above; otherwise the request is
            // sent and updateOngoing stays true after this method returns.
            if (data.isEmpty()) {
                updateOngoing = false;
                processDUpdateQueue();
            } else
                XtremeRestClient.hitDeviceUpdate(context, unauthorizedHandler, data);
        }
    }

    /**
     * Profile import; an exception while building or sending is logged, and the callback is not
     * called from here.
     */
    private class ImportUserTask extends TaskObject {
        JSONObject jo;
        XPCallbackHandler callbackHandler;

        protected ImportUserTask(Context context, JSONObject jo, XPCallbackHandler callbackHandler) {
            super(context);
            this.jo = jo;
            this.callbackHandler = callbackHandler;
        }

        @Override
        public void doTask() {
            Context context = contextHolder.get();
            if (context == null) {
                return;
            }
            try {
                XtremeRestClient.importProfile(context, new UnauthorizedHandler(context, new ImportUserResponseHandler(callbackHandler)), jo);
            } catch (Exception ex) {
                LogEventsUtils.sendLogErrorMessage("ConnectionManager", "Issue importing profile : " + ex.toString());

            }
        }
    }

    /**
     * Skips the request when the context is gone or userData is null, without calling xpCallback.
     */
    private class UpdateUserTask extends TaskObject {
        private JSONObject userData;
        private XPCallbackHandler xpCallback;

        public UpdateUserTask(Context context, JSONObject userData, XPCallbackHandler xpCallback) {
            super(context);
            this.userData = userData;
            this.xpCallback = xpCallback;
        }

        @Override
        public void doTask() {
            final Context context = contextHolder.get();

            if (context != null && userData != null) {
                XtremeRestClient.hitUpdateUser(context, new UnauthorizedHandler(context, new UpdateUserResponseHandler(xpCallback)), userData);
            }

        }
    }

    /**
     * Device config request; the callback goes to DeviceConfigUpdateHandler.
     */
    private class DeviceConfigTask extends TaskObject {
        private XPCallbackHandler xpCallback;

        public DeviceConfigTask(Context context, XPCallbackHandler xpCallback) {
            super(context);
            this.xpCallback = xpCallback;
        }

        @Override
        public void doTask() {
            final Context context = contextHolder.get();

            if (context != null) {
                XtremeRestClient.hitDeviceConfig(context, new UnauthorizedHandler(context, new DeviceConfigUpdateHandler(xpCallback)));
            } else {
                // With the context gone no handler will run, so the device update queue is
                // restarted here.
                updateOngoing = false;
                processDUpdateQueue();
            }

        }
    }

    /**
     * Sets the flag that stops updateDevice from starting another update; it does not move the
     * next waiting update into mQueue.
     */
    public void setUpdateOngoing(boolean updateOngoing) {
        this.updateOngoing = updateOngoing;
    }
}
