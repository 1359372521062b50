/*
 * Reports the outcome of a campaign redemption request by showing a result popup with the success
 * flag and status code. Both callbacks go through showResult, which posts the popup to the
 * context's main looper so it runs on the UI thread whichever thread delivers the callback.
 */
package ie.nordavex.extremepush.network;

import android.content.Context;
import android.os.Handler;

import ie.nordavex.extremepush.ui.PopupDialog;
import ie.nordavex.extremepush.util.LogEventsUtils;

import java.lang.ref.WeakReference;

class RedeemResponseHandler implements XPResponseHandler {
    private static final String TAG = "RedeemResponseHandler";

    private WeakReference<Context> contextHolder;

    public RedeemResponseHandler(Context context) {
        contextHolder = new WeakReference<>(context);
    }

    private void showResult(final boolean success, final int statusCode) {
        Context context = contextHolder.get();
        // If the weakly held context has been collected, no popup is shown at all, for success or
        // failure.
        if (context == null)
            return;
        Handler handler = new Handler(context.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                PopupDialog.redemptionResult(success, statusCode);
            }
        });
    }

    @Override
    public void onFailure(int statusCode, String errorDetail, Throwable exception) {
        LogEventsUtils.sendLogTextMessage(TAG, "Failed to redeem campaign: " + errorDetail);
        // The status code is passed along so the popup can reflect the failure reason alongside
        // the logged error detail.
        showResult(false, statusCode);
    }

    @Override
    public void onSuccess(int statusCode, String response) {
        showResult(true, statusCode);
    }
}
