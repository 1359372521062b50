/*
 * Completes device registration. onSuccess reads the server device id from the answer, stores it,
 * records the device values as sent and then marks ConnectionManager as registered. A missing
 * context or a malformed answer leaves the stored state and the registered flag unchanged.
 */
package ie.nordavex.extremepush.network;

import android.content.Context;

import ie.nordavex.extremepush.util.FingerPrintManager;
import ie.nordavex.extremepush.util.LogEventsUtils;
import ie.nordavex.extremepush.util.SharedPrefUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.ref.WeakReference;

/**
 * Registration answer {"id":"<device id>"}: stores the server device id, saves the device's
 * default values and lets ConnectionManager's queue run again.
 */
class RegisterOnServerHandler implements XPResponseHandler {
    private static final String TAG = "RegisterOnServerHandler";

    /**
     * Weak, so a slow registration does not keep the context alive.
     */
    private final WeakReference<Context> contextHolder;

    public RegisterOnServerHandler(Context context) {
        contextHolder = new WeakReference<>(context);
    }

    @Override
    public void onSuccess(int statusCode, String response) {
        Context context = contextHolder.get();
        // A collected context means nothing is stored and the queue stays paused.
        if (context == null) {
            return;
        }
        try {
            // getString throws when "id" is absent, so the catch below skips every later step.
            String deviceId = new JSONObject(response).getString("id");
            SharedPrefUtils.setServerDeviceId(deviceId, context);
            LogEventsUtils.sendLogTextMessage(TAG, "Registered with device id " + deviceId);
            FingerPrintManager.saveDefaultValues(context);
            // Set last, so queued calls resume only after the new id is stored; they read that id
            // when their requests are built.
            ConnectionManager.getInstance().setRegistered(true);
        } catch (JSONException e) {
            LogEventsUtils.sendLogErrorMessage(TAG, "Bad registration answer: " + response, e);
        }
    }

    @Override
    public void onFailure(int statusCode, String errorDetail, Throwable exception) {
        LogEventsUtils.sendLogTextMessage(TAG, "Registration failed: " + statusCode + " " + errorDetail);
    }
}
