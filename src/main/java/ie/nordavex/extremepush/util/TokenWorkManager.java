/*
 * Runs as a WorkManager job that fetches the current Firebase Messaging token. When the job gets a
 * non-empty token, it restores the push connector, passes the token on, saves it as the
 * registration id and asks ConnectionManager to update the device.
 */
package ie.nordavex.extremepush.util;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import ie.nordavex.extremepush.PushConnector;
import ie.nordavex.extremepush.network.ConnectionManager;

public class TokenWorkManager extends Worker {
    private static final String TAG = TokenWorkManager.class.getSimpleName();

    public TokenWorkManager(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        // updateToken only starts an asynchronous request, so success is returned before the token
        // arrives and regardless of whether the fetch later works.
        updateToken();
        return Result.success();
    }

    private void updateToken() {
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(@NonNull Task<String> task) {
                        // A failed fetch is dropped here without logging or retry.
                        if (!task.isSuccessful()) {
                            return;
                        }
                        // Get the current FCM registration token
                        String deviceToken = task.getResult();
                        // Null or empty tokens are skipped, so nothing is restored, stored or sent
                        // for them.
                        if (!TextUtils.isEmpty(deviceToken)) {
                            // restore is called before mPushConnector is checked below, so a
                            // connector it sets up can receive the new token in the same pass.
                            PushConnector.Builder.restore(getApplicationContext());
                            LogEventsUtils.sendLogTextMessage(TAG, "refreshing token");
                            if (PushConnector.mPushConnector != null)
                                PushConnector.mPushConnector.credentialUpdated("deviceToken", deviceToken);
                            // The token is saved before updateDevice is called.
                            SharedPrefUtils.setRegistrationId(deviceToken, getApplicationContext());
                            ConnectionManager.getInstance().updateDevice(getApplicationContext());

                        }
                    }
                });
    }
}
