package ie.nordavex.extremepush.beacons;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import ie.nordavex.extremepush.PushConnector;
import ie.nordavex.extremepush.location.LocationsCheckGeofence;
import ie.nordavex.extremepush.util.LogEventsUtils;

import java.util.concurrent.TimeUnit;

/**
 * Keeps location monitoring alive from Android O on: a periodic job checks whether the monitoring
 * process has stopped and restarts it (LocationsCheckGeofence.checkOnProcess).
 */
public class BeaconLocationReceiver {

    private static final String TAG = "BeaconLocationReceiver";
    /**
     * The unique work name. Renaming it schedules a second job next to the one already kept under
     * the old name.
     */
    private static final String LOCATION_CHECK_WORKER = "XP_LOCATION_CHECK_WORKER";

    private static BeaconLocationReceiver mInstance;

    private BeaconLocationReceiver() {
    }

    public static BeaconLocationReceiver getInstance() {
        if (mInstance == null) {
            mInstance = new BeaconLocationReceiver();
        }
        return mInstance;
    }

    /**
     * Schedules the check every 15 minutes, the shortest period WorkManager allows. KEEP leaves an
     * already scheduled job in place, so repeated calls do not reset its period.
     */
    public void initJobs(Context context) {
        PeriodicWorkRequest req =
                new PeriodicWorkRequest.Builder(CheckOnProcessWorker.class, 15, TimeUnit.MINUTES)
                        .build();
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(LOCATION_CHECK_WORKER, ExistingPeriodicWorkPolicy.KEEP, req);
        LogEventsUtils.sendLogTextMessage(TAG, "Location check job scheduled");
    }

    /**
     * Must stay public, with this (Context, WorkerParameters) constructor, because WorkManager's
     * default factory creates it by reflection.
     */
    public static class CheckOnProcessWorker extends Worker {

        public CheckOnProcessWorker(@NonNull Context context, @NonNull WorkerParameters params) {
            super(context, params);
        }

        @NonNull
        @Override
        public Result doWork() {
            // The job may run in a fresh process: restore sets the context checkOnProcess relies on.
            PushConnector.Builder.restore(getApplicationContext());
            LocationsCheckGeofence.getInstance().checkOnProcess();
            // Always success, whatever the check found, so the periodic job keeps its schedule and
            // is never retried or stopped.
            return Result.success();
        }
    }
}
