/*
 * Shows the outcome of an offer redeem as an alert with one OK button, on the activity
 * PushConnector holds. A failure shows its status, so 409 reads "Offer could not be redeemed
 * (error 409)"; a success ignores the code.
 */
package ie.nordavex.extremepush.ui;

import android.app.Activity;
import android.app.AlertDialog;

import ie.nordavex.extremepush.PushConnector;
import ie.nordavex.extremepush.util.LogEventsUtils;

public class PopupDialog {
    private static final String TAG = "PopupDialog";

    /* Shows the outcome of a redeem on the current activity; must run on the main looper */
    public static void redemptionResult(boolean success, int statusCode) {
        Activity activity = PushConnector.mPushConnector.mActivityHolder.get();
        // With no activity held, only a log line is written and no dialog appears.
        if (activity == null) {
            LogEventsUtils.sendLogTextMessage(TAG, "No activity to show the redemption result on");
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle("Redeem")
                .setMessage(success ? "Offer redeemed" : "Offer could not be redeemed (error " + statusCode + ")")
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
